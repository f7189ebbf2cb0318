/*
 * Game section of the index: puzzle data and a flip-card group of strings, with Record as one
 * flip-card score row.
 */
package com.nordebex.wallpaper.model;

public class Api2IndexGame {

	public Api2Puzzle puzzle;
	public Api2FlipCard flipcard;
	
	public static class Api2FlipCard {
		
		public String images;
		public String list;
		public String get_score;
		public String set_score;
		public String ranking;
	
		/**
		 * One row keeps two separate ints, time_score and click_score, for a day, with its own
		 * nested User type.
		 */
		public static class Record {

			public int id;
			public String day;
			public int time_score;
			public int click_score;
			public int rank;
			public String updated;
			public String info;
			public int type;
			public User user;
			
			public static class User {
				public int user_id;
				public String name;
				public String face;
				public int sex;
				public int loved_limit;
			}
		}
	}
}
