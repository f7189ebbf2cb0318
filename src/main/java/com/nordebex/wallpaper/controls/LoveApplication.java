/*
 * Application-wide registry of the list screens to finish in bulk, the BitmapHelpers of open
 * bitmap screens, the host activity used for tab switching, and the loaded ApiRoot. At startup it
 * installs a default uncaught exception handler. setApi gives that handler its post URL and sends
 * reports on a background thread. Bitmap memory can be cleared across all helpers and later
 * restored, with a waiting dialog and a listener notified through onComplate.
 */
package com.nordebex.wallpaper.controls;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;

import com.nordebex.wallpaper.LoveWallpaperActivity;
import com.nordebex.wallpaper.library.BitmapHelper;
import com.nordebex.wallpaper.library.DefaultExceptionHandler;
import com.nordebex.wallpaper.library.MessageDialog;
import com.nordebex.wallpaper.model.ApiRoot;

import java.util.ArrayList;

public class LoveApplication extends Application implements BitmapHelper.OnRestoreBitmapListener {

	private ArrayList<BitmapHelper> helper = new ArrayList<BitmapHelper>();
	private ArrayList<Activity> activities = new ArrayList<Activity>();
	private LoveWallpaperActivity hostActivity = null;
	private MessageDialog waiting = null;
	private ApiRoot api = null;	
	private DefaultExceptionHandler exceptionHandler;
	
	@Override
	public void onCreate() {
		exceptionHandler = new DefaultExceptionHandler(this);
		// The handler is installed before the framework's own onCreate runs.
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
		super.onCreate();
	}

	public static LoveApplication from(Activity context) {
		return (LoveApplication) context.getApplication();
	}

	public void addActivity(Activity act) {
		this.activities.add(act);
	}

	public void removeActivity(Activity act) {
		this.activities.remove(act);
	}

	public void changeTab(String id) {
		if (this.hostActivity != null) {
			this.hostActivity.changeTabByRadio(id);
		}
	}

	/**
	 * Finishes screens newest first, then empties the list, so removeActivity calls made later
	 * from onDestroy find nothing to remove.
	 */
	public void finashActivities() {
		int count = this.activities.size();
		if (count > 0) {
			for (int i = count - 1; i >= 0; i--) {
				this.activities.get(i).finish();
			}
		}
		activities.clear();
	}

	public ApiRoot getApi() {
		return api;
	}

	public void setApi(ApiRoot api) {
		this.api = api;
		// Requires api.moreinfo.api to be non-null; the post itself runs in doInBackground, off
		// the main thread.
		exceptionHandler.setPostUrl(api.moreinfo.api.exception);
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				exceptionHandler.postError(false);
				return null;
			}
		}.execute();
	}

	public LoveWallpaperActivity getHostActivity() {
		return hostActivity;
	}

	public void setHostActivity(LoveWallpaperActivity hostActivity) {
		this.hostActivity = hostActivity;
	}

	/**
	 * Duplicates are ignored; adding a helper cancels the task of the previous newest one, so only
	 * the top screen keeps loading.
	 */
	public void addBitmapHelper(BitmapHelper bh) {
		if (!helper.contains(bh)) {
			if (helper.size() > 0) {
				helper.get(helper.size()-1).cancelTask();
			}
			helper.add(bh);
		}
	}

	public void removeBitmapHelper(BitmapHelper bh) {
		helper.remove(bh);
	}

	public void clearBitmap() {
		int count = this.helper.size();
		for (int i = 0; i < count; i++) {
			BitmapHelper h = this.helper.get(i);
			h.clearBitmaps();
		}
		// Requests a collection once every helper has released its bitmaps.
		System.gc();
	}

	private BitmapHelper.OnRestoreBitmapListener restoreListener = null;
	public void setRestoreListener(BitmapHelper.OnRestoreBitmapListener restoreListener) {
		this.restoreListener = restoreListener;
	}

	/**
	 * Replaces the listener, then restores helpers newest first; each one reports back through
	 * this object's onComplate.
	 */
	public void restoreBitmap2(BitmapHelper.OnRestoreBitmapListener restoreListener ) {
		this.restoreListener = restoreListener;
		final int count = this.helper.size();
		for (int i = count - 1; i >= 0; i--) {
			BitmapHelper h = this.helper.get(i);
			h.restoreBitmap(this);
		}
	}

	public void restoreBitmap(MessageDialog waiting) {
		// A failure to show the dialog is ignored, so the restore still goes ahead.
		try {
			if (waiting != null) {
				this.waiting = waiting;
				this.waiting.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		final int count = helper.size();
		for (int i = count - 1; i >= 0; i--) {
			BitmapHelper h = helper.get(i);
			h.restoreBitmap(this);
		}
	}

	@Override
	public void onComplate() {
		if (this.restoreListener != null) {
			this.restoreListener.onComplate();
		}
		try {
			if (this.waiting != null) {
				this.waiting.cancel();				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
