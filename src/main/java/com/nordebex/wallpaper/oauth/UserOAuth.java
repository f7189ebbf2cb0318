/*
 * Holds one bound source's token, openid and the share methods it offers.
 */
package com.nordebex.wallpaper.oauth;

/**
 * 用户绑定的一个授权来源(tencent / weibo)。
 */
public class UserOAuth {
	public String source;
	public String oauth_url;
	public String access_token;
	public String openid;
	public UserShare[] share;
}
