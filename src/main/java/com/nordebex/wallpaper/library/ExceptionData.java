/*
 * Plain holder for one crash report, converted to and from JSON.
 */
package com.nordebex.wallpaper.library;

public class ExceptionData {
	public String uuid;
	public String version;
	public String content;
	public String build;
}
