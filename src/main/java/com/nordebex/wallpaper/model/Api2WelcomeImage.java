/*
 * Plain data holder that pairs an integer size with a URL string; Api2Welcome holds two of them.
 */
package com.nordebex.wallpaper.model;

public class Api2WelcomeImage {
	public int size;
	public String url;
}
