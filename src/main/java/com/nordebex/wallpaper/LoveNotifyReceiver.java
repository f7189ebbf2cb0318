/*
 * Fetches a notice list from a stored url, at most once per server-given expiry, and posts each
 * notice that is inside its time window and not yet shown. setUrl stores the url. onReceive checks
 * the url and expiry, then fetches on a background thread while goAsync keeps the broadcast alive.
 * The next expiry and the ids already shown are written back to the same preferences.
 */
package com.nordebex.wallpaper;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.model.Api2Notifies;
import com.nordebex.wallpaper.model.Api2Notify;

/**
 * 定时(Common.toastNotify)请求 more.notification, 把在显示时间内且未显示过的通知发到通知栏。
 */
public class LoveNotifyReceiver extends BroadcastReceiver {
	private static final String CONFIG = "notification.config";

	public static void setUrl(Context context, String url) {
		context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE).edit().putString("url", url).apply();
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		final SharedPreferences config = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
		final String url = config.getString("url", null);
		// expires 之前不再请求
		if (url == null || System.currentTimeMillis() < config.getLong("expires", 0)) return;

		// goAsync keeps the broadcast alive past onReceive; finish in the finally block releases
		// it even if parsing throws.
		final PendingResult result = goAsync();
		new Thread() {
			@Override
			public void run() {
				try {
					Api2Notifies notifies = JsonEx.parseUrl(url, Api2Notifies.class);
					if (notifies != null) {
						SharedPreferences.Editor edit = config.edit();
						// expires is given in seconds; e.g. 3600 blocks further requests for the
						// next hour.
						edit.putLong("expires", System.currentTimeMillis() + notifies.expires * 1000L);
						long now = System.currentTimeMillis() / 1000;
						if (notifies.data != null) for (Api2Notify notify : notifies.data) {
							String key = "show." + notify.id;
							// An end_time of 0 or less means no end. For example, now 1000 with
							// show_time 900 and end_time 0 shows the notice, and its show.<id>
							// flag stops later runs from repeating it.
							if (now >= notify.show_time && (notify.end_time <= 0 || now <= notify.end_time) && !config.getBoolean(key, false)) {
								show(context, notify);
								edit.putBoolean(key, true);
							}
						}
						// A null result writes nothing, so the expiry stays unchanged and the next
						// broadcast tries again.
						edit.apply();
					}
				} finally {
					result.finish();
				}
			}
		}.start();
	}

	/**
	 * The CONFIG tag together with notify.id identifies the posted notification, so a repeated id
	 * replaces it. The id as request code keeps each notice's PendingIntent distinct, since the
	 * intents themselves are identical.
	 */
	private static void show(Context context, Api2Notify notify) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent open = new Intent(context, WelcomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		manager.notify(CONFIG, notify.id, new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.logo)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(notify.content)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(notify.content))
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, notify.id, open, PendingIntent.FLAG_UPDATE_CURRENT))
				.build());
	}
}
