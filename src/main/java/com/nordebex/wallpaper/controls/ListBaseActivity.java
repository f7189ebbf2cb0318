/*
 * Base for list screens: it registers each instance with the application and wraps every layout
 * with a tab bar at the bottom. Picking a tab switches the host's tab and then finishes all
 * registered list screens, this one included.
 */
package com.nordebex.wallpaper.controls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.nordebex.wallpaper.R;

public class ListBaseActivity extends BitmapActivity {

	private RadioHelper radios = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LoveApplication.from(this).addActivity(this);
	}

	@Override
	protected void onDestroy() {
		((LoveApplication) getApplication()).removeActivity(this);
		super.onDestroy();
	}

	/**
	 * The content gets weight 1 so it fills the space above the bar.
	 */
	@Override
	public void setContentView(int layoutResID) {
		LinearLayout linear = new LinearLayout(this);
		linear.setOrientation(LinearLayout.VERTICAL);
		LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(layoutResID, null);
		linear.addView(view);
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
		ViewGroup bar = (ViewGroup) factory.inflate(R.layout.main_tab, null);
		linear.addView(bar);
		// This calls the View overload, so this override is not entered again.
		this.setContentView(linear);
		radios = new RadioHelper(bar);
		// The bar starts with no tab checked.
		radios.clearCheck();				
		radios.setOnCheckedChangeListener(new RadioHelper.OnCheckedChangedListener() {
			public void onCheckedChanged(RadioHelper group, int checkedId) {
				// The checked radio's tag is the tab id handed to the host.
				LoveApplication.from(ListBaseActivity.this).changeTab(findViewById(checkedId).getTag().toString());
				LoveApplication.from(ListBaseActivity.this).finashActivities();
			}
		});
	}

}
