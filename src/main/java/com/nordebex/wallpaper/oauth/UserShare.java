package com.nordebex.wallpaper.oauth;

/**
 * 授权来源的一种分享方式: call 为来源上要调用的方法名。
 */
public class UserShare {
	public String call;
	public int id;
	public String name;
}
