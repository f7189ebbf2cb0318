/*
 * Shows the apps screen: it inflates the shared fragment layout, sets the apps title and, only on
 * a fresh start, places a new MainAppFragment in frame1.
 */
package com.nordebex.wallpaper.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.fragment.MainAppFragment;

public class MainAppActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment);
		setTitle(R.string.preview_menu_apps);
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			MainAppFragment fragment = new MainAppFragment();
			ft.replace(R.id.frame1, fragment);
			ft.commit();

			// Runs the commit at once so the fragment is attached before onCreate returns, not at
			// some later point.
			getSupportFragmentManager().executePendingTransactions();
		}
	}

}
