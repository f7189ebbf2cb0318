/*
 * Sets the lock wallpaper on Meizu devices by calling setStreamToLockWallpaper(InputStream) by
 * reflection on a manager object: the system wallpaper service up to API 19,
 * FlymeWallpaperManager.getInstance above it. The constructor resolves both the manager and the
 * method and throws if either is missing, so Create returns null and LockWallpaper.Create tries
 * the next vendor. Any failure while setting is logged and falls back to the base result, false.
 */
package com.nordebex.wallpaper.wallpaper;

import android.content.Context;
import android.os.Build;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

/**
 * 创建一个锁屏类
 * 魅族 FlymeWallpaperManager
 */
public class LockWallpaperMeizu extends LockWallpaper {

	private Object manager = null;
	private Method method = null;

	protected LockWallpaperMeizu(Context context) throws SecurityException, NoSuchMethodException {
		super(context);
		manager = getFlymeWallpaperManager(context);
		method = manager.getClass().getMethod("setStreamToLockWallpaper", InputStream.class);
	}

	public static LockWallpaperMeizu Create(Context context) {
		try {
			if (isMeizu()) {
				LockWallpaperMeizu lockWallpaper = new LockWallpaperMeizu(context);
				return lockWallpaper;
			}
		} catch (Exception e) {
		}
		return null;
	}

	private static Object getFlymeWallpaperManager(Context context) throws NoSuchMethodException {
		Object object = null;
		// API 19 and below use the object from getSystemService; its class must still have
		// setStreamToLockWallpaper or the constructor throws.
		if (Build.VERSION.SDK_INT <= 19) {
			object = context.getSystemService(Context.WALLPAPER_SERVICE);
		} else {
			try {
				Class<?> cls = Class.forName("meizu.wallpaper.FlymeWallpaperManager");
				Method method = cls.getMethod("getInstance", Context.class);
				object = method.invoke(cls, context);
			} catch (Exception e) {
				// Any reflective failure is rewrapped so it fits the constructor's declared
				// exceptions.
				throw new NoSuchMethodException(e.getMessage());
			}
		}
		return object;
	}

	@Override
	public boolean setLockWallpaper(String file, boolean force) {
		boolean isSuccess = true;
		try {
			FileInputStream stream = new FileInputStream(file);
			try {
				method.invoke(manager, stream);
			} finally {
				stream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = super.setLockWallpaper(file, force);
		}
		return isSuccess;
	}

	public static boolean isMeizu() {
		try {
			// 用来判断厂商的
			if ("Meizu".equalsIgnoreCase(Build.BRAND)) {
				return true;
			}
			if (Build.MODEL != null) {
				return Build.MODEL.toLowerCase().contains("meizu");
			}
		} catch (Exception e) {
		}
		return false;
	}

}
