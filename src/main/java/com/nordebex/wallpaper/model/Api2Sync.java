/*
 * Sync response extending Api2Base: info, a sync flag and key and url items.
 */
package com.nordebex.wallpaper.model;

public class Api2Sync extends Api2Base {
	public String info;
	public boolean sync;
	public Api2SyncItem[] data;
}
