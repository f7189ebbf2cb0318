package com.nordebex.wallpaper.oauth;

import java.lang.reflect.Method;

/**
 * 一个可用的分享方式: 来源 source 上的方法 method(内容, 图片, 链接)。
 */
public class SendMethod {
	public String key;
	public ISend source;
	public Method method;
	public int id;
	public String name;
	public String token;
}
