/*
 * Plain holder for a phone model's id, title and DIY price, all kept as strings and accessed
 * through getters and setters.
 */
package com.dradetor.api.content;

/**
 * 机型：ID、名称、DIY价格
 */
public class DiyMobileType {
	private String id;
	private String title;
	private String price;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}
}
