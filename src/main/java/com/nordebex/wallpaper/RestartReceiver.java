/*
 * Re-arms or cancels the repeating wallpaper-change alarm whenever this receiver gets a broadcast,
 * using settings from the shared preferences named by WallpaperHelper.sharedName. onReceive loads
 * those settings into fields. refFormatNowDate turns them into the first trigger time in nextTime,
 * and setup then reads nextTime, open, time and unit, so the order of these calls matters.
 */
package com.nordebex.wallpaper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.nordebex.wallpaper.library.WallpaperHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RestartReceiver extends BroadcastReceiver {
	/**
	 * These are millisecond units: M is one minute, H one hour, and D = 24 * 3,600,000 =
	 * 86,400,000, which is also the default unit.
	 */
	private final int M = 60000, H = 3600000, D = 24 * H;
	private long nextTime = 0;
	private boolean open = false, change = false;
	private int time = 1, unit = D;

	@Override
	public void onReceive(Context context, Intent intent) {

		SharedPreferences shared = context.getSharedPreferences(WallpaperHelper.sharedName, Context.MODE_PRIVATE);
		open = shared.getBoolean("Open", false);
		change = shared.getBoolean("ChangeInt", false);
		time = shared.getInt("Time", 1);
		unit = shared.getInt("Unit", D);
		refFormatNowDate(time * unit, context);
		setup(context, nextTime);
	}

	private void setup(Context context, long begintime) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);       
		Intent intent1 = new Intent("com.nordebex.wallpaper.AUTO_CHANGE");
		// Request code 0 and the same action on every call yield a matching PendingIntent, so the
		// cancel branch removes an alarm set by an earlier broadcast.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent1, 0);
		if (open) {
			// The repeat interval is time*unit milliseconds; for example, Time 2 with Unit H
			// repeats every 7,200,000 ms.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP ,begintime ,time*unit , pendingIntent);
		} else {
			alarmManager.cancel(pendingIntent);
		}
	}

	/**
	 * Builds three reference times from today's date plus resource suffixes. It then steps from
	 * the first one by add until the result is no longer before now. Example: with add at 3 hours
	 * and now 7 hours past the first reference, the loop stops at 9 hours past it.
	 */
	private void refFormatNowDate(long add, Context context) {   
		Date nowTime = new Date(System.currentTimeMillis());
		SimpleDateFormat sdFormatter = new SimpleDateFormat(context.getResources().getString(R.string.dateyear));
		String retStrFormatNowDate = sdFormatter.format(nowTime);
		String zeroDate = new StringBuilder(String.valueOf(retStrFormatNowDate)).append(context.getResources().getString(R.string.timezero)).toString();
		String twoDate = new StringBuilder(String.valueOf(retStrFormatNowDate)).append(context.getResources().getString(R.string.timetwoh)).toString();
		String eightDate = new StringBuilder(String.valueOf(retStrFormatNowDate)).append(context.getResources().getString(R.string.timeeighth)).toString();
		SimpleDateFormat sdFormatter1 = new SimpleDateFormat(context.getResources().getString(R.string.timeall));
		try {
			Date data = sdFormatter1.parse(zeroDate);
			Date data1 = sdFormatter1.parse(twoDate);
			Date data2 = sdFormatter1.parse(eightDate);
			// This local time shadows the field, so the field still holds the interval count that
			// setup uses.
			long time = data.getTime(), time1 = nowTime.getTime(),time2 = data1.getTime(),time3 = data2.getTime();
			while (time < time1) {
				time += add;
				nextTime = time;
				continue;
			}
			// When ChangeInt is set, a trigger strictly between the second and third reference
			// times is moved to the third.
			if (change){
				if (nextTime > time2&&nextTime < time3) {
					nextTime = time3;
				} else {
					nextTime = time;
				}
			}else {
				nextTime =time;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

}
