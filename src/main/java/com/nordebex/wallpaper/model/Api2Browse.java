/*
 * Browse entry; Api2Index.getBrowse picks one out of its browse array by id.
 */
package com.nordebex.wallpaper.model;

public class Api2Browse {
	public String id;
	public String name;
	public String description;
	public String image;
	public String api;
	public int count;
	public boolean new_reply;
}
