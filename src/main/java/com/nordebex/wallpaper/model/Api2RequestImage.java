/*
 * Request-image post; tops holds further posts of the same type, so entries can nest.
 */
package com.nordebex.wallpaper.model;

public class Api2RequestImage {
	public int user_id;
	public String face;
	public String nick_name;
	public String content;
	public String top;
	public String created;
	public int top_hits;
	public int is_top;
	public Api2RequestImage[] tops;
	public String posts;
	public int reply_num;
}
