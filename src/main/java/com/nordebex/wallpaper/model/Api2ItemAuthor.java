package com.nordebex.wallpaper.model;

/**
 * Author details; is_vip is a plain boolean.
 */
public class Api2ItemAuthor {

	/**
	 * UID
	 */
	public String name;
	/**
	 * 头像 80x80像素
	 */
	public String face;
	/**
	 * 简介
	 */
	public String info;
	/**
	 * 是否VIP
	 */
	public boolean is_vip;
}
