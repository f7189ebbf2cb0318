/*
 * Builds the navigation drawer. The list has a fixed order of entries, with Menu.None rows acting
 * as section headers, and two entries depend on device checks. Row clicks and clicks on the header
 * avatar or name go to MainActivity.menuSelected, but only when the host activity is a
 * MainActivity. The header shows the OAuth login state and is redrawn when OAuth calls onRefresh.
 * A selection set before the view exists is kept in mCurrentMenu and applied once the adapter is
 * built.
 */
package com.nordebex.wallpaper;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordebex.wallpaper.activity.MainActivity;
import com.nordebex.wallpaper.bitmap.BitmapTask;
import com.nordebex.wallpaper.controls.BaseAdapter;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.oauth.OAuth;
import com.nordebex.wallpaper.wallpaper.LockWallpaperMeizu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MenuFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, OAuth.OnOAuthEventListener {
	private NavAdapter adapter;
	/**
	 * Holds a selection made through setSelection before the adapter exists, so onCreateView can
	 * apply it.
	 */
	private Menu mCurrentMenu;
	/**
	 * Keyed by Menu. Both section headers use Menu.None, so the later header ("menu_str_etc")
	 * replaces the first one in this map.
	 */
	private HashMap<Menu, MenuItem> map;

	@Override
	public void onRefresh() {
		// Passes null so that refreshAuth finds the drawer view through the activity.
		refreshAuth(null);
	}

	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
		View menuView = inflator.inflate(R.layout.menu_frame, container, false);
		ListView listView = (ListView) menuView.findViewById(R.id.lvNav);

		adapter = new NavAdapter(getActivity(), new ArrayList<MenuItem>());
		adapter.add(Menu.Search, R.string.menu_search, R.drawable.menu_search);
		adapter.add(Menu.Home, R.string.menu_home, R.drawable.menu_home);
		adapter.add(Menu.Mine, R.string.menu_mine, R.drawable.menu_mine);

		adapter.add(Menu.Local, R.string.menu_local, R.drawable.menu_local);
		adapter.add(Menu.Diy, R.string.menu_diy, R.drawable.menu_diy);
		adapter.add(Menu.IR, R.string.menu_ir,
				R.drawable.menu_ir);
		adapter.add(Menu.BAIDU, R.string.menu_baidu,
				R.drawable.menu_baidu);

		// Rows with Menu.None are drawn as category headers; their icon value of 0 is never read.
		adapter.add(Menu.None, R.string.menu_str_func, 0);

		adapter.add(Menu.Settings, R.string.menu_settings,
				R.drawable.menu_settings);
		adapter.add(Menu.AutoChange, R.string.menu_autochange,
				R.drawable.menu_autochange);

		adapter.add(Menu.ChangeSource, R.string.menu_changesource,
				R.drawable.menu_source);

		// This entry and OneClick below are left out on some devices, so row positions vary; look
		// items up by Menu, not by index.
		if(!Common.isSmartisanOS() && !LockWallpaperMeizu.isMeizu())
			adapter.add(Menu.LockWallpaper, R.string.menu_lockwallpaper,
				R.drawable.menu_lockwallpaper);

		adapter.add(Menu.MultiWallpaper, R.string.menu_multiwallpaper,
				R.drawable.menu_multiwallpaper);

		if(!Common.isSmartisanOS()) {
			adapter.add(Menu.OneClick, R.string.menu_oneclick,
					R.drawable.menu_oneclick);
		}


		adapter.add(Menu.None, R.string.menu_str_etc, 0);
		adapter.add(Menu.History, R.string.menu_history,
				R.drawable.menu_history);
		adapter.add(Menu.MsgCenter, R.string.menu_msgcenter,
				R.drawable.menu_msgcenter);
		adapter.add(Menu.DownManager, R.string.menu_downmanager,
				R.drawable.menu_downmanager);
		adapter.add(Menu.Helper, R.string.menu_helper,
				R.drawable.menu_helper);
		adapter.add(Menu.Feedback, R.string.menu_feedback,
				R.drawable.menu_feedback);


		adapter.add(Menu.Cache, R.string.menu_cache, R.drawable.menu_cache);
		adapter.add(Menu.About, R.string.menu_about, R.drawable.menu_about);

		// Built only after every add, so items added to the adapter later will not be found by
		// get().
		map = new HashMap<Menu, MenuItem>();
		for (MenuItem m : adapter.getList()) {
			map.put(m.menu, m);
		}
		// Applies any selection stored before the view was created.
		adapter.setSelection(mCurrentMenu);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		menuView.findViewById(R.id.tvName).setOnClickListener(this);
		menuView.findViewById(R.id.ivFace).setOnClickListener(this);
		refreshAuth(menuView);
		return menuView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		OAuth.current().addOAuthListener(this, this);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Returns null before onCreateView has run, and for menus that are never added (Login,
	 * ImageText, Weather, ReqImages).
	 */
	public MenuItem get(Menu menu) {
		return map.get(menu);
	}

	public void setSelection(Menu menu) {
		mCurrentMenu = menu;
		// Before the view exists only mCurrentMenu is updated; onCreateView applies it later.
		if (adapter != null) {
			adapter.setSelection(menu);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Must be called only after onCreateView has built the adapter.
	 */
	public void refreshList() {
		adapter.notifyDataSetChanged();
	}

	public void refreshAuth(View menuView) {
		// Any exception is swallowed, for example when the fragment has no activity. The header is
		// then left as it was.
		try {
			if (menuView == null)
				menuView = getActivity().findViewById(R.id.menu_layout);
			ImageView ivFace = (ImageView) menuView.findViewById(R.id.ivFace);
			TextView tvName = (TextView) menuView.findViewById(R.id.tvName);
			if (OAuth.current().available()) {
				BitmapTask.loadBitmap(OAuth.current().oAuth().face, ivFace, 50, false);
				tvName.setText(OAuth.current().oAuth().name);
			} else {
				ivFace.setImageResource(R.drawable.user_icon);
				tvName.setText(R.string.menu_str_login);
			}
		} catch (Exception e) {
		}
	}

	public enum Menu {
		None, Login, Search, Home, Mine, Local, ImageText, AutoChange, ChangeSource, LockWallpaper, MultiWallpaper, Weather, OneClick, Diy, History, MsgCenter, DownManager, ReqImages, Helper, Feedback, Cache, About, Settings, IR, BAIDU,
	}

	private void menuSelected(Menu menu) {
		if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).menuSelected(menu);
	}

	public class NavAdapter extends BaseAdapter<MenuItem> {
		/**
		 * View type values must lie in 0 to getViewTypeCount()-1 so that the ListView can recycle
		 * rows by type.
		 */
		private final int TYPE_CATEGORY = 0;
		private final int TYPE_MENU = 1;
		private Menu mSelected;

		public NavAdapter(Activity activity, List<MenuItem> data) {
			super(activity, data, 0);
		}

		public void setSelection(Menu menu) {
			mSelected = menu;
		}

		public void add(Menu menu, int title, int icon) {
			listData.add(new MenuItem(menu, title, icon));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			if (type == TYPE_MENU) {
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.menu_item, parent, false);
				}
				TextView textView = (TextView) convertView.findViewById(R.id.text1);
				TextView tvMark = (TextView) convertView.findViewById(R.id.text2);
				MenuItem data = (MenuItem) getItem(position);
				// Both branches set a background because recycled rows may still carry the
				// previous row's highlight.
				if (mSelected == data.menu) {
					convertView.setBackgroundColor(0xFF1E1F21);
				} else {
					convertView.setBackgroundResource(R.drawable.menu_item_background);
				}
				textView.setText(data.title);
				ImageView ivIcon = (ImageView) convertView.findViewById(R.id.image1);
				ivIcon.setImageResource(data.icon);
				// The badge is hidden with GONE when there is no mark, so a recycled row does not
				// keep stale text.
				if (Common.stringHasContent(data.mark)) {
					tvMark.setText(data.mark);
					tvMark.setVisibility(View.VISIBLE);
				} else
					tvMark.setVisibility(View.GONE);
			} else {
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.menu_group, parent, false);
				}
				TextView textView = (TextView) convertView.findViewById(R.id.text1);
				MenuItem data = (MenuItem) getItem(position);
				textView.setText(data.title);
			}
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			MenuItem item = listData.get(position);
			// Menu.None marks a header row; any other value is a clickable entry.
			return item.menu != Menu.None ? TYPE_MENU : TYPE_CATEGORY;
		}
	}

	public class MenuItem {
		public Menu menu;
		public int title;
		public int icon;
		/**
		 * Optional badge text; it stays null unless set elsewhere.
		 */
		public String mark;

		public MenuItem(Menu menu, int title, int icon) {
			this.menu = menu;
			this.title = title;
			this.icon = icon;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		MenuItem item = (MenuItem) parent.getAdapter().getItem(position);
		// Clicks on header rows are ignored.
		if (item != null && item.menu != Menu.None) {
			menuSelected(item.menu);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ivFace:
			case R.id.tvName:
				// Logged-in users go to the Mine screen; everyone else goes to Login.
				if (OAuth.current().available())
					menuSelected(Menu.Mine);
				else
					menuSelected(Menu.Login);
				break;
		}
	}

}
