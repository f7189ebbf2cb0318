/*
 * Deprecated root with three strings: stat, data and init.
 */
package com.nordebex.wallpaper.model;

@Deprecated
public class Api2Root {
	public String stat;
	public String data;
	public String init;
}
