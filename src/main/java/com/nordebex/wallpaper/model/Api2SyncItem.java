/*
 * One sync pair of key and url strings.
 */
package com.nordebex.wallpaper.model;

public class Api2SyncItem {
	public String key;
	public String url;
}
