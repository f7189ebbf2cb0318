/*
 * Version data with an int code and a string name, plus analyze, nordebex and exception strings.
 */
package com.nordebex.wallpaper.model;

public class Api2LiveLockRoot {

	public int version_code;
	public String version;
	public String analyze;
	public String nordebex;
	public String exception;
}
