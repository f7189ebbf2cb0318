/*
 * String settings from the index, reached through current() instead of passing the index around.
 */
package com.nordebex.wallpaper.model;

import com.nordebex.wallpaper.LoveApplication;

public class Api2More {

	public String advert_welcome;
	public String exception;
	public String showinfo;
	public String phone_studio;
	public String version;
	public String number_download;
	public String auto_wallpaper;
	public String loadimage;
	public String image_text;
	public String message;
	public String notification;
	public String imagehelp;
	public String feedback;
	public String feedback_close;
	public String diy_info;
	public String exchange_apps;
	
	/**
	 * Returns the loaded index's more group, or null while either the index or its more field is
	 * null, so callers must handle null.
	 */
	public static Api2More current() {
		if (LoveApplication.current().api2Index != null && LoveApplication.current().api2Index.more != null) {
			return LoveApplication.current().api2Index.more;
		}
		return null;
	}
}
