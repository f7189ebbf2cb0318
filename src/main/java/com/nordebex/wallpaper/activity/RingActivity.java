/*
 * Opens a ringtone-setting dialog for the audio file named in the "path" extra and closes when
 * that dialog is dismissed. Launches from the recent-tasks list are sent to WelcomeActivity
 * instead, and a null path or a missing or empty file closes the activity at once.
 */
package com.nordebex.wallpaper.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.nordebex.wallpaper.WelcomeActivity;
import com.nordebex.wallpaper.library.Common;

import java.io.File;

/**
 * 铃声设置
 */
public class RingActivity extends CoreActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0) {
			// 从最近任务启动时仅跳转到启动页面
			Intent intent = new Intent(this, WelcomeActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(intent);
			finish();
		} else {
			String path = getIntent().getStringExtra("path");
			if (path == null)
				finish();
			else {
				File file = new File(path);
				// File.length() returns 0 for a file that does not exist, so this also covers a
				// bad path.
				if (file.length() <= 0)
					finish();
				else {
					Common.setRingtone(this, file).setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					});
				}
			}
		}
	}
}
