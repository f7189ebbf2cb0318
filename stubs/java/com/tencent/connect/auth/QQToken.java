// Stand-in for the QQ SDK's token: the access token and openid of the signed-in user.
package com.tencent.connect.auth;

public class QQToken {
	public String accessToken;
	public String openId;
}
