package com.nordebex.wallpaper.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.wallpaper.Wallpaper;

/**
 * 一键换壁纸快捷方式的目标: 随机换一张壁纸后立即关闭。
 */
public class ShortcutOnclickActivity extends Activity {

	/**
	 * 等于本类的全名; ShortCutActivity 把它放进快捷方式的 Intent。
	 */
	public static final String ACTION_SHORTCUT_CLICKED = ShortcutOnclickActivity.class.getName();

	/**
	 * 锤子系统不提供一键换壁纸(菜单中也隐藏), 其余系统保证快捷方式的目标可用。
	 */
	public static void refresh(Context context) {
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, ShortcutOnclickActivity.class),
				Common.isSmartisanOS() ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Wallpaper.Create(getApplicationContext()).setWallpaperByRandomAsync(null, true, true);
		finish();
	}
}
