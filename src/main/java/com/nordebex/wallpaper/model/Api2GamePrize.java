/*
 * Prize items per mode in road, swap and magic arrays, with one string per mode in the nested
 * Urls.
 */
package com.nordebex.wallpaper.model;

public class Api2GamePrize {

	public Api2Item[] road;
	public Api2Item[] swap;
	public Api2Item[] magic;
	public Urls urls;
	
	public static class Urls {
		public String 	road;
		public String 	swap;
		public String 	magic;
	}
}
