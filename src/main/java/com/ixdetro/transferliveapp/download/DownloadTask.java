package com.ixdetro.transferliveapp.download;

import android.os.AsyncTask;

/**
 * Download of the live-wallpaper app. sInstance is the running one, so that the notification's
 * cancel action can stop it.
 */
public abstract class DownloadTask extends AsyncTask<String, Integer, String> {

    public static DownloadTask sInstance = null;
}
