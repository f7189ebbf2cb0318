/*
 * Identifies a Shendu system by reading a system property through reflection and installs
 * lock-screen images by copying them to a private, world-readable file. Create() is the entry
 * point and returns null on any other system. setLockWallpaper() uses the inherited method only
 * when the copy fails.
 */
package com.nordebex.wallpaper.wallpaper;

import android.annotation.SuppressLint;
import android.content.Context;

import com.nordebex.wallpaper.library.Common;

import java.io.File;
import java.lang.reflect.Method;

public class LockWallpaperShendu extends LockWallpaper {

	public LockWallpaperShendu(Context context) {
		super(context);
	}

	@SuppressLint("DefaultLocale")
	public static LockWallpaperShendu Create(Context context) {
		try {
			Class<?> clazzProps = Class.forName("android.os.SystemProperties");
			if (clazzProps != null) {
				Method getMethod = clazzProps.getMethod("get", String.class,
						String.class);
				if (getMethod != null) {
					String buildDisplay = (String) getMethod.invoke(null,
							"ro.shendu.version", "error");
					if (buildDisplay.toLowerCase().contains("shendu")) {
						String[] versions = buildDisplay.split("-");
						// the fourth dash-separated part must be a build number newer than 121126
						if (versions.length >= 4
								&& Integer.parseInt(versions[3]) > 121126) {
							return new LockWallpaperShendu(context);
						}
					}
				}
			}
		} catch (Exception e) {
		} catch (Error e) {
		}
		return null;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean setLockWallpaper(String path, boolean checkfirst) {
		try {
			// The image goes to "lockwallpaper" in the app files directory, and it is then made
			// readable by all users. The method returns true as soon as the copy succeeds.
			File taget = new File(mContext.getFilesDir(), "lockwallpaper");
			Common.copy(new File(path), taget, true);
			taget.setReadable(true,false);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return super.setLockWallpaper(path, checkfirst);
	}
}
