/*
 * Three sources whose defaults are set in the constructor.
 */
package com.nordebex.wallpaper.model;

public class Api2Sources {

	public Api2Source local;
	public Api2Source category;
	public Api2Source loved;
	
	/**
	 * Afterwards local is open, loved is closed with an empty array, and category is closed by
	 * default; local and category data stay null.
	 */
	public Api2Sources() {
		local = new Api2Source();
		local.open = true;
		loved = new Api2Source();
		loved.open = false;
		category = new Api2Source();
		loved.open = false;
		loved.data = new int[]{};
	}
}
