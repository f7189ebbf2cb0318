/*
 * Works out a target wallpaper size in pixels for the default display, using a different formula
 * for each range of SDK levels. Construct the helper with a Context and call compute(); then read
 * the public mWallpaperWidth and mWallpaperHeight fields, which stay 0 until that call. The newer
 * branches get the real display metrics by calling getRealMetrics through reflection. Large and
 * xlarge screens get a width scaled by the aspect ratio. Other screens get twice the short side,
 * or the long side if that is larger.
 */
package com.nordebex.wallpaper.library;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;

/**
 * 屏幕工具类
 *
 */
public class ScreenHelper {

    /**
     * Number of screen widths the wallpaper spans on the non-large paths.
     */
    private static final float WALLPAPER_SCREENS_SPAN = 2f;
    private Context mContext = null;
    /**
     * Raw screen-size value compared against the masked screenLayout in isXLarge and
     * isScreenLarge4.
     */
    private static final int SCREENLAYOUT_SIZE_XLARGE = 0x00000004;

    public ScreenHelper(Context context) {
        mContext = context;
    }

    public int mWallpaperWidth = 0;
    public int mWallpaperHeight = 0;

    /**
     * SDK 16 and above uses setWallpaperDimension4_1, 14–15 uses 4, 13 uses 3_2, 11–12 uses 3, and
     * anything older uses 2.
     */
    public void compute() {
        // Pick the wallpaper size calculation matching the platform version
        if (Build.VERSION.SDK_INT >= 16) {
            setWallpaperDimension4_1();
        } else if (Build.VERSION.SDK_INT >= 14) {
            setWallpaperDimension4();
        } else if (Build.VERSION.SDK_INT >= 13) {
            setWallpaperDimension3_2();
        } else if (Build.VERSION.SDK_INT >= 11) {
            setWallpaperDimension3();
        } else {
            setWallpaperDimension2();
        }
    }

