/*
 * Base for responses that can carry an Api2Echo message; several model classes here extend it.
 */
package com.nordebex.wallpaper.model;

public class Api2Base {
	public Api2Echo echo_message;
}
