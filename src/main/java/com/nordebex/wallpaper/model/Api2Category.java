/*
 * Category entry with name, icon, url and tid, plus the two int flags ex and ex2.
 */
package com.nordebex.wallpaper.model;

public class Api2Category {
	public String name;
	public String icon;
	public String url;
	public int tid;
	/**
	 * 推荐 0不推荐1推荐
	 */
	public int ex;
	/**
	 * 是否有新图上传，目前只返回推荐的分类通过 1有新图、0无新图
	 */
	public int ex2;
}
