/*
 * Lock screen entry with version code, version, download and analyze; Api2Index holds two of them.
 */
package com.nordebex.wallpaper.model;

public class Api2LockScreen {
	public int version_code;
	public String version;
	public String download;
	public String analyze;
}
