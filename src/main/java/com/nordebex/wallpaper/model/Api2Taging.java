/*
 * Two Api2Tag arrays, image and user.
 */
package com.nordebex.wallpaper.model;

public class Api2Taging {
	public Api2Tag[] image;
	public Api2Tag[] user;
}
