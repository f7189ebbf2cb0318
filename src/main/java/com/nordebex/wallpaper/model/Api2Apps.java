/*
 * Apps page: two Api2Tag arrays (slider and data), an Api2AppUrls group and an Api2Link.
 */
package com.nordebex.wallpaper.model;

public class Api2Apps {

	public String type;
	public int shop;
	public Api2Tag[] slider;
	public Api2AppUrls urls;
	public Api2Tag[] data;
	public Api2Link link;
}
