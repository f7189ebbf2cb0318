/*
 * Downloads arbitrary URLs from start intents into the public Downloads folder, one background
 * Task per URL, held in Queue under its URL. Each Task posts an ongoing notification whose id is
 * the URL's hash. Progress flows from the HTTP callback into Task.percent, read through
 * DownloadBinder by DownloadActivity, and into notification updates. On success the cached
 * response is copied to a file, the notification becomes a tap-to-open entry and the file may open
 * at once. Finished or cancelled tasks leave Queue, and the service stops itself when Queue is
 * empty as a task ends.
 */
package com.nordebex.wallpaper.download;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.activity.RingActivity;
import com.nordebex.wallpaper.library.AsyncTaskForBackground;
import com.nordebex.wallpaper.library.CacheEx;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Http;
import com.nordebex.wallpaper.library.HttpEx;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class DownloadService extends Service {

	/**
	 * Keyed by URL so the same URL is not downloaded twice while a task for it is still listed.
	 */
	private HashMap<String, Task> Queue;

	@Override
	public IBinder onBind(Intent intent) {
		return new DownloadBinder();
	}

	public class DownloadBinder extends Binder {

		public int getProgress(String url) {
			Task t = Queue.get(url);
			// -1 tells DownloadActivity that no task exists for this URL.
			return t != null ? t.percent : -1;
		}

		public void cancel(String url) {
			Task t = Queue.get(url);
			if (t != null)
				t.cancelDownload();
		}

	}

	@Override
	public void onCreate() {
		Queue = new HashMap<>();
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			String url = intent.getStringExtra("url");
			String name = intent.getStringExtra("name");
			String target = intent.getStringExtra("target");
			// Opening the finished file is the default unless the sender passes false.
			boolean open = intent.getBooleanExtra("open", true);

			// A URL already in Queue is ignored; any exception from the intent is swallowed by the
			// catch below.
			if (url != null && !Queue.containsKey(url)) {
				Task t = new Task(url, name, target, open);
				t.setRing(intent.getBooleanExtra("ring", false));
				Queue.put(url, t);
				t.execute();
				Common.showMessage(this, R.string.downloading);
			}

		} catch (Exception e) {}
		return super.onStartCommand(intent, flags, startId);
	}

	@SuppressLint("NewApi")
	public class Task extends AsyncTaskForBackground<Void, Integer, File> {

		private String mUrl;
		private String mName;
		private String mTarget;
		private boolean mOpen;
		private boolean mRing = false;
		private int mId;

		private NotificationManager mNotificationManager;
		private Notification notification;
		private RemoteViews mRemoteViews;

		/**
		 * Written by the progress callback on the background thread and read by DownloadBinder.
		 */
		public int percent;

		public void setRing(boolean ring) {
			mRing = ring;
		}

		public Task(String url, String name, String target, boolean open) {
			mUrl = url;
			mName = name;
			mTarget = target;
			mOpen = open;
			// The hash serves as both notification id and PendingIntent request code, so each URL
			// always maps to the same notification and PendingIntent.
			mId = mUrl.hashCode();

			notification = new Notification();
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mRemoteViews = new RemoteViews(getPackageName(), R.layout.download);

			if (mName != null)
				mRemoteViews.setTextViewText(R.id.title, name);

			mRemoteViews.setViewVisibility(R.id.progressBar, View.VISIBLE);

			// 点击的事件处理
			Intent intent = new Intent(DownloadService.this, DownloadActivity.class);
			intent.putExtra("url", mUrl);
			// Tapping the ongoing notification opens DownloadActivity for this URL.
			PendingIntent pendingIntent = PendingIntent.getActivity(DownloadService.this, mId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			notification.icon = R.drawable.logo_download;
			// Ongoing while downloading, so it cannot be swiped away; onPostExecute clears the
			// flag on success.
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			notification.contentView = mRemoteViews;
			notification.contentIntent = pendingIntent;
			mNotificationManager.notify(mId, notification);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected File doInBackground(Void... params) {

			CacheEx.clearCache(mUrl);

			Http.HttpResult result = HttpEx.request(mUrl, new Http.OnDownloadProgress() {
				private long time = System.currentTimeMillis();
				private long size = 0;

				@Override
				public void onStart(long size,String url) {
					if (mName == null)
						mName = Common.getNameFromUrl(url, null);

					this.size = size;
					publishProgress(0);
				}

				@Override
				public void onOver() {
				}

				@Override
				public boolean onLoading(long loaded) {
					// Progress is published at most once a second. Example: size 2,000,000 and
					// 500,000 loaded gives 25; an unknown size of 0 gives 0.
					if (System.currentTimeMillis() - time >= 1000) {
						time = System.currentTimeMillis();
						percent = size > 0 ? (int) (loaded * 100 / size) : 0;
						publishProgress(percent);
					}

					// Returns the task's cancelled flag to the HTTP callback on each chunk.
					return isCancelled();
				}
			});

			if (result.succeeded()) {

				publishProgress(100);

				// An explicit target name wins; otherwise the name comes from the final location,
				// falling back to mName.
				String name = mTarget;

				if (Common.stringIsEmpty(name))
					name = Common.getNameFromUrl(result.location, mName);

				File file = null;
				File dir = null;

				// From API 8 the public Downloads directory is used; older versions use a
				// "download" folder on external storage.
				if (Build.VERSION.SDK_INT >= 8) {
					dir = Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
					if (!dir.exists())
						dir.mkdirs();
					file = new File(dir, name);
				}

				if (file == null) {
					dir = new File(Environment.getExternalStorageDirectory(), "download");
					if (!dir.exists())
						dir.mkdirs();

					file = new File(dir, name);
				}

				// Canonical paths reject names that resolve outside dir, such as "../x.jpg";
				// returning null leads to the failure message.
				if (!isInsideDirectory(dir, file))
					return null;

				if (Common.copy(result.cache, file, true))
					return file;
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (mRemoteViews != null) {
				try {
					mRemoteViews.setTextViewText(R.id.title, mName);
					// The title is refreshed on every update because mName may only be known once
					// onStart has run.
					mRemoteViews.setTextViewText(R.id.tip,String.format("%d%%", values[0]));
					mRemoteViews.setProgressBar(R.id.progressBar, 100,values[0], false);
					mNotificationManager.notify(mId, notification);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {

			if (Queue.size() == 0)
				stopSelf();

			super.onCancelled();
		}

		/**
		 * Leaving Queue first makes the binder report -1 at once, so DownloadActivity closes and
		 * the same URL can be requested again.
		 */
		public void cancelDownload() {
			Queue.remove(mUrl);
			mNotificationManager.cancel(mId);
			cancel(true);
		}

		@Override
		protected void onPostExecute(File result) {
			try {
				// Removed before any branch so the stop check below counts only other tasks.
				Queue.remove(mUrl);

				if (!isCancelled()) {
					if (result != null) {
						notification.contentIntent = null;
						// Clearing the ongoing flag lets the finished notification be dismissed;
						// the content intent is replaced below.
						notification.flags = 0;
						mRemoteViews.setTextViewText(R.id.tip, "下载完成");
						mRemoteViews.setViewVisibility(R.id.progressBar, View.GONE);

						String mime = Common.getMimeFromUrl(result.getPath());

						Intent i;

						// A ring download opens RingActivity with the file path; anything else
						// gets a view intent typed by its MIME type.
						if (mRing) {
							i = new Intent(DownloadService.this, RingActivity.class)
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
									.putExtra("path", result.getPath());
						} else {
							i = new Intent(Intent.ACTION_VIEW)
									.setDataAndType(Uri.fromFile(result), mime)
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}

						notification.contentIntent = PendingIntent.getActivity(
								DownloadService.this, mId, i,
								PendingIntent.FLAG_UPDATE_CURRENT);

						// For an .apk file, the notification shows the package's label and icon
						// instead of the file name.
						setApkInfo(result.getPath(), mRemoteViews);

						mNotificationManager.notify(mId, notification);

						if (mOpen) {
							try {
								if(mRing)
									startActivity(i);
								else
									startActivity(Intent.createChooser(i, "打开").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
							}
							catch (Exception e) {}
						}

						Common.showMessage(DownloadService.this, "已存到：" + result.getPath());
					} 
					else {
						Common.showMessage(DownloadService.this, "下载失败");
						mNotificationManager.cancel(mId);
					}
				} 
				else{
					mNotificationManager.cancel(mId);
				}
				if (Queue.size() == 0)
					stopSelf();

			} 
			catch (Exception e) {}
			super.onPostExecute(result);
		}

	}

	/**
	 * The trailing separator stops a sibling with the same prefix from matching: dir "/x/Download"
	 * must not accept "/x/Download2/a.jpg".
	 */
	private static boolean isInsideDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Pointing sourceDir and publicSourceDir at the archive lets loadLabel and loadIcon read its
	 * resources; every error is swallowed, keeping the existing title and image.
	 */
	public void setApkInfo(String apkPath, RemoteViews view) {

		try {

			if (apkPath.toLowerCase().endsWith(".apk")) {

				PackageManager pm = this.getPackageManager();
				PackageInfo info = pm.getPackageArchiveInfo(apkPath,PackageManager.GET_ACTIVITIES);

				if (info != null) {

					ApplicationInfo appInfo = info.applicationInfo;
					appInfo.sourceDir = apkPath;
					appInfo.publicSourceDir = apkPath;

					try {
						String appName = appInfo.loadLabel(pm).toString();
						if (Common.stringHasContent(appName))
							view.setTextViewText(R.id.title, appName);

					} catch (Exception | Error e) {}

					try {
						Drawable icon = appInfo.loadIcon(pm);
						if (icon != null && icon instanceof BitmapDrawable)
							view.setImageViewBitmap(R.id.image,((BitmapDrawable) icon).getBitmap());

					} catch (Exception | Error e) {}
				}
			}

		} catch (Exception | Error e) {}

	}

}
