/*
 * Click target: an analyze string, one Api2ClicktoApps and an array of them.
 */
package com.nordebex.wallpaper.model;

public class Api2Clickto {
	public String analyze;
	public Api2ClicktoApps apps;
	public Api2ClicktoApps[] urls;
}
