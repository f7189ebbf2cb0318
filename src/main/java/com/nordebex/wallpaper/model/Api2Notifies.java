/*
 * Notification list: Api2Notify entries and an int expires.
 */
package com.nordebex.wallpaper.model;

public class Api2Notifies {
	public Api2Notify[] data;
	public int expires;
}
