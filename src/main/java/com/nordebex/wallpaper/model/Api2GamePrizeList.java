/*
 * Prize event list extending Api2Base; the nested notice keeps its start and end times as long
 * values.
 */
package com.nordebex.wallpaper.model;

public class Api2GamePrizeList extends Api2Base {

	public Api2Notice notice;
	public Api2GamePrizeItem[] data;
	
	public static class Api2Notice {
		public long start_time;
		public long end_time;
		public String show_text;
	}
}
