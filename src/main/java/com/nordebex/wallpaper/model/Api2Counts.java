/*
 * Four counters, all typed as String; Api2Item holds one as counts.
 */
package com.nordebex.wallpaper.model;

public class Api2Counts {
	/**
	 * 分享
	 */
	public String share;

	/**
	 * 喜欢
	 */
	public String loved;

	/**
	 * 拼图
	 */
	public String puzzle;

	/**
	 * 下载
	 */
	public String down;
}
