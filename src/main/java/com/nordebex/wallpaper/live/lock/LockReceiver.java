/*
 * Handles screen events and this app's wallpaper broadcasts, and records when each action last
 * happened. The time is stored in the com.nordebex:wallpaper preferences, keyed by the action
 * string. The desktop and lockscreen messages first copy the file named by the "file" extra into
 * private storage as desktop.wallpaper or lock.wallpaper, and can delete the source. The settings
 * message opens Launcher. The restore message sets the system wallpaper back from the saved
 * desktop copy when Common.isServiceEnable returns true.
 */
package com.nordebex.wallpaper.live.lock;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.nordebex.wallpaper.library.Common;

import java.io.File;
import java.io.FileInputStream;

public class LockReceiver extends BroadcastReceiver {

	public static final String MSG_CHANGE_SETTINGS = "com.nordebex.wallpaper.live.lock.change.settings";
	public static final String MSG_CHANGE_LOCKSCREEN = "com.nordebex.wallpaper.live.lock.change.lockscreen";
	public static final String MSG_CHANGE_DESKTOP = "com.nordebex.wallpaper.live.lock.change.desktop";
	public static final String MSG_CHANGE_RESTORE = "com.nordebex.wallpaper.live.lock.change.restore";

	public void change(Context context, String action) {
		SharedPreferences shared = context.getSharedPreferences("com.nordebex:wallpaper", Context.MODE_PRIVATE);
		// Stores the current time in epoch milliseconds; each new event of the same action
		// overwrites the earlier time.
		shared.edit().putLong(action, System.currentTimeMillis()).apply();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SCREEN_ON.equals(action)) {
			change(context, action);
		} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			change(context, action);
		} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
			change(context, action);
		} else if (MSG_CHANGE_DESKTOP.equals(action)) {
			// The "file" extra must be present, because new File(null) throws
			// NullPointerException.
			File src = new File(intent.getStringExtra("file"));
			File dst = new File(context.getFilesDir(), "desktop.wallpaper");
			Common.copy(src, dst, true);
			// The source is deleted only when the "delete" extra is true; it defaults to false,
			// which keeps the source.
			if (intent.getBooleanExtra("delete", false)) {
				src.delete();
			}
			change(context, action);
		} else if (MSG_CHANGE_LOCKSCREEN.equals(action)) {
			File src = new File(intent.getStringExtra("file"));
			File dst = new File(context.getFilesDir(), "lock.wallpaper");
			Common.copy(src, dst, true);
			if (intent.getBooleanExtra("delete", false)) {
				src.delete();
			}
			change(context, action);
		} else if (MSG_CHANGE_SETTINGS.equals(action)) {
			Intent i = new Intent(context, Launcher.class);
			// NEW_TASK is required because a receiver's context is not an Activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} else if (MSG_CHANGE_RESTORE.equals(action)) {
			if (Common.isServiceEnable(context)) {
				File file = new File(context.getFilesDir(), "desktop.wallpaper");
				if (file.exists()) {
					try {
						WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
						FileInputStream fis = new FileInputStream(file);
						try {
							// Replaces the current system wallpaper. The stream is closed in
							// finally even if setStream throws, and any failure is printed.
							wallpaperManager.setStream(fis);
						} finally {
							fis.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
