package com.nordebex.wallpaper.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.library.Settings;

/**
 * 选择壁纸显示方式(自动/滚动/固定/横屏)。
 */
public class SettingsModeActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.settings_mode);
		ListView list = new ListView(this);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, getResources().getStringArray(R.array.settings_modes)));
		list.setItemChecked(Settings.getWallpaperMode(this), true);
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Settings.setWallpaperMode(this, position);
		finish();
	}
}
