/*
 * Sets the lock-screen image on Smartisan systems through a system setting, records it in the
 * system wallpaper history provider and broadcasts a change intent. When a media-store content uri
 * for the image exists it is used, and otherwise the image is copied to a private world-readable
 * file whose file uri is used. On this system, home-wallpaper requests are also routed to the lock
 * path when the Smartisan launcher is present. The inherited behaviour is the fallback whenever
 * lockWallpaper() fails.
 */
package com.nordebex.wallpaper.wallpaper;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.nordebex.wallpaper.library.Common;

import java.io.File;

public class LockWallpaperSmartisan extends LockWallpaper {

	public static class WallpaperHistory {
		private static final Uri URI = Uri
				.parse("content://com.smartisanos.wallpaperprovider/wallpapers");
		private static final String WALLPAPER_TYPE = "wallpaper_type";
		private static final String WALLPAPER_URI = "wallpaper_uri";
		private static final String WALLPAPER_SETTING_TIME = "setting_time";
		private static final int DEFAULT_WALLPAPER_TYPE = 1;

		/**
		 * Inserts one row with the image uri, type 1 and the current time in milliseconds.
		 * Exceptions from the resolver reach the caller, and lockWallpaper() catches and logs
		 * them.
		 */
		public static void insertToHistory(Context context, Uri uri) {
			final ContentValues values = new ContentValues();
			values.put(WALLPAPER_URI, uri.toString());
			values.put(WALLPAPER_TYPE, DEFAULT_WALLPAPER_TYPE);
			values.put(WALLPAPER_SETTING_TIME, System.currentTimeMillis());
			context.getContentResolver().insert(URI, values);
		}
	}

	public LockWallpaperSmartisan(Context context) {
		super(context);
	}

	/**
	 * Returns an instance only when Common.isSmartisanOS() is true. Any exception or error gives
	 * null.
	 */
	public static LockWallpaperSmartisan Create(Context context) {
		try {
			if (Common.isSmartisanOS()) {
				return new LockWallpaperSmartisan(context);
			}
		} catch (Exception e) {
		} catch (Error e) {
		}
		return null;
	}

	@Override
	public boolean isEnable() {
		return true;
	}

	@SuppressLint("NewApi")
	@Override
	protected boolean setWallpaper(String path, boolean force) {
		if (Common.isSmartisanOsWithSmartisanLauncher(mContext)) {
			return lockWallpaper(path);
		} else {
			return super.setWallpaper(path, force);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean setLockWallpaper(String path, boolean checkfirst) {
		// The short-circuit calls super only when lockWallpaper() returns false.
		return lockWallpaper(path) || super.setLockWallpaper(path, checkfirst);
	}

	public static final String LOCKSCREEN_BACKGROUND = "lockscreen_background";

	/**
	 * The result is the return value of Settings.System.putString. Failures of the history insert
	 * or the broadcast are logged and do not change it.
	 */
	@SuppressLint("NewApi") boolean lockWallpaper(String path) {
		try {
			Uri uri = getUriFromContent(path);
			// When no media-store entry is found, the image is copied to a private file. It is
			// made world-readable so that other processes can open the file uri.
			if(uri==null) {
				File source = new File(path);
				File target = new File(mContext.getFilesDir(),
						"lockwallpaper");
				Common.copy(source, target, true);
				target.setReadable(true, false);
				uri = Uri.fromFile(target);
			}
			boolean r = Settings.System.putString(
					mContext.getContentResolver(),
					LOCKSCREEN_BACKGROUND, uri.toString());
			try {
				WallpaperHistory.insertToHistory(
						mContext.getApplicationContext(), uri);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Intent i = new Intent(
						"smartisan.intent.action.LOCKSCREEN_CHANGED");
				mContext.sendBroadcast(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return r;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Looks up the media-store _ID whose DATA column equals path and builds a content uri from it.
	 * It returns null when every attempt fails or finds no row.
	 */
	Uri getUriFromContent(String path) {
		// try to retrieve the wallpaper's uri up to 4 times, waiting a bit
		// longer before each attempt
		int retry = 4;
		// The sleep grows on each pass, taking 100, 200, 300 and then 400 ms before the four
		// queries, which is up to 1 second in all.
		while (retry-- > 0) {
			try {
				Thread.sleep((4 - retry) * 100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				ContentResolver cr = mContext.getContentResolver();
				Cursor cur = cr.query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Images.Media._ID },
						"(" + MediaStore.Images.Media.DATA + "=?)",
						new String[] { path }, null);
				int id = 0;
				// If several rows match, the id of the last row is used.
				for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
					id = cur.getColumnIndex(MediaStore.Images.Media._ID);
					id = cur.getInt(id);
				}
				cur.close();
				// An id of 0 counts as not found and triggers another attempt.
				if (id == 0)
					continue;
				return Uri.parse(String.format(
						"content://media/external/images/media/%d", id));
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		}
		return null;
	}

}
