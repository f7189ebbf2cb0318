/*
 * Array of Api2Special entries with an Api2Link.
 */
package com.nordebex.wallpaper.model;

public class Api2Specials {
	public Api2Special[] data;
	public Api2Link link;
}
