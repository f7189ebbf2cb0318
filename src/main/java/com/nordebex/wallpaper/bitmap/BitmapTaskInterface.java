/*
 * Lets BitmapTask check, cancel and compare running load tasks by url.
 */
package com.nordebex.wallpaper.bitmap;

public interface BitmapTaskInterface {
	boolean isTaskCancelled();
	void cancelTask(boolean b);
	String getData(); 
}
