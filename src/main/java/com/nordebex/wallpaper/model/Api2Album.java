package com.nordebex.wallpaper.model;

import com.nordebex.wallpaper.LoveApplication;

/**
 * Album endpoints, upload URLs and the sizes listed in allow_list.
 */
public class Api2Album {

	public String create;
	public String remove;
	public String list;
	public Api2AlbumUpload upload;
	public Api2AlbumAllowSize[] allow_list;
	
	// true when this is the current user's own cloud album
	public boolean $private() {
		// Reference comparison, so an equal copy returns false; a null index, user or cloud
		// throws.
		return this == LoveApplication.current().api2Index.user.cloud.album;
	}
}
