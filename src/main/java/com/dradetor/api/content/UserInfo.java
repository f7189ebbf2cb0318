/*
 * Immutable holder for a delivery contact: name, province, city, district, phone number and
 * address are fixed by the constructor and only read afterwards. Pay builds one from its form and
 * checks it before packing it.
 */
package com.dradetor.api.content;

/**
 * 收货人信息
 */
public class UserInfo {
	private final String name, province, city, district, phoneNum, address;

	public UserInfo(String name, String province, String city, String district, String phoneNum, String address) {
		this.name = name;
		this.province = province;
		this.city = city;
		this.district = district;
		this.phoneNum = phoneNum;
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public String getAddress() {
		return address;
	}
}
