/*
 * Holds the process-wide context, assigned in onCreate, which the static helpers for the storage
 * directory, database and dialog config rely on. These helpers dereference it, so they only work
 * after onCreate has run. attachBaseContext installs MultiDex before onCreate. onCreate then sets
 * up MMKV, which DialogConfig.getNextLink needs, along with the downloader and analytics
 * pre-initialisation. The session string and flags are plain mutable per-process state.
 */
package com.ixdetro.picasso;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import androidx.multidex.MultiDex;

import com.ixdetro.database.AppDatabase;
import com.ixdetro.util.CtxUtil;
import com.liulishuo.filedownloader.FileDownloader;
import com.tencent.mmkv.MMKV;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;

public class IxdetroApplication extends Application {
    private static final String tag = "IxdetroApplication";

    public static String baseDir;

    public String mSession = "";

    private static Context mContext;

    public boolean isSyncFavWp = false;

    public static Context getContext() {
        return mContext;
    }

    /**
     * Caches the path on first call. It prefers the app-specific external directory when storage
     * is mounted and falls back to the internal files directory when storage is unmounted or that
     * directory is null.
     */
    public static String getFile() {
        if (baseDir == null) {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File file = mContext.getExternalFilesDir(null);
                if (file == null) {
                    baseDir = mContext.getFilesDir().getAbsolutePath();
                    return baseDir;
                } else {
                    baseDir = file.getAbsolutePath();
                    return baseDir;
                }
            } else {
                baseDir =  mContext.getFilesDir().getAbsolutePath();
                return baseDir;
            }
        }
        return baseDir;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be assigned before any static helper is called, since getFile, getDatabase and
        // getDialogConfig all use it.
        mContext = this;
        MMKV.initialize(this);

        //Download
        FileDownloader.init(getApplicationContext());

        //Umeng预初始化SDK
        UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", CtxUtil.getUmengChannel(this));
    }


    public String getSession() {
        return mSession;
    }

    public void setSession(String session) {
        mSession = session;
    }

    /**
     * get Installed Application instance
     *
     * @return Application instance
     */
    public static IxdetroApplication getInstance(Context context) {
        // Throws ClassCastException if the application context is not an IxdetroApplication.
        return (IxdetroApplication) context.getApplicationContext();
    }

    public String splashDownApkId = "";



    public static AppDatabase getDatabase() {
        return AppDatabase.getInstance(mContext);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    private static DialogConfig dialogConfig;

    /**
     * Built on first call and reused afterwards, so the config values and last-shown time are read
     * only once per process. Later remote-config changes are not seen until the process restarts.
     */
    public static DialogConfig getDialogConfig(Context context) {
        if (dialogConfig == null) {
            dialogConfig = new DialogConfig(context);
        }
        return dialogConfig;
    }
}
