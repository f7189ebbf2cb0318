/*
 * One feedback post: user id, content, posts and created as strings, status and a new-reply flag.
 */
package com.nordebex.wallpaper.model;

public class Api2Feedback {
	public int user_id;
	public int feedback;
	public String content;
	public String posts;
	public String created;
	public int status;
	public boolean new_reply;
}
