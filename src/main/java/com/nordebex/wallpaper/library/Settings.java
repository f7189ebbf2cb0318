/*
 * Static getters and setters for app settings kept in the private SharedPreferences file named by
 * CONFIG. Many settings are also mirrored in a LoveConfig store ("wallpaper.config" or
 * "settings.config"). For those, setters write to both stores. Getters read SharedPreferences
 * first; if the key is missing there, they take the LoveConfig value and write it back through the
 * setter, so later reads find it in SharedPreferences. The full-screen, memory, toast,
 * orientation, unlock-change, feedback-URL and tip settings live only in SharedPreferences. Every
 * write uses apply(), which changes the in-memory copy at once and saves to disk in the
 * background.
 */
package com.nordebex.wallpaper.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.nordebex.wallpaper.wallpaper.LockWallpaperLove;

/**
 * Description：用于保存APP的设置项
 *
 */
public class Settings {
    /**
     * Name of the SharedPreferences file shared by every method below.
     */
    public static final String CONFIG = "Configuration";//配置的KEY

    /**
     * mode 壁纸显示方式<br/>
     * 0 自动<br/>
     * 1 滚动<br/>
     * 2 固定<br/>
     * 3 横屏
     */
    public static final String CONFIG_MODE = "mode";//壁纸显示方式KEY

    /**
     * 锁屏界面下的全屏模式
     */
    public static final String CONFIG_MODE_HACK = "mode_hack";


    /**
     * 壁纸关闭其他功能应用锁屏KEY
     */
    public static final String CONFIG_VIP_CLOSE_FUNC_APP = "vip.close_func.app";//壁纸关闭其他功能应用锁屏KEY

    /**
     * 壁纸关闭其他功能锁屏铃声KEY
     */
    public static final String CONFIG_VIP_CLOSE_FUNC_RING = "vip.close_func.ring";//壁纸关闭其他功能锁屏铃声KEY

    /**
     * 壁纸关闭其他功能KEY
     */
    public static final String CONFIG_VIP_CLOSE_FUNC = "vip.close_func";
    /**
     * 壁纸下载KEY
     */
    public static final String CONFIG_VIP_DOWNLOAD = "vip.download";
    /**
     * 壁纸原图KEY
     */
    public static final String CONFIG_VIP_ORIGINAL = "vip.original";

    /**
     * 普通壁纸原图KEY
     */
    public static final String CONFIG_ORIGINAL = "original";

    /**
     * 用户自适应KEY
     */
    public static final String CONFIG_USER_ADAPTER = "user.adapter";

    /**
     * 锁屏HACK开机自动启动KEY
     */
    public static final String CONFIG_BOOT_HACK = "boot.hack";

    /**
     * 壁纸显示方式-自动
     */
    public static final int WALLPAPER_MODE_AUTO = 0;

    /**
     * 壁纸显示方式-滚动
     */
    public static final int WALLPAPER_MODE_SCROLL = 1;

    /**
     * 壁纸显示方式-固定
     */
    public static final int WALLPAPER_MODE_PORTRAIT = 2;

    /**
     * 壁纸显示方式-横屏
     */
    public static final int WALLPAPER_MODE_LANDSCAPE = 3;


    /**
     * Each call builds a new LoveConfig instance for "helper.config".
     */
    public static LoveConfig configHelper(Context context) {
        return new LoveConfig(context, "helper.config", false);
    }

    public static void setFullToConfig(Context context, boolean isFull) {
        SharedPreferences config = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor configEditor = config.edit();
        configEditor.putBoolean("FullScreen", isFull);
        configEditor.apply();
    }

    /**
     * Setting the interval also resets the counter to 0, so counting starts over.
     */
    public static void setUnLockChangeToConfig(Context context, int minute) {
        SharedPreferences config = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor configEditor = config.edit();
        configEditor.putInt("ChangeWallpaperWithUnLock", minute);
        configEditor.putInt("ChangeWallpaperWithUnLockCount", 0);
        configEditor.apply();
    }

