/*
 * Love state: create and remove strings and the status flag that Api2Item.fav() checks.
 */
package com.nordebex.wallpaper.model;

public class Api2Love {
	public String create;
	public String remove;
	public boolean status;
}
