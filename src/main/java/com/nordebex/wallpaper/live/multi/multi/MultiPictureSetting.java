package com.nordebex.wallpaper.live.multi.multi;

/**
 * Preference keys of the multi-picture wallpaper.
 */
public class MultiPictureSetting {

	/**
	 * Fills the screen slot into a key such as "screen.%s.picsource.service": a screen index
	 * (-1 is the default for screens without their own) or "keyguard".
	 */
	public static String getKey(String key, Object screen) {
		return String.format(key, String.valueOf(screen));
	}
}
