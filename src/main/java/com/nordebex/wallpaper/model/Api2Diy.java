package com.nordebex.wallpaper.model;

/**
 * Phone case studio settings; sp_level is passed on to the DIY screen.
 */
public class Api2Diy {
	public int sp_level;
}
