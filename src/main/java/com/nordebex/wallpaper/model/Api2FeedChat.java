/*
 * Feedback thread extending Api2Base: a feedback number, Api2Feedback posts and an api string.
 */
package com.nordebex.wallpaper.model;

public class Api2FeedChat extends Api2Base {

	public int feedback;
	public Api2Feedback[] data;
	public String api;
}
