package com.nordebex.wallpaper.live.multi.library;

import android.content.Context;

import com.nordebex.wallpaper.library.Folder;

import java.io.File;

/**
 * Helpers of the multi-picture wallpaper; copy and messages are the main app's.
 */
public class Common {

	public static boolean copy(File src, File dst, boolean overwrite) {
		return com.nordebex.wallpaper.library.Common.copy(src, dst, overwrite);
	}

	public static void showMessage(Context context, int resId) {
		com.nordebex.wallpaper.library.Common.showMessage(context, resId);
	}

	/**
	 * The folder the main app saves wallpapers to, or null if it does not exist.
	 */
	public static String getWallpaperFolderFromLoveWallpaper(Context context) {
		File folder = Folder.save();
		return folder != null && folder.isDirectory() ? folder.getPath() : null;
	}
}
