/*
 * Three strings named game, shop and soft, held by Api2Apps as urls.
 */
package com.nordebex.wallpaper.model;

public class Api2AppUrls {

	public String game;
	public String shop;
	public String soft;
}
