/*
 * Shows the status of one download named by the "url" extra. For an http URL it shows a progress
 * dialog, binds to DownloadService and polls the binder once a second, closing when the service
 * reports -1 or 100; the dialog's positive button cancels the download. Any other value is treated
 * as a local file path and gets a dialog to open, delete or close it. Dismissing either dialog
 * finishes the activity, and onDestroy stops polling, unbinds and closes the dialogs.
 */
package com.nordebex.wallpaper.download;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.webkit.MimeTypeMap;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.WelcomeActivity;
import com.nordebex.wallpaper.activity.CoreActivity;
import com.nordebex.wallpaper.library.Common;

import java.io.File;
import java.text.NumberFormat;

public class DownloadActivity extends CoreActivity implements ServiceConnection,
	DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

	private String mUrl;
	private Handler handler;
	private DownloadService.DownloadBinder binder;
	private ProgressDialog dialog;

	private boolean isBind = false;
	private AlertDialog alert;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When reopened from the recent-apps list, the activity starts the launcher's
		// WelcomeActivity in a new task instead of showing a download.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0) {
			Intent intent = new Intent(this, WelcomeActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(intent);
			finish();
			return;
		}

		mUrl = getIntent().getStringExtra("url");
		
		if (mUrl == null) {
			finish();
			return;
		}

		// Bound to the main looper so the polling runnable updates the dialog on the UI thread.
		handler = new Handler(getMainLooper());

		if (Common.isHttpUrl(mUrl)) {

			dialog = new ProgressDialog(this);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.progress_horizontal_holo_dark));
			dialog.setIndeterminateDrawable(ContextCompat.getDrawable(this, R.drawable.progress_indeterminate_horizontal_holo));
			// Stays indeterminate until the first positive percentage arrives.
			dialog.setIndeterminate(true);
			dialog.setMax(100);
			dialog.setTitle(R.string.app_name);
			dialog.setIcon(R.drawable.logo);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE,getString(R.string.stop_download), this);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.close), this);
			dialog.setOnDismissListener(this);

			// A null number format hides the count against the maximum of 100, leaving only the
			// percentage; both setters exist from API 11.
			if (Build.VERSION.SDK_INT >= 11) {
				try {
					dialog.setProgressNumberFormat(null);
					dialog.setProgressPercentFormat(NumberFormat.getPercentInstance());
				} catch (Exception e) {}
			}

			dialog.show();

			Intent intent = new Intent(this, DownloadService.class);
			// The bind result is kept so onDestroy only unbinds a successful binding.
			isBind = bindService(intent, this, BIND_AUTO_CREATE);
		}
		else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			File file = new File(mUrl);
			
			builder.setTitle(file.getName());
			builder.setMessage(mUrl);
			builder.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					File file = new File(mUrl);
					if(file.exists() && file.isFile()){
						// The file opens only when its extension maps to a known MIME type;
						// otherwise the button just dismisses the dialog, which finishes the
						// activity.
						String extension = MimeTypeMap.getFileExtensionFromUrl(mUrl);
						String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
						if (type != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(android.content.Intent.ACTION_VIEW);
							newIntent.setDataAndType(Uri.fromFile(file), type);
							newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(newIntent);
						}
					}
				}
			});
			builder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					File file = new File(mUrl);
					if(file.exists() && file.isFile())
						file.delete();
				}
			});
			builder.setNegativeButton(R.string.close, null);
			
			alert = builder.create();
			alert.setOnDismissListener(this);
			alert.show();
		}
	}

	/**
	 * Runs only after the binder is connected. -1 means the service holds no task for this URL,
	 * and 100 means the transfer is done; either closes the screen. Example: 37 makes the bar
	 * determinate, shows 37% and polls again in one second.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			int p = binder.getProgress(mUrl);
			if (p < 0 || p >= 100)
				finish();
			else {

				if (p > 0)
					dialog.setIndeterminate(false);

				dialog.setProgress(p);
				handler.postDelayed(runnable, 1000);
			}
		}
	};

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			// Before the service connects the binder is null, so the button only dismisses the
			// dialog.
			if (binder != null)
				binder.cancel(mUrl);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Stops a pending poll so the runnable cannot touch the dialog after destruction.
		if (handler != null)
			handler.removeCallbacks(runnable);
		if (isBind)
			unbindService(this);
		
		if(dialog != null)
			dialog.cancel();
		
		if(alert != null)
			alert.cancel();
		
		super.onDestroy();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		binder = (DownloadService.DownloadBinder) service;
		// Polling starts only here, so the runnable always has a binder.
		handler.post(runnable);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {}

	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}

}
