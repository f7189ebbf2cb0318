/*
 * Answers a create-shortcut request with an activity result describing a home-screen shortcut that
 * opens Launcher. The shortcut takes its label from resources and uses the logo icon. The activity
 * shows nothing and finishes at once.
 */
package com.nordebex.wallpaper.live.multi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.nordebex.wallpaper.R;

public class Shortcut extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent launch = new Intent(getApplication(), Launcher.class);

		Intent shortcut = new Intent();
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				getString(R.string.lms_wallpaper_settings));
		shortcut.putExtra(
				Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(getApplication(),
						R.drawable.lms_logo));

		// setResult is called before finish so the caller receives the shortcut extras.
		setResult(RESULT_OK, shortcut);
		finish();

	}

}
