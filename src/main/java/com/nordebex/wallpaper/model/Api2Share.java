/*
 * Share data: content, pic, url and api strings; Api2Item holds one.
 */
package com.nordebex.wallpaper.model;

public class Api2Share {
	public String content;
	public String pic;
	public String url;
	public String api;
}