    private void setWallpaperDimension2() {
        WindowManager wm = (WindowManager) (mContext
                .getSystemService(Context.WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();
        // We need to ensure that there is enough extra space in the wallpaper
        // for the intended
        // parallax effects
        if (display.getOrientation() % 2 == 0) {
            // An even rotation (0 or 180) keeps the display's width and height; an odd rotation
            // swaps them.
            mWallpaperWidth = display.getWidth();
            mWallpaperHeight = display.getHeight();
        } else {
            mWallpaperWidth = display.getHeight();
            mWallpaperHeight = display.getWidth();
        }
        // Only an exact 480x272 result takes this branch, and it gives 720x272.
        if (mWallpaperWidth == 480 && mWallpaperHeight == 272) {
            // 480x272 screens get a wallpaper 1.5 times as wide
            mWallpaperWidth = (int) (1.5f * mWallpaperWidth);
        } else {
            // This recomputes both fields from the display, so the wallpaper width is always the
            // short side and the height the long side; the width is then doubled. For example,
            // 480x800 gives 960x800.
            boolean isHorizontal = display.getWidth() < display.getHeight();
            mWallpaperWidth = (int) (isHorizontal ? display.getWidth() : display.getHeight());
            mWallpaperHeight = (int) (isHorizontal ? display.getHeight() : display.getWidth());
            mWallpaperWidth = (int) (WALLPAPER_SCREENS_SPAN * mWallpaperWidth);
        }
    }

    protected void setWallpaperDimension3() {
        WindowManager wm = (WindowManager) (mContext
                .getSystemService(Context.WINDOW_SERVICE));
        Display localDisplay = wm.getDefaultDisplay();
        // force that width > height,
        int screenWidth = localDisplay.getWidth();
        int screenHeight = localDisplay.getHeight();
        // Taking the max and min makes the result the same in either rotation.
        int maxDimension = Math.max(screenWidth, screenHeight);
        int minDimension = Math.min(screenWidth, screenHeight);

        // Example: for a 1280x800 display the width ratio is 1.007692 + 0.3076923 × 1.6 ≈ 1.5, so
        // the width is (int)(1920 + 0.5) = 1920 and the height is 1280 × 1.1 = 1408.
        mWallpaperWidth = (int) (maxDimension * wallpaperTravelToScreenWidthRatio3(maxDimension, minDimension) + 0.5f);
        mWallpaperHeight = (int) (maxDimension * wallpaperTravelToScreenHeightRatio3(maxDimension, minDimension));
    }

    protected void setWallpaperDimension3_2() {
        WindowManager wm = (WindowManager) (mContext
                .getSystemService(Context.WINDOW_SERVICE));
        Display localDisplay = wm.getDefaultDisplay();
        // force that width > height,
        int screenWidth = localDisplay.getWidth();
        int screenHeight = localDisplay.getHeight();
        // Prefer the real display metrics; keep the display size if they are unavailable
        try {
            DisplayMetrics dm = new DisplayMetrics();
            // getRealMetrics is looked up by reflection. Any exception from the lookup or from
            // invoke is printed and then ignored.
            Method mGetRawH = localDisplay.getClass().getMethod("getRealMetrics", new Class[]{DisplayMetrics.class});
            mGetRawH.invoke(localDisplay, dm);
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        int maxDimension = Math.max(screenWidth, screenHeight);
        int minDimension = Math.min(screenWidth, screenHeight);

        mWallpaperWidth = (int) (maxDimension * wallpaperTravelToScreenWidthRatio3(maxDimension, minDimension) + 0.5f);
        mWallpaperHeight = (int) (maxDimension * wallpaperTravelToScreenHeightRatio3(maxDimension, minDimension));
    }

    /**
     * Returns a constant and does not use its arguments.
     */
    private float wallpaperTravelToScreenHeightRatio3(int width, int height) {
        return 1.1f;
    }

    /**
     * The expression is evaluated left to right as float × int and then ÷ int, so the result stays
     * a float and no integer division truncates the ratio.
     */
    private float wallpaperTravelToScreenWidthRatio3(int width, int height) {
        // The wallpaper width grows linearly with the aspect ratio
        return 1.007692f + 0.3076923f * width / height;
    }

    protected void setWallpaperDimension4() {
        WindowManager wm = (WindowManager) (mContext
                .getSystemService(Context.WINDOW_SERVICE));
        // Here nothing else is read if reflection fails, so the sizes come from whatever dm holds
        // without being filled in.
        DisplayMetrics dm = new DisplayMetrics();
        try {
            Display disp = wm.getDefaultDisplay();
            Method mGetRawH = disp.getClass().getMethod("getRealMetrics", new Class[]{DisplayMetrics.class});
            mGetRawH.invoke(disp, dm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int maxDimension = Math.max(dm.widthPixels, dm.heightPixels);
        int minDimension = Math.min(dm.widthPixels, dm.heightPixels);

        // On a non-large 1920x1080 screen the else branch gives max(2160, 1920) = 2160 for the
        // width and 1920 for the height.
        if (isScreenLarge4(mContext)) {
            mWallpaperWidth = (int) (maxDimension * wallpaperTravelToScreenWidthRatio4(maxDimension, minDimension));
            mWallpaperHeight = (int) (maxDimension * wallpaperTravelToScreenHeightRatio4(maxDimension, minDimension));
        } else {
            mWallpaperWidth = Math.max(minDimension * 2, maxDimension);
            mWallpaperHeight = maxDimension;
        }
    }

    /**
     * Masks screenLayout down to its size bits and matches only LARGE.
     */
    public static boolean isLarge(Context context) {
        return ((context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    /**
     * Matches only the xlarge size value; large screens return false.
     */
    public static boolean isXLarge(Context context) {
        return ((context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                SCREENLAYOUT_SIZE_XLARGE);
    }

    /**
     * Returns true for either large or xlarge. Both setWallpaperDimension4 and
     * setWallpaperDimension4_1 use it to choose the ratio-based width.
     */
    public static boolean isScreenLarge4(Context context) {
        final int screenSize = context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE ||
                screenSize == SCREENLAYOUT_SIZE_XLARGE;
    }

    private float wallpaperTravelToScreenHeightRatio4(int width, int height) {
        return 1.1f;
    }

    /**
     * Example: for 1280x800 the aspect ratio is 1.6, so the result is 0.30769226 × 1.6 + 1.0076923
     * ≈ 1.5.
     */
    private float wallpaperTravelToScreenWidthRatio4(int width, int height) {
        float aspectRatio = width / (float) height;
        // The wallpaper width grows linearly with the aspect ratio
        return 0.30769226f * aspectRatio + 1.0076923f;
    }

    protected void setWallpaperDimension4_1() {
        WindowManager wm = (WindowManager) (mContext
                .getSystemService(Context.WINDOW_SERVICE));
        DisplayMetrics dm = new DisplayMetrics();
        try {
            Display disp = wm.getDefaultDisplay();
            Method mGetRawH = disp.getClass().getMethod("getRealMetrics", new Class[]{DisplayMetrics.class});
            mGetRawH.invoke(disp, dm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int maxDimension = Math.max(dm.widthPixels, dm.heightPixels);
        int minDimension = Math.min(dm.widthPixels, dm.heightPixels);

        // Unlike setWallpaperDimension4, the large-screen height here is the long side with no 1.1
        // factor. For example, 2560x1600 gives 3840x2560.
        if (isScreenLarge4(mContext)) {
            mWallpaperWidth = (int) (maxDimension * wallpaperTravelToScreenWidthRatio4(maxDimension, minDimension));
            mWallpaperHeight = maxDimension;
        } else {
            // For 1080x1920 the width is max(2160, 1920) = 2160 and the height is 1920.
            mWallpaperWidth = Math.max((int) (minDimension * WALLPAPER_SCREENS_SPAN), maxDimension);
            mWallpaperHeight = maxDimension;
        }
    }
}
