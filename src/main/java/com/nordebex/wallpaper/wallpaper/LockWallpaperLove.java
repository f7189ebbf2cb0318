/*
 * Detects whether one of the app's own live wallpapers is the active system wallpaper and forwards
 * images to it by broadcast. Two services are recognised by comparing the active WallpaperInfo
 * service name with a class name: the lock live wallpaper and the multi-screen LoveWallpaper. The
 * set methods check the lock service first, then the multi-screen one, and return true once a
 * broadcast is sent or false when neither is active. Multi-screen lock support is read from a
 * content provider's getType answer.
 */
package com.nordebex.wallpaper.wallpaper;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.nordebex.wallpaper.live.multi.LoveWallpaper;

/**
 * 锁屏壁纸类
 */
public class LockWallpaperLove {

	
	/**
	 * 检查服务是否安装
	 * @param context
	 * @param packageName
	 */
	public static boolean isInstalledService(Context context, String packageName) {
		boolean isInstalled = false;
		try {
			PackageManager pm = context.getPackageManager();
			if (pm != null) {
				// getPackageInfo throws for an absent package; the catch turns that into false.
				PackageInfo pi = pm.getPackageInfo(packageName, 0);
				if (pi != null) {
					isInstalled = true;
				}
			}
		} catch (Exception e) {
		}
		return isInstalled;
	}

	/**
	 * 是否是Love锁屏动态壁纸
	 * @param context
	 * @return
	 */
	public static boolean isLoveServiceEnable(Context context) {
		return isLoveServiceEnable(context, com.nordebex.wallpaper.live.lock.LockWallpaper.class.getName());
	}
	
	/**
	 * 是否是Love多屏动态壁纸
	 * @param context
	 * @return
	 */
	public static boolean isLoveServiceMultiEnable(Context context) {
		return isLoveServiceEnable(context, LoveWallpaper.class.getName());
	}
	
	/**
	 * 多屏动态壁纸锁屏壁纸设置
	 * @param context
	 * @return
	 */
	public static boolean isLoveServiceMultiLockEnable(Context context) {
		boolean isMultiTheme = false;
		ContentResolver resolver = context.getContentResolver();
		try {
			// The provider answers through the MIME-type string; parseBoolean gives true only for
			// "true" in any case, so null, other text or a failure all give false.
			isMultiTheme = Boolean.parseBoolean(resolver.getType(Uri.parse("content://com.nordebex.wallpaper.multiscreen/multi_enable_lock")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isMultiTheme;
	}
	
	/**
	 * 是否是Love动态壁纸
	 * @param context
	 * @param serviceName
	 * @return
	 */
	public static boolean isLoveServiceEnable(Context context, String serviceName) {
		try {
			WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
			WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
			// getWallpaperInfo is null while a static wallpaper is set, which gives false.
			if (wallpaperInfo != null && wallpaperInfo.getServiceName().equals(serviceName)) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * 是否能设置壁纸
	 * @param context
	 * @return
	 */
	public static boolean isEnable(Context context) {
		// The multi-screen wallpaper counts only if its provider also reports lock support.
		return isLoveServiceEnable(context) || (isLoveServiceMultiEnable(context) && isLoveServiceMultiLockEnable(context));
	}
	
	/**
	 * 设置动态壁纸的锁屏壁纸
	 * @param context
	 * @param file
	 * @return
	 */
	public static boolean setLockWallpaper(Context context, String file, boolean force) {
		// True means a broadcast was sent, not that a receiver applied the image.
		boolean result = true;
		if (isLoveServiceEnable(context)) {
			Intent intent = new Intent("com.nordebex.wallpaper.live.lock.change.lockscreen");
			intent.putExtra("file", file);
			context.sendBroadcast(intent);
		} else if (isLoveServiceMultiEnable(context)) {
			Intent intent = new Intent("com.nordebex.multiscreen.change.lockscreen");
			intent.putExtra("file", file);
			context.sendBroadcast(intent);
		} else {
			result = false;
		}
		return result;
	}
	
	/**
	 * 设置桌面动态壁纸
	 * @param context
	 * @param file
	 * @return
	 */
	public static boolean setWallpaper(Context context, String file, boolean force) {
		boolean result = true;
		if (isLoveServiceEnable(context)) {
			Intent intent = new Intent("com.nordebex.wallpaper.live.lock.change.desktop");
			intent.putExtra("file", file);
			context.sendBroadcast(intent);
		} else if (isLoveServiceMultiEnable(context)) {
			// Without force the multi-screen wallpaper gets only a refresh broadcast and no file.
			if (force) {
				Intent intent = new Intent("com.nordebex.multiscreen.change.desktop");
				intent.putExtra("file", file);
				context.sendBroadcast(intent);
			} else {
				Intent intent = new Intent("com.nordebex.multiscreen.refresh");
				context.sendBroadcast(intent);
			}
		} else {
			result = false;
		}
		return result;
	}

}
