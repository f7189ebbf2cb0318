/*
 * Summary of one album: ids, name, detail, cover, image count and a $private flag.
 */
package com.nordebex.wallpaper.model;

public class Api2AlbumItem {
	public boolean $private;
	public int album_id;
	public String name;
	public String detail;
	public String cover;
	public int count;
	public int tid;
}
