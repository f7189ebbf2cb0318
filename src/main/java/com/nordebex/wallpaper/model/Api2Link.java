/*
 * Three strings, self, prev and next, attached to paged responses.
 */
package com.nordebex.wallpaper.model;

public class Api2Link {
	public String self;
	public String prev;
	public String next;
}
