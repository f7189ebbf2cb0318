/*
 * Puzzle strings; get_score and set_score appear both at the top level and inside Event.
 */
package com.nordebex.wallpaper.model;

public class Api2Puzzle {
	public Event event;
	public String get_score;
	public String set_score;
	
	public static class Event {
		public String user;
		public String home;
		public String hot;
		public String get_score;
		public String set_score;
	}
}
