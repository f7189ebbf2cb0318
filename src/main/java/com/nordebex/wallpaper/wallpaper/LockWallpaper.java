/*
 * Picks one lock-screen wallpaper strategy per process and applies wallpaper files through it.
 * Create tries each vendor class in Cls by reflection, caches the first non-null result in a
 * static field, and otherwise falls back to this base class. setWallpaperByFile first forwards the
 * file to the app's live wallpapers through LockWallpaperLove, then calls the overridable
 * setLockWallpaper or setWallpaper hook, and succeeds if either path succeeds. Subclasses override
 * these hooks and the crop and thread queries.
 */
package com.nordebex.wallpaper.wallpaper;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Method;

/**
 * 创建一个锁屏类
 * 按厂商依次尝试创建对应的锁屏壁纸实现，都不支持时使用默认实现
 */
public class LockWallpaper {
	// 锁屏类集合
	private static final Class<?> Cls[] = { LockWallpaperMeizu.class, LockWallpaperMiui.class, LockWallpaperShendu.class,
			LockWallpaperSamsung.class, LockWallpaperSmartisan.class, LockWallpaperGeak.class };
	/**
	 * Cached strategy; the context of the first Create call is kept for the life of the process.
	 */
	private static LockWallpaper lockWallpaper = null;
	
	protected Context mContext = null;
	
	public LockWallpaper(Context context) {
		mContext = context;
	}
	
	/**
	 * 获取锁屏壁纸
	 * @param context
	 * @return
	 */
	public static LockWallpaper Create(Context context) {
		if (lockWallpaper != null) {
			return lockWallpaper;
		}
		// 通过反射调用各厂商类的静态 Create 方法
		for (Class<?> cls : Cls) {
			try {
				// Each class in Cls needs a public static Create(Context); a missing method or a
				// null result moves on to the next class, so array order sets priority.
				Method m = cls.getMethod("Create", Context.class);
				Object r = m.invoke(null, context);
				if (r != null) {
					lockWallpaper = (LockWallpaper) r;
					return lockWallpaper;
				}
			} catch (Exception e) {
			}
		}
		lockWallpaper = new LockWallpaper(context);
		return lockWallpaper;
	}
	
	/**
	 * 是否支持壁纸设置
	 * @return
	 */
	public boolean supportWallpaper() {
		return true;
	}
	
	/**
	 * 锁屏壁纸是否需要剪裁
	 * @param islock
	 * @return
	 */
	public boolean isRequestCrop(boolean islock) {
		// Crop is needed for lock wallpapers, and for desktop ones only while the multi-screen
		// live wallpaper is active.
		return islock || LockWallpaperLove.isLoveServiceMultiEnable(mContext);
	}
	
	/**
	 * 锁屏壁纸是否需要在主线程
	 * @param islock
	 * @return
	 */
	public boolean isRequestMainThread(boolean islock) {
		return !islock && LockWallpaperLove.isLoveServiceMultiEnable(mContext);
	}
	
	/**
	 * 是否能设置锁屏壁纸
	 * @return
	 */
	public boolean isEnable() {
		return getClass() != LockWallpaper.class || LockWallpaperLove.isEnable(mContext);
	}
	
	/**
	 * 设置锁屏壁纸
	 * @param file
	 * @return
	 */
	protected boolean setLockWallpaper(String file, boolean force) {
		// Base hooks return false so subclasses can call super as their failure result.
		return false;
	}
	
	/**
	 * 设置桌面壁纸
	 * @param file
	 * @return
	 */
	protected boolean setWallpaper(String file, boolean force) {
		return false;
	}
	
	/**
	 * 设置壁纸
	 * @param file
	 * @return
	 * @throws Exception 
	 */
	public final boolean setWallpaperByFile(File file, boolean islock, boolean force) throws Exception {
		boolean isSuccess = false;
		if (islock) {
			boolean result = LockWallpaperLove.setLockWallpaper(mContext, file.getPath(), force);
			// Both calls always run because the Love result is computed first; e.g. Love true and
			// vendor false still gives true.
			isSuccess = setLockWallpaper(file.getAbsolutePath(), force) || result;
		} else {
			boolean result = LockWallpaperLove.setWallpaper(mContext, file.getPath(), force);
			isSuccess = setWallpaper(file.getAbsolutePath(), force) || result;
		}
		return isSuccess;
	}
	
}
