/*
 * One prize event extending Api2Base, with its ranking split by the same road, swap and magic
 * names as Api2GamePrize. Each Record nests its own User type, separate from the User classes in
 * Api2Item.Puzzle and Api2IndexGame.
 */
package com.nordebex.wallpaper.model;

public class Api2GamePrizeItem extends Api2Base {

	public String key;
	public String name;
	public String number;
	public String prize;
	public String puzzle;
	public String start_date;
	public String end_date;
	public Ranking ranking;
	public boolean expired;
	public String info;
	public String api;
	public String sponsor_title;
	public String sponsor_link;
	public String icon;
	public String headcount;
	
	public static class Ranking {
		public Record[] road;
		public Record[] swap;
		public Record[] magic;
		
		public static class Record {
			public int rank;
			public int type; //0 真实名字,1 游客
			public User user;
			/**
			 * time and step are ints here, while Api2Game keeps best_time and best_step as
			 * strings.
			 */
			public int time;
			public int step;
			public String info;
			public String replay;
			public String image;
			
			public static class User {
				public int user_id;
				public String name;
				public String face;
				/**
				 * 0 男， 1 女， 2 其他
				 */
				public int sex;
				public int loved_limit;
			}
		}
	}
	
}
