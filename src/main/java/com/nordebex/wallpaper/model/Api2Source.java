/*
 * A source: an int array and an open flag; Api2Sources holds three.
 */
package com.nordebex.wallpaper.model;

public class Api2Source {
	public int[] data;
	public boolean open;
}
