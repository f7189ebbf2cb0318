/*
 * Wraps one Api2Album; Api2Album.$private() compares itself against this album.
 */
package com.nordebex.wallpaper.model;

public class Api2Cloud {

	public Api2Album album;
}
