/*
 * Puzzle game stats extending Api2Base; best time, best step and rank are strings, while headcount
 * is an int.
 */
package com.nordebex.wallpaper.model;

public class Api2Game extends Api2Base {

	/**
	 * 游戏公告
	 */
	public String notice;

	/**
	 * 游戏历史最好时间
	 */
	public String best_time;

	/**
	 * 游戏历史最好步数
	 */
	public String best_step;

	/**
	 * 游戏排名
	 */
	public String rank;

	/**
	 * 用户昵称
	 */
	public String nickname;

	/**
	 * 拼图完成总人数
	 */
	public int headcount;
}
