/*
 * One order line; all four fields, price and number included, are strings.
 */
package com.nordebex.wallpaper.model;

public class Api2DiyOrderProList {
	public String model;
	public String number;
	public String price;
	public String proNum;
}
