/*
 * Search group of five strings, held by Api2Index as tag.
 */
package com.nordebex.wallpaper.model;

public class Api2Search {
	public String search;
	public String image;
	public String ir_search;
	public String cloud;
	public String image2;
}
