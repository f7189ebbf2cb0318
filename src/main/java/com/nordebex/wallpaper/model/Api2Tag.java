package com.nordebex.wallpaper.model;

/**
 * Shared entry for tags, slider items, apps, goods and messages; type says which ("special",
 * "shop", "game", "soft", "other", ...). A message with tid 0 is unread.
 */
public class Api2Tag {
	public int id;
	public int tid;
	public String name;
	public String title;
	public String type;
	public String url;
	public String detail;
	public String image;
	public String analyze;
	public String text;
	public String remark;
	public String describe;
	public String[] screenshot;
	public int total;
	public String link;
	public String price;
	public String content;
	public String show_time;
	/**
	 * 轮播中的条目
	 */
	public boolean silder;
}
