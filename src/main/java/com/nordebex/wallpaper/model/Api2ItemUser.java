/*
 * Per-user state on an item: an Api2Love, which Api2Item.fav() reads, and an addtag string.
 */
package com.nordebex.wallpaper.model;

public class Api2ItemUser {

	public Api2Love love;
	public String addtag;
}
