/*
 * Three strings named recommend, newest and hot; Api2List holds one as url.
 */
package com.nordebex.wallpaper.model;

public class Api2ListUrl {

	public String recommend;
	public String newest;
	public String hot;
}
