/*
 * Settings screen for the lock-screen live wallpaper. It shows downsampled previews of the desktop
 * and lock-screen pictures kept in the app's files folder, and lets the user pick a new image for
 * either or switch back. Nothing is applied here: each choice is sent as a package-only broadcast
 * to LockReceiver. The previews are redrawn whenever the wallpaper's shared preferences change
 * while the screen is in front.
 */
package com.nordebex.wallpaper.live.lock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.library.Common;

import java.io.File;

/**
 * 锁屏动态壁纸的设置：查看并更换桌面、锁屏图片，或关闭(换回静态的桌面图片)。
 * 更换经 LockReceiver 完成，它改动的记录触发预览刷新。
 */
public class LockSettings extends Activity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Request codes that tell onActivityResult which picture the chosen image replaces.
	 */
	private static final int REQUEST_DESKTOP = 1;
	private static final int REQUEST_LOCK = 2;

	private SharedPreferences mShared;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lock_settings);
		mShared = getSharedPreferences(LockWallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		findViewById(R.id.btDesktop).setOnClickListener(this);
		findViewById(R.id.btLock).setOnClickListener(this);
		findViewById(R.id.btRestore).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listening only while resumed means changes made while paused go unheard, so the previews
		// are redrawn on every resume as well.
		mShared.registerOnSharedPreferenceChangeListener(this);
		showPreviews();
	}

	@Override
	protected void onPause() {
		mShared.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		showPreviews();
	}

	private void showPreviews() {
		showPreview(R.id.ivDesktop, LockWallpaper.SHARED_KEY_WALLPAPER);
		showPreview(R.id.ivLock, LockWallpaper.SHARED_KEY_WALLPAPER_LOCK);
	}

	private void showPreview(int id, String name) {
		// Each picture is a file in the files folder named after its preference key.
		File file = new File(getFilesDir(), name);
		BitmapFactory.Options op = new BitmapFactory.Options();
		// Decodes at a quarter of the width and height, a sixteenth of the pixels, which is enough
		// for a preview.
		op.inSampleSize = 4;
		((ImageView) findViewById(id)).setImageBitmap(file.exists() ? BitmapFactory.decodeFile(file.getPath(), op) : null);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btRestore) {
			// setPackage keeps the broadcast inside this app.
			sendBroadcast(new Intent(LockReceiver.MSG_CHANGE_RESTORE).setPackage(getPackageName()));
			finish();
		} else {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			// The request code records which button was pressed. Any id other than btRestore and
			// btDesktop means the lock picture.
			startActivityForResult(Intent.createChooser(intent, getString(R.string.lock_settings_pick)),
					id == R.id.btDesktop ? REQUEST_DESKTOP : REQUEST_LOCK);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or a result without a content URI, changes nothing.
		if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
		// The receiver works with a file path, so the URI is turned into one. An empty result
		// means it could not be, and the user is told.
		String file = Common.getFileFromUri(this, data.getData());
		if (TextUtils.isEmpty(file)) {
			Common.showMessage(this, R.string.include_failed);
			return;
		}
		String action = requestCode == REQUEST_DESKTOP ? LockReceiver.MSG_CHANGE_DESKTOP : LockReceiver.MSG_CHANGE_LOCKSCREEN;
		sendBroadcast(new Intent(action).setPackage(getPackageName()).putExtra("file", file));
	}
}
