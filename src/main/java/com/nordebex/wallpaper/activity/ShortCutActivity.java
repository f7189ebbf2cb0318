package com.nordebex.wallpaper.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.nordebex.wallpaper.R;

/**
 * 在桌面创建"一键换壁纸"快捷方式, 不显示界面。
 */
public class ShortCutActivity extends Activity {

	public static void create(Context context) {
		Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.changename));
		intent.putExtra("duplicate", false);//是否重复创建
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.changelogo));
		// 点击快捷方式时打开 ShortcutOnclickActivity
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(ShortcutOnclickActivity.ACTION_SHORTCUT_CLICKED));
		context.sendBroadcast(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		create(this);
		finish();
	}
}
