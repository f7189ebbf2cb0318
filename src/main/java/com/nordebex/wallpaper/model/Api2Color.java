/*
 * Colour entry with id, name and url; Api2List holds an array as colorlist.
 */
package com.nordebex.wallpaper.model;

public class Api2Color {
	public int id;
	public String name;
	public String url;
}