    public static int getUnLockChangeFromConfig(Context context) {
        SharedPreferences config = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        return config.getInt("ChangeWallpaperWithUnLock", 0);
    }

    /**
     * Each call increases the stored counter and saves it, returning the new value. The first call
     * after setUnLockChangeToConfig returns 1.
     */
    public static int getUnLockChangeCountFromConfig(Context context) {
        SharedPreferences config = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        int count = config.getInt("ChangeWallpaperWithUnLockCount", 0);
        Editor configEditor = config.edit();
        configEditor.putInt("ChangeWallpaperWithUnLockCount", ++count).apply();
        return count;
    }


    public static boolean getFullFromConfig(Context context) {
        SharedPreferences config = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // Defaults to false when the key has never been written.
        return config.getBoolean("FullScreen", false);
    }

    public static void setMemoryToConfig(Context context, boolean isFull) {
        SharedPreferences config = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor configEditor = config.edit();
        configEditor.putBoolean("Memory.State", isFull);
        configEditor.apply();
    }

    public static boolean getMemoryFromConfig(Context context) {
        SharedPreferences config = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // Defaults to false when the key has never been written.
        return config.getBoolean("Memory.State", false);
    }


    public static void setToastToConfig(Context context, boolean isShow) {
        SharedPreferences config = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor configEditor = config.edit();
        configEditor.putBoolean("Toast", isShow);
        configEditor.apply();
    }

    public static boolean getToastFromConfig(Context context) {
        SharedPreferences config = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // Unlike the other flags, this one defaults to true.
        return config.getBoolean("Toast", true);
    }

    public static void setOrientationToConfig(Context context, int status) {
        SharedPreferences config = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor configEditor = config.edit();
        configEditor.putInt("ScreenOrientation", status);
        configEditor.apply();
    }

    public static int getOrientationFromConfig(Context context) {
        SharedPreferences config = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // Defaults to 0 when the key has never been written.
        return config.getInt("ScreenOrientation", 0);
    }


    /**
     * 设置用户配置
     */
    private static void set(Context context, String key, boolean value) {
        // Writes the same value to SharedPreferences and to "wallpaper.config" so the two stores
        // agree.
        SharedPreferences config = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor configEditor = config.edit();
        configEditor.putBoolean(key, value);
        configEditor.apply();

        LoveConfig loveConfig = new LoveConfig(context, "wallpaper.config");
        loveConfig.set(key, value);
        loveConfig.save();
    }

    /**
     * 获取用户配置信息
     */
    private static boolean get(Context context, String key, boolean defaultValue) {
        // If SharedPreferences has the key, its value is returned. Otherwise the
        // "wallpaper.config" value is read with false as its fallback and written back through
        // set, so the next call reads it from SharedPreferences. Both lookups pass false rather
        // than defaultValue.
        SharedPreferences config = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        if (config.contains(key)) {
            return config.getBoolean(key, false);
        } else {
            LoveConfig loveConfig = new LoveConfig(context, "wallpaper.config");
            boolean value = loveConfig.get(key, boolean.class, false);
            set(context, key, value);

            return value;
        }
    }

    /**
     * 检查配置是否存在
     */
    private static boolean check(Context context, String key) {
        // Reports whether either store holds the key. Unlike get, it writes nothing.
        SharedPreferences config = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        if (config.contains(key)) {
            return true;
        } else {
            LoveConfig loveConfig = new LoveConfig(context, "wallpaper.config");
            return loveConfig.contains(key);
        }
    }

    /**
     * VIP是否可下载壁纸
     */
    public static void setWallpaperVipDownload(Context context, boolean mode) {
        set(context, CONFIG_VIP_DOWNLOAD, mode);
    }

    /**
     * A key missing from both stores reads as false and is then saved into both.
     */
    public static boolean getWallpaperVipDownload(Context context) {
        return get(context, CONFIG_VIP_DOWNLOAD, false);
    }

