/*
 * One order with its lines in orderProList; orderTotal is an int, while each line keeps price and
 * number as strings.
 */
package com.nordebex.wallpaper.model;

public class Api2DiyOrder {
	public String orderNum;
	public String time;
	public int orderTotal;
	public String payMethod;
	public String address;
	public String consignee;
	public String phone;
	public String express;
	public String expressNum;
	public String state;
	public Api2DiyOrderProList[] orderProList;
}
