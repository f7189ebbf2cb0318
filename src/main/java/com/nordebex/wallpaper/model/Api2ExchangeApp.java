/*
 * App entry whose key() is derived from the image string.
 */
package com.nordebex.wallpaper.model;

public class Api2ExchangeApp {
	public String click;
	public String view;
	public String analyze;
	public String detail;
	public String name;
	public String image;
	public String android_apk;
	public String android_app;
	
	/**
	 * Unsigned hex of image.hashCode(): a hash of 255 gives "ff" and one of -1 gives "ffffffff"; a
	 * null image throws NullPointerException.
	 */
	public String key () {
		return String.valueOf(Integer.toHexString(image.hashCode()));
	}
}
