/*
 * Handles every broadcast in one onReceive. Boot returns after rescheduling. An unlock reaches the
 * wallpaper change only if it passes the sleep-hour and count checks. Any other action changes the
 * wallpaper at once.
 */
package com.nordebex.wallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import com.nordebex.wallpaper.fragment.SettingsAutoChangeFragment;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Settings;
import com.nordebex.wallpaper.wallpaper.Wallpaper;

/**
 * 定时自动更换壁纸: Common.setup 设定的闹钟 (com.nordebex.wallpaper.AUTO_CHANGE) 到点时, 从设置的来源换下一张壁纸;
 * 解锁更换: 每次解锁 (USER_PRESENT) 计数, 到设置的次数时同样换一张并重新计数; 睡眠模式下 2:00-7:00 的解锁不计数也不换;
 * 开机后按设置重新设定闹钟 (Common.autochange)。
 */
public class AutoChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Boot only reschedules; it never changes the wallpaper.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Common.autochange(context);
			return;
		}
		if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
			int unlock = Settings.getUnLockChangeFromConfig(context);
			int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			// In sleep mode, unlocks from 2:00 through 6:59 return before the count is even read.
			if (SettingsAutoChangeFragment.isSleepMode(context) && hour >= 2 && hour < 7) return;
			// A threshold of 0 or less turns unlock changing off; otherwise the change waits until
			// the stored count reaches the threshold, e.g. count 4 against threshold 5 returns.
			if (unlock <= 0 || Settings.getUnLockChangeCountFromConfig(context) < unlock) return;
			Settings.setUnLockChangeToConfig(context, unlock);
		}
		// The application context is passed because the change runs asynchronously, after
		// onReceive returns.
		Wallpaper.Create(context.getApplicationContext()).setWallpaperByRandomAsync(null, false, false);
	}
}
