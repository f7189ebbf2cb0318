/*
 * Message carried through Api2Base; the constants name the type values 0, 1 and 2.
 */
package com.nordebex.wallpaper.model;

public class Api2Echo {

	public static final int TYPE_NONE = 0;
	public static final int TYPE_ALERT = 1;
	public static final int TYPE_TOAST = 2;

	public int type;
	public String data;
}
