/*
 * Opens this app's live wallpaper settings when its wallpaper is already active, and otherwise
 * steers the user toward choosing it. Three system routes are tried in order: the screen that
 * preselects LoveWallpaper, then the generic live wallpaper chooser, then a chooser over any
 * set-wallpaper handler. Each route shows a toast hinting what to do next and then finishes the
 * activity, so a successful launch leaves no UI of its own.
 */
package com.nordebex.wallpaper.live.multi;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.nordebex.wallpaper.R;

public class Launcher extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WallpaperInfo info = WallpaperManager.getInstance(this)
				.getWallpaperInfo();

		// Both conditions must hold, the active wallpaper's package and its settings class, so
		// another wallpaper from this same package still goes to the chooser path.
		if (info != null && getPackageName().equals(info.getPackageName())
				&& LoveSettings.CLASSNAME.equals(info.getSettingsActivity())) {
			// 我们当前已经在使用这个动态壁纸
			Intent livewallperSettings = new Intent(Intent.ACTION_MAIN);
			livewallperSettings.setClassName(info.getPackageName(),
					info.getSettingsActivity());
			startActivity(livewallperSettings);
			finish();
			return;
		} else {
			// 其他的选项
			try {
				PackageManager pm = getPackageManager();
				Intent intent = new Intent(
						WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
						.putExtra(
								WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
								new ComponentName(this, LoveWallpaper.class));
				// The preselecting intent is resolved before launching because a device may not
				// handle it; a null result falls back to the broader chooser.
				if (pm.resolveActivity(intent, 0) != null) {
					Toast.makeText(this, R.string.lms_chooser_set_wallpaper,
							Toast.LENGTH_LONG).show();
					startActivity(intent);
					finish();
				} else {
					intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
					if (pm.resolveActivity(intent, 0) != null) {
						Toast.makeText(this, R.string.lms_chooser_navigation,
								Toast.LENGTH_LONG).show();
						startActivity(intent);
						finish();
					} else {
						// This is the last resort: any app handling ACTION_SET_WALLPAPER, wrapped
						// in a chooser titled from resources.
						intent = new Intent(Intent.ACTION_SET_WALLPAPER);
						intent = Intent.createChooser(intent,
								getText(R.string.lms_chooser_wallpaper));
						Toast.makeText(this, R.string.lms_chooser_live_wallpaper,
								Toast.LENGTH_LONG).show();
						startActivity(intent);
						finish();
					}
				}
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.lms_lwp_not_supported,
						Toast.LENGTH_LONG).show();
			}
		}

	}
}
