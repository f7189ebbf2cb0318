/*
 * Image variants as strings (original, vip_original, big, small, diy) plus int width and height.
 */
package com.nordebex.wallpaper.model;

public class Api2Image {
	public String original;
	public String vip_original;
	public String big;
	public String small;
	public String diy;
	public int width;
	public int height;
}
