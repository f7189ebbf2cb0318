// Stand-in for the QQ sign-in/share SDK's Tencent: takes the access token and openid the app gives it; nothing reads them.
package com.tencent.tauth;

import android.content.Context;

import com.tencent.connect.auth.QQToken;

public class Tencent {
	private final QQToken mToken = new QQToken();

	public static Tencent createInstance(String appId, Context context, String authorities) {
		return new Tencent();
	}

	public void setAccessToken(String accessToken, String expiresIn) {
	}

	public void setOpenId(String openId) {
	}

	public QQToken getQQToken() {
		return mToken;
	}
}
