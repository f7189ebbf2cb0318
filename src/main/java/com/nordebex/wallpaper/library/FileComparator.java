/*
 * Orders items newest first by lastModified.
 */
package com.nordebex.wallpaper.library;

import com.nordebex.wallpaper.model.Api2Item;

import java.util.Comparator;

public class FileComparator implements Comparator<Api2Item> {
	public int compare(Api2Item item1, Api2Item item2) {
		// The difference is clamped to the int range. Item1 at 1000 and item2 at 3000 gives 2000,
		// so item2 sorts first.
		long ll = item2.lastModified - item1.lastModified;
		return ll < Integer.MIN_VALUE ? Integer.MIN_VALUE : ll > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) ll;
	}
}
