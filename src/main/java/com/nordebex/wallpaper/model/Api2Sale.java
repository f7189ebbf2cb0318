/*
 * Sale data: a message string and an int coupon.
 */
package com.nordebex.wallpaper.model;

public class Api2Sale {

	public String message;
	public int coupon;
}
