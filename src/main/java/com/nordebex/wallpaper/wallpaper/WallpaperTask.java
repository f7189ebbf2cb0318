/*
 * Runs in the background to obtain a wallpaper image as a saved JPEG, reporting progress through
 * abstract hooks. doInBackground returns Exists when the saved file is already there. Otherwise it
 * downloads the uri into the cache if needed and converts it with WallpaperStatic.saveImageToFile.
 * The final lifecycle overrides record a LoadingState in `loading` before each hook runs, so
 * subclasses can read the current phase. Progress values of 0 or more are percentages, and the
 * negative values mark the start of the download and of parsing.
 */
package com.nordebex.wallpaper.wallpaper;

import android.content.Context;

import com.nordebex.wallpaper.library.AsyncTaskForBackground;
import com.nordebex.wallpaper.library.CacheEx;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Http;
import com.nordebex.wallpaper.library.HttpEx;

import java.io.File;

public abstract class WallpaperTask extends AsyncTaskForBackground<String, Integer, WallpaperTask.State> {

	public enum State {
		Exists, Succeeded, Failed
	}

	protected abstract void onLoadingProgress(int percent);

	protected abstract void onLoadingParsing();

	protected abstract void onLoadingComplete(State state);

	protected abstract void onLoadingStart();

	protected abstract void onLoadingPrepare();

	protected abstract void onLoadingCancelled();

	public enum LoadingState {
		None, Pre, Start, Loading, Parse, Complete, Canceled
	}

	protected Context mContext;
	protected WallpaperTaskInfo mInfo;
	/**
	 * These are compile-time constants, since final fields with constant initializers qualify, so
	 * they can serve as switch labels. Being negative keeps them apart from percentages.
	 */
	private final int ProgressLoading = -1, ProgressParsing = -2;

	protected WallpaperTask(Context context, WallpaperTaskInfo info) {
		mContext = context;
		mInfo = info;
	}

	@Override
	protected final State doInBackground(String... params) {
		// A non-empty key also guarantees that getTarget() below returns a file and not null.
		if (Common.stringIsEmpty(mInfo.uri)
				|| Common.stringIsEmpty(mInfo.key)) {
			return State.Failed;
		} else if (WallpaperStatic.checkSvaeImageExists(mInfo.uri,
				mInfo.key, mInfo.path)) {
			// The existing saved file becomes the result, and no download or conversion takes
			// place.
			mInfo.cache = WallpaperStatic.getSaveImageFile(mInfo.uri,
					mInfo.key, mInfo.path);
			return State.Exists;
		}
		// The download happens only when the cache has no file for the uri.
		if (!CacheEx.checkCacheFile(mInfo.uri)) {
			HttpEx.request(mInfo.uri, false, true, new Http.OnDownloadProgress() {
						private long len = 0, tick = System.currentTimeMillis();

						@Override
						public void onStart(long length, String url) {
							len = length;
							publishProgress(ProgressLoading);
						}

						@Override
						public void onOver() {
						}

						@Override
						public boolean onLoading(long position) {
							long t = System.currentTimeMillis();
							// Progress is published at most about once per second. For example,
							// position 512 of length 2048 publishes 25.
							if (t - tick > 1000) {
								tick = t;
								// An unknown length (0 or less) reports 100 and avoids dividing by
								// zero.
								if (len > 0)
									publishProgress((int) (100 * position / len));
								else
									publishProgress(100);
							}
							// The callback returns isCancelled() to the downloader on each call.
							return isCancelled();
						}
					});
		}
		// A cancelled task skips conversion and returns Failed.
		if (!isCancelled()) {
			publishProgress(ProgressParsing);
			final File file = CacheEx.requestFile(mInfo.uri);
			// The conversion target is the cache file for the saved-image path. On success it is
			// stored in mInfo.cache for the completion hook.
			final File cache = CacheEx.requestFile(mInfo.getTarget()
					.getPath());
			if (WallpaperStatic.saveImageToFile(mContext, file, cache)) {
				mInfo.cache = cache;
				return State.Succeeded;
			}
		}
		return State.Failed;
	}

	@Override
	protected final void onPreExecute() {
		loading = LoadingState.Pre;
		onLoadingPrepare();
		super.onPreExecute();
	}

	@Override
	protected final void onCancelled() {
		loading = LoadingState.Canceled;
		onLoadingCancelled();
		super.onCancelled();
	}

	protected int percent = 0;
	protected LoadingState loading = LoadingState.None;

	@Override
	protected final void onProgressUpdate(Integer... values) {
		// Only the first value is read. The -1 and -2 markers switch the phase, and any other
		// negative value updates nothing.
		int p = values[0];
		if (p >= 0) {
			percent = p;
			loading = LoadingState.Loading;
			onLoadingProgress(percent);
		} else {
			switch (p) {
			case ProgressLoading:
				loading = LoadingState.Start;
				onLoadingStart();
				break;
			case ProgressParsing:
				loading = LoadingState.Parse;
				onLoadingParsing();
				break;
			}
		}
		super.onProgressUpdate(values);
	}

	@Override
	protected final void onPostExecute(State state) {
		loading = LoadingState.Complete;
		onLoadingComplete(state);
		super.onPostExecute(state);
	}
}