    /**
     * VIP是否关闭其它功能应用
     */
    public static void setWallpaperVipCloseFuncApp(Context context, boolean mode) {
        set(context, CONFIG_VIP_CLOSE_FUNC_APP, mode);
    }

    public static boolean getWallpaperVipCloseFuncApp(Context context) {
        boolean op;
        // If neither store has the app-specific key, the shared CONFIG_VIP_CLOSE_FUNC value
        // (default false) is used and saved under the app-specific key. Later calls then take the
        // first branch.
        if (check(context, CONFIG_VIP_CLOSE_FUNC_APP)) {
            op = get(context, CONFIG_VIP_CLOSE_FUNC_APP, false);
        } else {
            op = get(context, CONFIG_VIP_CLOSE_FUNC, false);
            set(context, CONFIG_VIP_CLOSE_FUNC_APP, op);
        }

        return op;
    }

    /**
     * VIP是否关闭其它功能響鈴
     */
    public static void setWallpaperVipCloseFuncRing(Context context, boolean mode) {
        set(context, CONFIG_VIP_CLOSE_FUNC_RING, mode);
    }

    public static boolean getWallpaperVipCloseFuncRing(Context context) {
        boolean op;
        // Follows the same fallback as getWallpaperVipCloseFuncApp: the shared close-func value
        // seeds the ring-specific key on first read.
        if (check(context, CONFIG_VIP_CLOSE_FUNC_RING)) {
            op = get(context, CONFIG_VIP_CLOSE_FUNC_RING, false);
        } else {
            op = get(context, CONFIG_VIP_CLOSE_FUNC, false);
            set(context, CONFIG_VIP_CLOSE_FUNC_RING, op);
        }

        return op;
    }


    /**
     * 开机HACK
     */
    public static void setBootHack(Context context, boolean mode) {
        // Mirrors to "settings.config" rather than "wallpaper.config".
        SharedPreferences config = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor configEditor = config.edit();
        configEditor.putBoolean(CONFIG_BOOT_HACK, mode);
        configEditor.apply();

        LoveConfig loveConfig = new LoveConfig(context, "settings.config");
        loveConfig.set(CONFIG_BOOT_HACK, mode);
        loveConfig.save();

    }

    public static boolean getBootHack(Context context) {
        SharedPreferences config = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        if (config.contains(CONFIG_BOOT_HACK)) {
            return config.getBoolean(CONFIG_BOOT_HACK, false);
        } else {
            LoveConfig loveConfig = new LoveConfig(context, "settings.config");
            boolean mode = loveConfig.get(CONFIG_BOOT_HACK, boolean.class, false);
            // The value taken from "settings.config" is written to both stores, so the fallback
            // runs only once.
            setBootHack(context, mode);

            return mode;
        }
    }


    /**
     * 壁纸是否原图
     */
    public static void setWallpaperOriginal(Context context, int mode) {
        // Any exception from either store is caught and dropped, so a failed save gives no sign to
        // the caller.
        try {
            SharedPreferences config = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
            Editor configEditor = config.edit();
            configEditor.putInt(CONFIG_ORIGINAL, mode);
            configEditor.apply();

            LoveConfig loveConfig = new LoveConfig(context, "wallpaper.config");
            loveConfig.set(CONFIG_ORIGINAL, mode);
            loveConfig.save();
        } catch (Exception ignored) {
        }
    }

    public static int getWallpaperOriginal(Context context) {
        return getWallpaperOriginal(context, false);
    }

    /**
     * newuser matters only when SharedPreferences lacks the key. It sets the LoveConfig fallback
     * to 0 for a new user and 1 otherwise, and the result is saved, so later calls ignore newuser.
     */
    public static int getWallpaperOriginal(Context context, boolean newuser) {
        SharedPreferences config = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        if (config.contains(CONFIG_ORIGINAL)) {
            return config.getInt(CONFIG_ORIGINAL, 0);
        } else {
            LoveConfig loveConfig = new LoveConfig(context, "wallpaper.config");
            int original = loveConfig.get(CONFIG_ORIGINAL, int.class, newuser ? 0 : 1);
            setWallpaperOriginal(context, original);

            return original;
        }
    }


