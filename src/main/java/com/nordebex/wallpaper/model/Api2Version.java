/*
 * Version response extending Api2Base: client id, version code and name, descripation text and a
 * download string.
 */
package com.nordebex.wallpaper.model;

public class Api2Version extends Api2Base {
	public int client_id;
	public int version_code;
	public String version_name;
	public String descripation;
	public String download;
	
}
