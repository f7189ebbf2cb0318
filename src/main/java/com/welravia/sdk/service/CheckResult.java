/*
 * Carries a license string and a user id across Binder. Fields are written and read in the same
 * order, license then userId, and both ends of the parcel must keep that order.
 */
package com.welravia.sdk.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 鉴权结果：授权串及用户帐号，由鉴权服务经Binder返回
 */
public class CheckResult implements Parcelable {
	private String license;
	private String userId;

	public CheckResult() {
	}

	public String getLicense() {
		return license;
	}

	public String getUserId() {
		return userId;
	}

	public void readFromParcel(Parcel in) {
		license = in.readString();
		userId = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(license);
		dest.writeString(userId);
	}

	/**
	 * Returns 0 because the parcel carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Builds an empty instance and fills it through readFromParcel.
	 */
	public static final Creator<CheckResult> CREATOR = new Creator<CheckResult>() {
		public CheckResult createFromParcel(Parcel in) {
			CheckResult r = new CheckResult();
			r.readFromParcel(in);
			return r;
		}

		public CheckResult[] newArray(int size) {
			return new CheckResult[size];
		}
	};
}
