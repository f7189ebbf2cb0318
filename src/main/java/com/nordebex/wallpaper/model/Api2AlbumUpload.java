/*
 * Three strings, image, verify and remove, held by Api2Album as upload.
 */
package com.nordebex.wallpaper.model;

public class Api2AlbumUpload {

	public String image;
	public String verify;
	public String remove;
}
