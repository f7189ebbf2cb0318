/*
 * Holds app-wide state for the rest of the program: a static instance reachable through current(),
 * API models loaded from cache at startup, orientation and ad counters, and a dictionary whose
 * values can each be read back only once. Screens pair retain() and release() on a reference
 * count. When the count reaches zero, destroyAll() ends the process once the four background task
 * classes report no active tasks. Until then it re-checks every 3 seconds on the main looper.
 */
package com.nordebex.wallpaper;

import android.app.Application;
import android.os.Handler;
import android.util.Log;

import com.cmcm.adsdk.CMAdManager;
import com.nordebex.wallpaper.library.AsyncTaskForBackground;
import com.nordebex.wallpaper.library.AsyncTaskForHttpImage;
import com.nordebex.wallpaper.library.AsyncTaskForHttpUrl;
import com.nordebex.wallpaper.library.AsyncTaskForLocalImage;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.DefaultExceptionHandler;
import com.nordebex.wallpaper.model.Api2Index;
import com.nordebex.wallpaper.model.Api2Init;
import com.nordebex.wallpaper.oauth.OAuth;

import java.util.HashMap;

public class LoveApplication extends Application {

	private static LoveApplication _application = null;
	/**
	 * Returns null until onCreate has run.
	 */
	public static LoveApplication current() {
		return _application;
	}

	public boolean isOOM = false;
	public int orientation;

	public Api2Init api2Init = null;
	public Api2Index api2Index = null;
	public String api2homejson = null;
	public String newVersion;

	public int adPreviewCount = 0, adPreviewPower = 1;
	public OAuth oAuth;
	private HashMap<String, Object> dictionary = new HashMap<String, Object>();
	private DefaultExceptionHandler exceptionHandler;

	@Override
	public void onCreate() {
		newVersion = Common.getAppVersion(this);
		// Set before the objects below are created, so any of them that calls current() during
		// setup gets this instance.
		_application = this;

		exceptionHandler = new DefaultExceptionHandler(this);
		// The crash handler is installed only in non-debug builds; debug builds keep the
		// platform's default crash behaviour.
		if(!Common.IsDebugVersion(this)) Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);

		oAuth = new OAuth(this);
		// Either cached model may be null when nothing is cached; postException checks api2Index
		// for this.
		api2Init = Common.getApiFromCache(this, Api2Init.class);
		api2Index = Common.getApiFromCache(this, Api2Index.class);
		CMAdManager.applicationInit(this, "YOUR_CM_AD_APP_ID", "");
		super.onCreate();
	}

	public void postException() {
		if(api2Index == null) return;
		// The error report is sent to the exception URL held in the cached index.
		exceptionHandler.setPostUrl(api2Index.more.exception);
		exceptionHandler.postError(false);
	}

	public void putDictionary(String name, Object object) {
		dictionary.put(name, object);
	}

	/**
	 * Removes the entry as it is read, so a second pull of the same name returns null, as does a
	 * missing name or a stored null.
	 */
	public Object pullDictionary(String name) {
		Object o = null;
		if (dictionary.containsKey(name)) {
			o = dictionary.get(name);
			dictionary.remove(name);
		}
		return o;
	}

	public void clearDictionary() {
		dictionary.clear();
	}

	private int referer = 0;

	/**
	 * Returns the count as it was before the increment.
	 */
	public int retain() {
		return referer++;
	}

	public int release() {
		// Returns the count before the decrement and then checks for exit. For example, with the
		// count at 1 it returns 1, the count becomes 0, and destroyAll may end the process.
		int r = referer--;
		destroyAll();
		return r;
	}

	// Exits the process once nothing holds a reference and no background task is running
	private void destroyAll() {
		if (referer == 0) {
			int count = AsyncTaskForHttpImage.getActiveCount() + AsyncTaskForLocalImage.getActiveCount() + AsyncTaskForHttpUrl.getActiveCount() + AsyncTaskForBackground.getActiveCount();
			Log.i("Core App Exit", String.valueOf(count));
			if(count == 0) {
				System.exit(0);
			} else {
				// The handler is created lazily on the main looper. Removing any pending retry
				// before posting keeps at most one retry queued. Each retry checks the count
				// again, so a retain() made in the meantime stops the exit.
				if (destroyHandler == null) destroyHandler = new Handler(LoveApplication.current().getMainLooper());
				destroyHandler.removeCallbacks(destroyRunnable);
				destroyHandler.postDelayed(destroyRunnable, 3000);
			}
		}
	}

	private Handler destroyHandler = null;

	private Runnable destroyRunnable = new Runnable() {
		@Override
		public void run() {
			destroyAll();
		}
	};

}
