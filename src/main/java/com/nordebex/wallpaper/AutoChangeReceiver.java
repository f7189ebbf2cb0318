package com.nordebex.wallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.wallpaper.Wallpaper;

/**
 * 定时自动更换壁纸: Common.setup 设定的闹钟 (com.nordebex.wallpaper.AUTO_CHANGE) 到点时, 从设置的来源换下一张壁纸;
 * 开机后按设置重新设定闹钟 (Common.autochange)。
 */
public class AutoChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) Common.autochange(context);
		else Wallpaper.Create(context.getApplicationContext()).setWallpaperByRandomAsync(null, false, false);
	}
}
