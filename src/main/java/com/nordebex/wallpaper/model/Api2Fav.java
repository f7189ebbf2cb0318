package com.nordebex.wallpaper.model;

/**
 * A user counter; limit 0 or less means no limit.
 */
public class Api2Fav {
	public int count;
	public int limit;
}
