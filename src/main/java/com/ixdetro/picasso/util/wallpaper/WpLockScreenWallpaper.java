/*
 * Sets a lock-screen wallpaper through a brand-specific implementation chosen from Build.BRAND,
 * and also serves as the base class for those implementations. The public constructor matches
 * three brand strings case-insensitively and builds the matching subclass as a delegate.
 * setLockWallaper and checkSupport forward to that delegate, and without one they return false.
 */
package com.ixdetro.picasso.util.wallpaper;

import android.content.Context;
import android.os.Build;

import com.ixdetro.util.LogUtil;

/**
 * 屏幕锁上壁纸
 * ============================================================================
 */
public class WpLockScreenWallpaper {

    protected Context context = null;

    /**
     * Null for unmatched brands, when the delegate's constructor throws, and inside every
     * subclass, which uses the protected constructor.
     */
    private WpLockScreenWallpaper mLockScreenWallpaper;
    protected String brand;
    
    public WpLockScreenWallpaper(Context context) {
        this.context = context;
        try {
            // This local shadows the field, which is set only after the delegate has been built.
            String brand = android.os.Build.BRAND;
            if (brand.equalsIgnoreCase("samsung")) {
                mLockScreenWallpaper = new WpLockScreenWallpaperSamsung(context);
                this.brand = "samsung";
            } else if (brand.equalsIgnoreCase(WpLockScreenWallpaperMiui.BRAND)) {
                mLockScreenWallpaper = new WpLockScreenWallpaperMiui(context);
                this.brand = WpLockScreenWallpaperMiui.BRAND;
            } else if (brand.equalsIgnoreCase("meizu")) {
                mLockScreenWallpaper = new WpLockScreenWallpaperMeizu(context);
                this.brand = "meizu";
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by subclasses; it stores the brand without creating a nested delegate.
     */
    protected WpLockScreenWallpaper(Context context, String brand) throws SecurityException, NoSuchMethodException {
        this.context = context;
        this.brand = brand;
    }

    public String getBrand(){
        return this.brand;
    }

    public boolean setLockWallaper(String path) {
        boolean isSuc = false;
        if (mLockScreenWallpaper != null) {
            isSuc = mLockScreenWallpaper.setLockWallaper(path);
        } else {
            LogUtil.i(this, "not suport screen lock wallpaper");
        }
        return isSuc;
    }


    public boolean checkSupport(){
        // Devices below API 15 are never reported as supported, whatever the delegate says.
        if(android.os.Build.VERSION.SDK_INT < 15){
            return false;
        }
        if(mLockScreenWallpaper != null){
            return mLockScreenWallpaper.checkSupport();
        }
        return false;
    }
    public void distory() {
    }

}
