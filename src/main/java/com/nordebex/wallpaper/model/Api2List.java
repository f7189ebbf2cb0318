/*
 * List response extending Api2Base: header data with Api2Fav counters, tags, colours, items,
 * paging and click targets. loved_count is a plain int kept beside the loved Api2Fav.
 */
package com.nordebex.wallpaper.model;

public class Api2List extends Api2Base {
	public String name;
	public String image;
	public int tid;
	public int down_count;
	public Api2Fav download;
	public Api2Fav upload;
	public Api2ListUrl url;
	public String description;
	public Api2Fav share;
	/**
	 * 收藏次数 
	 */
	public Api2Fav loved;
	/**
	 * 拼图次数
	 */
	public Api2Fav puzzle;
	public int loved_count;
	public Api2Tag[] tags;
	public Api2Color[] colorlist;
	public Api2Item[] data;
	public String error;
	public String type;
	public Api2Link link;
	public boolean recommend;
	public String color;
	public Api2Clickto[] clickto;
	public boolean followed;
}
