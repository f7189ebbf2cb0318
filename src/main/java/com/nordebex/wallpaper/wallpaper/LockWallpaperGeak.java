/*
 * Sets the lock wallpaper through a content provider under the authority
 * com.snda.wallpaperprovider. Create returns an instance only when Common.isGeak() holds and that
 * provider resolves with the expected class name, so LockWallpaper.Create otherwise moves on.
 * setLockWallpaper writes the file path through LockscreenManager. LockscreenManager works on one
 * provider URI: update with a path or a force flag, delete to clear, or stream image bytes through
 * openOutputStream. On success the path, bitmap and clear methods broadcast a lock-screen change
 * intent.
 */
package com.nordebex.wallpaper.wallpaper;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.net.Uri;

import com.nordebex.wallpaper.library.Common;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 创建一个锁屏类
 * Geak 手机
 */
public class LockWallpaperGeak extends LockWallpaper {
	
	
	public LockWallpaperGeak(Context context) {
		super(context);
	}
	
	/**
	 * 检测是否支持锁屏壁纸 provider
	 * @param context
	 */
	public static boolean isSupportLockscreenWallpaper(Context context) {
		boolean isSupport = false;
		PackageManager pm = context.getPackageManager();
		if (pm != null) {
			ProviderInfo pi = pm.resolveContentProvider("com.snda.wallpaperprovider", 0);
			// Both the authority and the exact provider class name must match; another provider
			// under the same authority is rejected.
			if (pi != null && "com.snda.wallpaperprovider.WallaperProvider".equals(pi.name)) { // 匹配 provider 完整类名
				isSupport = true;
			}
		}
		return isSupport;
	}
	
	@SuppressLint("DefaultLocale")
	public static LockWallpaperGeak Create(Context context) {
		try {
			// Errors are caught as well as exceptions, so any failure during the check yields
			// null.
			if (Common.isGeak() && isSupportLockscreenWallpaper(context)) {
				LockWallpaperGeak lwg = new LockWallpaperGeak(context);
				return lwg;
			}
		} catch (Exception e) {
		} catch (Error e) {
		}
		return null;
	}
	
	/**
	 * 设置锁屏壁纸
	 * @param file
	 * @return
	 */
	 @Override
	protected boolean setLockWallpaper(String file, boolean force) {
		 // The base hook returns false, so the result is in effect the provider update result.
		 return LockscreenManager.updateLockScreen(mContext, file) 
				 || super.setLockWallpaper(file, force);
	}
	
	// 通过 wallpaperprovider 设置锁屏壁纸
	public static class LockscreenManager {
	    private static final Uri URI_LOCK_SCREEN_WALLPAPER = Uri.parse("content://com.snda.wallpaperprovider/lock_screen_wall_paper");

	    /**
	     * Asks the provider to reapply its stored image; true only when update reports at least
	     * one affected row.
	     */
	    private static boolean forceupdateLockScreen(Context context) {
	        boolean res = false;
	        ContentResolver resolver = context.getContentResolver();
	        Uri providerUri = URI_LOCK_SCREEN_WALLPAPER;
	        ContentValues values = new ContentValues();
	        values.put("force", true);

	        try {
	            int count = resolver.update(providerUri, values, null, null);
	            if (count > 0) {
	                res = true;
	            } else {
	                res = false;
	            }
	        } catch (SQLException ex) {
	            ex.printStackTrace();
	        } catch (IllegalArgumentException ex) {
	            ex.printStackTrace();
	        }

	        return res;
	    }
	    
	    /**
	     * Removes the stored lock wallpaper; the change broadcast is sent only when at least one
	     * row was deleted.
	     */
	    public static boolean clearLockScreen(Context context) {
	        boolean res = false;
	        ContentResolver resolver = context.getContentResolver();
	        Uri providerUri = URI_LOCK_SCREEN_WALLPAPER;

	        try {
	            int count = resolver.delete(providerUri, null, null);
	            if (count > 0) {
	                res = true;
	            } else {
	                res = false;
	            }
	        } catch (SQLException ex) {
	            ex.printStackTrace();
	        } catch (IllegalArgumentException ex) {
	            ex.printStackTrace();
	        }

	        if (res) {
	            sendUpdateMessage(context);
	        }

	        return res;
	    }

	    /**
	     * Stores the path in the provider's "path" column; success means a row count above zero,
	     * and only then is the broadcast sent.
	     */
	    public static boolean updateLockScreen(Context context, String filePath) {
	        boolean res = false;
	        ContentResolver resolver = context.getContentResolver();
	        Uri providerUri = URI_LOCK_SCREEN_WALLPAPER;
	        ContentValues values = new ContentValues();
	        values.put("path", filePath);

	        try {
	            int count = resolver.update(providerUri, values, null, null);
	            if (count > 0) {
	                res = true;
	            } else {
	                res = false;
	            }
	        } catch (SQLException ex) {
	            ex.printStackTrace();
	        } catch (IllegalArgumentException ex) {
	            ex.printStackTrace();
	        }

	        if (res) {
	           sendUpdateMessage(context);
	        }

	        return res;
	    }

	    /**
	     * A null bitmap returns false without touching the provider.
	     */
	    public static boolean updateLockScreen(Context context, Bitmap bitmap) {
	        boolean res = false;
	        if (bitmap != null) {
	            OutputStream fos = null;
	            try {
	                fos = context.getContentResolver().openOutputStream(URI_LOCK_SCREEN_WALLPAPER);
	                // PNG is lossless, so the quality value 90 has no effect on the output.
	                res = bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);

	                // Both the compress and the forced update must succeed; if the stream cannot
	                // be opened, res stays false.
	                res &= forceupdateLockScreen(context);
	            } catch (FileNotFoundException e) {
	                e.printStackTrace();
	            } finally {
	                if (fos != null) {
	                    try {
	                        fos.close();
	                    } catch (IOException e) {
	                        e.printStackTrace();
	                    }
	                }
	            }
	        }

	        if (res) {
	            sendUpdateMessage(context);
	        }

	        return res;

	    }

	    public static boolean updateLockScreen(Context context, InputStream data) {
	        boolean res = false;
	        if (data != null) {
	            OutputStream fos = null;
	            try {
	                fos = context.getContentResolver().openOutputStream(URI_LOCK_SCREEN_WALLPAPER);
	                copyStream(data, fos);
	                // res is set only after the whole stream is copied, then ANDed with the forced
	                // update result.
	                res = true;
	                res &= forceupdateLockScreen(context);
	            } catch (FileNotFoundException e) {
	                e.printStackTrace();
	            } catch (IOException e) {
	                e.printStackTrace();
	            } finally {
	                if (fos != null) {
	                    try {
	                        fos.close();
	                    } catch (IOException e) {
	                        e.printStackTrace();
	                    }
	                }
	            }
	        }

	        return res;
	    }
	    
	    private static void copyStream(InputStream data, OutputStream fos) throws IOException {
	        // Copies in 32 KiB chunks until read returns 0 or -1; neither stream is closed here.
	        byte[] buffer = new byte[32 * 1024];
	        int amt;
	        while ((amt = data.read(buffer)) > 0) {
	            fos.write(buffer, 0, amt);
	        }
	    }

	    private static void sendUpdateMessage(Context context) {
	        Intent intent1 = new Intent("unc.intent.action.LOCKSCREEN_WALLPAPER_CHANGED");
	        intent1.putExtra("wallpaper_index", -1);
	        context.sendBroadcast(intent1);
	    }
	}
	
}
