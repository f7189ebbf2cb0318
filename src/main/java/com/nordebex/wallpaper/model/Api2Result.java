/*
 * Generic result extending Api2Base: state, error, info and count; several result types extend it.
 */
package com.nordebex.wallpaper.model;

public class Api2Result extends Api2Base {
	public int state;
	public String error;
	public String info;
	public int count;
}
