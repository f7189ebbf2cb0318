/*
 * Ring entry: an is_open flag with name and site strings.
 */
package com.nordebex.wallpaper.model;

public class Api2Ring {
	public boolean is_open;
	public String name;
	public String site;
}
