/*
 * Special entry; icon and backgroundColor are ints, the other fields strings.
 */
package com.nordebex.wallpaper.model;

public class Api2Special {
	public String name;
	public String image;
	public String detail;
	public String description;
	public int icon;
	public int backgroundColor;
}
