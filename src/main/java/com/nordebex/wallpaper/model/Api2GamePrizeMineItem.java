/*
 * One prize record with play mode, dates and score, plus a nested reply type for redeeming it.
 */
package com.nordebex.wallpaper.model;

public class Api2GamePrizeMineItem {
	
	public int id;
	
	/**
	 * store:点击进入商店
	 * 
	 * exchange:点击进入兑换页
	 * 
	 * prize:无
	 */
	public String api;
	
	public String name;
	public String prize;
	public int event_id;
	/**
	 * 0 迷宫，1 手滑，2 闪电战
	 */
	public int play_type;
	public String play_name;
	public String expire_date;
	public String show_date;
	public int time;
	public int step;
	
	/**
	 * Inherits state, error, info, count and echo_message from Api2Result and Api2Base, and adds
	 * the redemption fields.
	 */
	public static class Result extends Api2Result {
		public String name;
		/**
		 * 这个只有兑奖的时候才会出现
		 */
		public String card;
		public String pass;
		public String value;
		public String expires;
	}
}
