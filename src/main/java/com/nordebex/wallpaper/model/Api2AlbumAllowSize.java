/*
 * One width and height pair; Api2Album keeps an array of them as allow_list.
 */
package com.nordebex.wallpaper.model;

public class Api2AlbumAllowSize {
	public int width;
	public int height;
}
