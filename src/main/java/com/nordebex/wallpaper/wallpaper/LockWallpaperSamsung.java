/*
 * Sets the lock wallpaper on Samsung devices whose gallery app has a LockScreen activity for
 * ACTION_ATTACH_DATA, handing it the image through a chooser. The image is first copied to a fixed
 * cache file, LastLock.jpg, and the original file's URI is used if that copy fails. The gallery's
 * own UI applies the image, so setLockWallpaper reports true once the activity starts. The crop
 * and thread queries are overridden to match this flow.
 */
package com.nordebex.wallpaper.wallpaper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Folder;

import java.io.File;
import java.util.List;

/**
 * 创建一个锁屏类
 * 通过三星图库的 ATTACH_DATA 设置锁屏壁纸
 */
public class LockWallpaperSamsung extends LockWallpaper {
	
	private static final String brand = "samsung";
	
	public LockWallpaperSamsung(Context context) {
		super(context);
	}
	
	public static LockWallpaperSamsung Create(Context context) {
		try {
			if (isSamsung()) {
				LockWallpaperSamsung lockWallpaper = new LockWallpaperSamsung(context);
				return lockWallpaper;
			}
		} catch (Exception e) {
		}
		return null;
	}
	
	public static boolean isIntentAvailable(Context context) {
	    PackageManager packageManager =  context.getPackageManager();
	    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
	    intent.setClassName("com.sec.android.gallery3d", "com.sec.android.gallery3d.app.LockScreen");
		// The file URI only lets the query match the intent's data and type; the file is not read.
		intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(),"test.jpg")), "image/jpeg");
	    intent.putExtra("mimeType", "image/jpeg");
	    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, as startActivity
	    // requires.
	    return list.size() > 0;
	}
	
	public static boolean isSamsung() {
		try {
			// Both the brand and the gallery activity must be present; any exception gives false.
			if (brand.equalsIgnoreCase(Build.BRAND) && isIntentAvailable(LoveApplication.current())) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	
	@Override
	public boolean setLockWallpaper(String file, boolean force) {
		try {
			File fileFrom = new File(file);
			File fileTo = new File(Folder.get(Folder.cache(), "img"), "LastLock.jpg");
			Uri selectedImage = Uri.fromFile(fileFrom);
			if (Common.copy(fileFrom, fileTo, true)) {
				selectedImage = Uri.fromFile(fileTo);
			}
			Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
			intent.setClassName("com.sec.android.gallery3d", "com.sec.android.gallery3d.app.LockScreen");
	        intent.setDataAndType(selectedImage, "image/jpeg");
	        intent.putExtra("mimeType", "image/jpeg");
	        // NEW_TASK is required because mContext may not be an Activity.
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        mContext.startActivity(Intent.createChooser(intent, "请选择"));
		} catch (Exception e) {
			e.printStackTrace();
			return super.setLockWallpaper(file, force);
		}
		// True means the chooser was started, not that the user applied the wallpaper.
		return true;
	}
	
	@Override
	public boolean isRequestCrop(boolean islock) {
		// Always false, which drops the base rule that crops every lock image.
		return false;
	}
	
	@Override
	public boolean isRequestMainThread(boolean islock) {
		// Lock requests report true, the case in which setLockWallpaper starts an activity;
		// desktop requests report false.
		return islock;
	}
	
}
