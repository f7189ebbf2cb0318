package com.nordebex.wallpaper.cropimage;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

/**
 * Helpers for the crop screens.
 */
public class Util {

	/**
	 * Runs job on a new thread behind a non-cancelable progress dialog. The dialog is dismissed
	 * through handler when the job ends, hidden while the activity is stopped and dropped when it
	 * is destroyed.
	 */
	public static void startBackgroundJob(MonitoredActivity activity, String title, String message, Runnable job, Handler handler) {
		ProgressDialog dialog = ProgressDialog.show(activity, title, message, true, false);
		new Thread(new BackgroundJob(activity, job, dialog, handler)).start();
	}

	/**
	 * An ACTION_ATTACH_DATA intent ("set as") for the image at uri.
	 */
	public static Intent createSetAsIntent(Uri uri, String mimeType) {
		Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
		intent.setDataAndType(uri, mimeType);
		intent.putExtra("mimeType", mimeType);
		return intent;
	}

	private static class BackgroundJob implements Runnable, MonitoredActivity.LifeCycleListener {
		private final MonitoredActivity mActivity;
		private final ProgressDialog mDialog;
		private final Runnable mJob;
		private final Handler mHandler;
		private final Runnable mCleanupRunner = new Runnable() {
			public void run() {
				mActivity.removeLifeCycleListener(BackgroundJob.this);
				mDialog.dismiss();
			}
		};

		BackgroundJob(MonitoredActivity activity, Runnable job, ProgressDialog dialog, Handler handler) {
			mActivity = activity;
			mDialog = dialog;
			mJob = job;
			mHandler = handler;
			mActivity.addLifeCycleListener(this);
		}

		public void run() {
			try {
				mJob.run();
			} finally {
				mHandler.post(mCleanupRunner);
			}
		}

		public void onActivityStarted(MonitoredActivity activity) {
			mDialog.show();
		}

		public void onActivityStopped(MonitoredActivity activity) {
			mDialog.hide();
		}

		public void onActivityDestroyed(MonitoredActivity activity) {
			// The job may still be running; only the dialog goes away.
			mCleanupRunner.run();
			mHandler.removeCallbacks(mCleanupRunner);
		}
	}
}
