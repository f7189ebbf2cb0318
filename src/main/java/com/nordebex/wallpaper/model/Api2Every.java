/*
 * Named entry with a string array, image, url, date and an int total.
 */
package com.nordebex.wallpaper.model;

public class Api2Every {
	public String name;
	public String[] data;
	public String image;
	public String url;
	public String date;
	public int total;
}
