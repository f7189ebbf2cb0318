/*
 * Assigns an image file, passed as the "file" extra, to one numbered screen. onCreate shows a list
 * of screens. Picking a screen stores the file at once, or first asks for confirmation if that
 * screen already has a stored source. setPicture copies the file into app-private storage, writes
 * its path into preferences under the screen's key, and broadcasts a refresh. Every cancel route
 * finishes the activity.
 */
package com.nordebex.wallpaper.live.multi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.live.multi.library.Common;
import com.nordebex.wallpaper.live.multi.multi.MultiPictureSetting;

import java.io.File;

public class LoveActivity extends Activity {

	private String mFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An instance relaunched from the recent-tasks list goes to Launcher instead of reusing
		// the file extra from its old intent.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0) {
			// 从历史记录启动时转到Launcher
			startActivity(new Intent(this, Launcher.class));
			finish();
		} else {
			mFile = getIntent().getStringExtra("file");
			// Without a file path there is nothing to assign, so the activity ends without showing
			// a dialog.
			if (mFile == null) {
				finish();
				return;
			}
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(this);
			// The number of screens defaults to 20 when it is unset. The labels are 1-based, so
			// index 0 is shown as screen 1, and a stored size of 0 gives an empty list.
			int size = pref.getInt("launcher.screens.size", 20);
			String[] list = new String[size];
			String scrlist = getString(R.string.lms_picker_pick_signed);
			for (int i = 0; i < size; i++) {
				list[i] = String.format(scrlist, i + 1);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(list, screenClick);
			builder.setNegativeButton(R.string.lms_cancel, cancelClick);
			builder.setTitle(R.string.lms_select_signed_screen);
			builder.setOnCancelListener(cancelListener);
			builder.create().show();
		}
	}

	private DialogInterface.OnClickListener screenClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the 0-based list index. It is used unchanged in preference keys and file
			// names, while titles show screen + 1.
			final int screen = which;
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(LoveActivity.this);
			String service = pref.getString(MultiPictureSetting.getKey(
					"screen.%s.picsource.service", screen), null);
			// A null means no source is stored for this screen, so nothing would be replaced and
			// no confirmation dialog is needed.
			if (service == null) {
				setPicture(LoveActivity.this, mFile, screen);
				finish();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						LoveActivity.this);
				builder.setPositiveButton(R.string.lms_sure,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								setPicture(LoveActivity.this, mFile, screen);
								finish();
							}
						});
				builder.setNegativeButton(R.string.lms_cancel, cancelClick);
				builder.setTitle(getString(R.string.lms_picker_pick_signed,
						screen + 1));
				builder.setMessage(R.string.lms_str_replace_signed);
				builder.setOnCancelListener(cancelListener);
				builder.create().show();
			}
		}
	};

	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			finish();
		}
	};

	private DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};

	public static void setPicture(Context context, String file, int screen) {
		SharedPreferences pref;
		// Screen index 2, for example, maps to Screen3.jpg. A given screen therefore always reuses
		// the same file name in the files directory.
		File open = new File(context.getFilesDir(), String.format("Screen%d.jpg",
				screen + 1));
		Common.copy(new File(file), open, true);
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		pref.edit()
				.putString(
						MultiPictureSetting.getKey(
								"screen.%s.picsource.service",
								screen), open.getPath()).apply();
		// The broadcast is sent only after the preference edit is applied, so a receiver that
		// reads the key gets the new path.
		context.sendBroadcast(new Intent("com.nordebex.multiscreen.refresh"));
		Common.showMessage(context, R.string.lms_setup_complate);
	}

}
