/*
 * One page of album images: Api2Item entries plus an Api2Link with self, prev and next.
 */
package com.nordebex.wallpaper.model;

public class Api2AlbumImages {
	public Api2Link link;
	public Api2Item[] data;
}
