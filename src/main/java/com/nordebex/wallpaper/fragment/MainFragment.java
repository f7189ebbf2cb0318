/*
 * Builds the main screen's tabs: a TabLayout bound to a ViewPager whose adapter creates each page
 * fragment by reflection from a list of classes. Tabs are added in onCreateView, where the third
 * and fourth depend on sign-in state, user settings and the server index. The adapter remembers
 * the fragment the pager makes primary, and scrollTop and the page-change listener act on that
 * fragment.
 */
package com.nordebex.wallpaper.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.library.Settings;
import com.nordebex.wallpaper.oauth.OAuth;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class MainFragment extends BaseFragment {

	public class MainPagerAdapter extends FragmentPagerAdapter {

		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * titles and fragments are parallel lists: addFragment keeps them the same length, and a
		 * page position indexes both.
		 */
		private ArrayList<String> titles = new ArrayList<String>();

		private ArrayList<Class<? extends BaseFragment>> fragments = new ArrayList<Class<? extends BaseFragment>>();

		public void addFragment(Class<? extends BaseFragment> fragment, String title) {
			fragments.add(fragment);
			titles.add(title);
		}

		@Override
		public Fragment getItem(int position) {
			try {
				Class<?> cls = fragments.get(position);
				Fragment fragment = (Fragment) cls.newInstance();
				if (fragment instanceof HelpFragment && LoveApplication.current().api2Index != null) {
					Bundle bundle = new Bundle();
					bundle.putString("url", LoveApplication.current().api2Index.ring.site);
					bundle.putString("name", LoveApplication.current().api2Index.ring.name);
					bundle.putBoolean("change.title", false);
					fragment.setArguments(bundle);
				}
				return fragment;
			} catch (java.lang.InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}

		private BaseFragment mCurrentFragment;

		public BaseFragment currentFragment() {
			return mCurrentFragment;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// The pager passes the shown page's fragment here, and it is kept for currentFragment.
			super.setPrimaryItem(container, position, object);
			mCurrentFragment = (BaseFragment) object;
		}

	}

	private MainPagerAdapter pagerAdapter;

	@Override
	public void scrollTop() {
		if (pagerAdapter != null && pagerAdapter.currentFragment() != null) {
			pagerAdapter.currentFragment().scrollTop();
		}
	}

	@Override
	public void onDestroyView() {
		// Cleared with the view so scrollTop and the page listener do nothing once it is gone.
		pagerAdapter = null;
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		getActivity().setTitle(R.string.app_name);

		View view = inflater.inflate(R.layout.fragment_main, null);
		final ViewPager vp = (ViewPager) view.findViewById(R.id.pager);

		pagerAdapter = new MainPagerAdapter(getChildFragmentManager());
		pagerAdapter.addFragment(MainHomeFragment.class, "首页");
		pagerAdapter.addFragment(MainCategoryFragment.class, "浏览");
		// Tab order follows the order of addFragment calls. The app tab is added when the user is
		// signed out or the setting read by getWallpaperVipCloseFuncApp is off, and only if the
		// index is loaded and recommendations are not filtered. The ring tab follows the same rule
		// with its own setting, also needs ring.is_open and is titled with the ring name.
		if ((!OAuth.current().available() || !Settings.getWallpaperVipCloseFuncApp(getActivity())) && (LoveApplication.current().api2Index != null && !LoveApplication.current().api2Index.filter_recommend)) {
			pagerAdapter.addFragment(MainAppFragment.class, "逛逛");
		}
		if ((!OAuth.current().available() || !Settings.getWallpaperVipCloseFuncRing(getActivity())) && (LoveApplication.current().api2Index != null && LoveApplication.current().api2Index.ring.is_open)) {
			pagerAdapter.addFragment(HelpFragment.class, LoveApplication.current().api2Index.ring.name);
		}
		vp.setAdapter(pagerAdapter);
		vp.setCurrentItem(0);
		// tab
		TabLayout tab = (TabLayout) view.findViewById(R.id.tabs);
		// Tab labels come from the adapter's getPageTitle.
		tab.setupWithViewPager(vp);
		// events
		vp.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				if (pagerAdapter != null) {
					BaseFragment current = pagerAdapter.currentFragment();
					if (current != null) {
						try {
							// Calls onResume directly on the fragment the adapter last made
							// primary, so an empty category page starts loading. It then logs an
							// analytics event id for the app and ring pages, and any exception is
							// swallowed.
							current.onResume();
							if (current instanceof MainAppFragment) {
								MobclickAgent.onEvent(getActivity(), "161");
							} else if (current instanceof HelpFragment) {
								MobclickAgent.onEvent(getActivity(), "162");
							}
						} catch (Exception ex) {}
					}
				}
			}

		});
		return view;
	}

}
