/*
 * Acts as the entry activity. If this app's LockWallpaper is already the active live wallpaper, it
 * opens LockSettings. Otherwise it tries three screens in order: a preview of LockWallpaper, the
 * system live-wallpaper chooser, and a general set-wallpaper chooser. It shows a hint toast for
 * whichever one it opens and then finishes.
 */
package com.nordebex.wallpaper.live.lock;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.nordebex.wallpaper.R;

public class Launcher extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);

		WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
		// Both the package and the service class name must match; any other active live wallpaper
		// leads to the setup path below.
		if (wallpaperInfo != null && getPackageName().equals(wallpaperInfo.getPackageName()) && LockWallpaper.class.getName().equals(wallpaperInfo.getServiceName())) {
			Intent intent = new Intent(this, LockSettings.class);
			startActivity(intent);
			finish();
			return;
		}

		try {
			PackageManager pm = getPackageManager();
			if (pm != null) {

				Intent genIntent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
				genIntent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this, LockWallpaper.class));
				// resolveActivity returns null when no activity handles the intent, so each option
				// is checked before it is started. Only the last fallback is started without this
				// check.
				ResolveInfo genResolved = pm.resolveActivity(genIntent, 0);
				if (genResolved != null) {
					Toast.makeText(this, R.string.chooser_set_wallpaper, Toast.LENGTH_LONG).show();
					startActivity(genIntent);
					finish();
					return;
				}

				Intent settIntent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
				ResolveInfo settResolved = pm.resolveActivity(settIntent, 0);
				if (settResolved != null) {
					Toast.makeText(this, R.string.chooser_navigation, Toast.LENGTH_LONG).show();
					startActivity(settIntent);
					finish();
					return;
				}

				Intent chooserIntent = new Intent(Intent.ACTION_SET_WALLPAPER);
				chooserIntent = Intent.createChooser(chooserIntent, getText(R.string.chooser_wallpaper));
				Toast.makeText(this, R.string.chooser_live_wallpaper, Toast.LENGTH_LONG).show();
				startActivity(chooserIntent);
			}

			finish();

		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.lwp_not_supported, Toast.LENGTH_LONG).show();
		}
	}
}