    /**
     * 设置壁纸显示方式
     */
    public static void setWallpaperMode(Context context, int mode) {
        SharedPreferences config = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor configEditor = config.edit();
        configEditor.putInt(CONFIG_MODE, mode);
        configEditor.apply();

        LoveConfig loveConfig = new LoveConfig(context, "wallpaper.config");
        loveConfig.set(CONFIG_MODE, mode);
        loveConfig.save();
    }

    public static int getWallpaperModeWithoutDefault(Context context) {
        // -1 means the mode was found in neither store.
        int mode = -1;

        SharedPreferences config = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        if (config.contains(CONFIG_MODE)) {
            mode = config.getInt(CONFIG_MODE, mode);
        }

        if (mode == -1) {
            LoveConfig loveConfig = new LoveConfig(context, "wallpaper.config");
            if (loveConfig.contains(CONFIG_MODE)) {

                mode = loveConfig.get(CONFIG_MODE, int.class, mode);

            }
        }

        // Any non-negative mode is saved again to both stores on every call, even when it was just
        // read from SharedPreferences.
        if (mode >= 0) {
            setWallpaperMode(context, mode);
        }

        return mode;
    }

    public static int getWallpaperMode(Context context) {
        // Turns the -1 "not set" value into WALLPAPER_MODE_AUTO (0) and passes any stored mode
        // through unchanged.
        return Math.max(getWallpaperModeWithoutDefault(context), WALLPAPER_MODE_AUTO);
    }


    /**
     * 锁屏界面模式
     */
    public static void setWallpaperModeHack(Context context, boolean hack) {
        SharedPreferences config = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        Editor configEditor = config.edit();
        configEditor.putBoolean(CONFIG_MODE_HACK, hack);
        configEditor.apply();

        LoveConfig loveConfig = new LoveConfig(context, "wallpaper.config");
        loveConfig.set(CONFIG_MODE_HACK, hack);
        loveConfig.save();
    }

    public static boolean getWallpaperModeHack(Context context) {
        // Returns false whenever LockWallpaperLove.isLoveServiceEnable or Common.isSmartisanOS
        // returns true. The stored flag, including the LoveConfig fallback, is read only when both
        // return false.
        if (!LockWallpaperLove.isLoveServiceEnable(context) && !Common.isSmartisanOS()) {
            SharedPreferences config = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
            if (config.contains(CONFIG_MODE_HACK)) {
                return config.getBoolean(CONFIG_MODE_HACK, false);
            } else {
                LoveConfig loveConfig = new LoveConfig(context, "wallpaper.config");
                boolean hack = loveConfig.get(CONFIG_MODE_HACK, boolean.class, false);
                setWallpaperModeHack(context, hack);

                return hack;
            }
        }

        return false;
    }


    /**
     * 获取反馈URL
     */
    public static String getExceptionUrl(Context context) {

        SharedPreferences config = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // Returns the stored URL, or the built-in default if none has been stored.
        return config.getString("exception.url", "http://clientapi.wallpaper.example/feedback.php?a=error&client_id=1001");
    }

    /**
     * 设置反馈URL
     */
    public static void setExceptionUrl(Context context, String url) {
        // An empty URL, as judged by Common.stringIsEmpty, is ignored and the stored URL is kept.
        if (Common.stringIsEmpty(url)) {
            return;
        }

        SharedPreferences config = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        config.edit().putString("exception.url", url).apply();

    }

    public static boolean getLiveLockDisableTip(Context context) {
        SharedPreferences config = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // Defaults to true. The setter below stores its enable argument unchanged under the same
        // key.
        return config.getBoolean("live.lock.tip.disable", true);
    }

    public static void setLiveLockDisableTip(Context context, boolean enable) {

        SharedPreferences config = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        config.edit().putBoolean("live.lock.tip.disable", enable).apply();
    }
}
