/*
 * Thread response extending Api2Base: Api2RequestImage posts, a tops array, paging and an api
 * string.
 */
package com.nordebex.wallpaper.model;

public class Api2RequestImageChat extends Api2Base {

	public Api2Link link;
	public Api2RequestImage[] data;
	public Api2RequestImage[] tops;
	public String api;
}
