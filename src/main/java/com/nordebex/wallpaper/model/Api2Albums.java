/*
 * One page of album summaries as Api2AlbumItem entries, with an Api2Link.
 */
package com.nordebex.wallpaper.model;

public class Api2Albums {

	public Api2Link link;
	public Api2AlbumItem[] data;
	
}
