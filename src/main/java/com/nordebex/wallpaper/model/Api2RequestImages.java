/*
 * Paged list of Api2RequestImage posts, extending Api2Base.
 */
package com.nordebex.wallpaper.model;

public class Api2RequestImages extends Api2Base {

	public Api2Link link;
	public Api2RequestImage[] data;
}
