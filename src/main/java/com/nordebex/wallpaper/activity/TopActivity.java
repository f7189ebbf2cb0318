/*
 * Shows two ranked image lists, one by downloads and one by favourites, as swipeable tabs.
 * onCreate reads both list endpoints from the application's cached Api2Index and gives each one to
 * a ListFragment. It then wires the fragments through ListAdapter into the ViewPager and
 * TabLayout. Each ListFragment fetches pages of Api2List JSON asynchronously, appends them to its
 * grid adapter and follows the response's next link on later load-more calls. The activity's busy
 * indicator is raised before the fragments load and cleared by each fragment's parse callback.
 */
package com.nordebex.wallpaper.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.controls.LoadMoreRecyclerView;
import com.nordebex.wallpaper.fragment.BaseFragment;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.ImageRecyclerAdapter;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.model.Api2Browse;
import com.nordebex.wallpaper.model.Api2Index;
import com.nordebex.wallpaper.model.Api2List;

import java.util.ArrayList;

/**
 * 排行榜
 */
public class TopActivity extends BaseActivity
{
	private ViewPager vp;
	private ListAdapter pagerAdapter;
	private ListFragment mfDowns;
	private ListFragment mfLoves;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.open_enter, R.anim.open_exit);
		setContentView(R.layout.activity_list);
		setTitle(R.string.home_top);
		Api2Index api = LoveApplication.current().api2Index;
		// Without the index there are no ranking endpoints, so the screen closes at once.
		if (api == null)
		{
			finish();
		}
		else
		{
			Api2Browse downs = api.getBrowse("download_ranking");
			Api2Browse loves = api.getBrowse("love_ranking");
			setBusy(true);
			pagerAdapter = new ListAdapter(getSupportFragmentManager());
			mfDowns = new ListFragment();
			mfDowns.setUrl(downs.api);
			mfLoves = new ListFragment();
			mfLoves.setUrl(loves.api);
			vp = (ViewPager) findViewById(R.id.pager);
			pagerAdapter.addFragment(mfDowns);
			pagerAdapter.addFragment(mfLoves);
			vp.setAdapter(pagerAdapter);
			vp.setCurrentItem(0);
			TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
			tabs.setupWithViewPager(vp);
			// State 1 is dragging and 0 is idle. A drag that goes straight to idle with no
			// settling phase while page 0 is shown hands off to Common.finishActiivyWithToast.
			// Every other transition only updates old.
			vp.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
			{
				private int old = 0;

				@Override
				public void onPageScrollStateChanged(int state)
				{
					if (state == 0 && old == 1)
					{
						if (vp.getCurrentItem() == 0)
						{
							Common.finishActiivyWithToast(TopActivity.this);
						}
					}
					old = state;
				}
			});
		}
	}

	@Override
	public void finish()
	{
		super.finish();
		// This runs after super.finish() so the closing animation replaces the default exit
		// transition.
		overridePendingTransition(R.anim.close_enter, R.anim.close_exit);
	}

	private class ListAdapter extends FragmentPagerAdapter
	{
		private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

		public ListAdapter(FragmentManager fm)
		{
			super(fm);
		}

		public void addFragment(Fragment f)
		{
			fragments.add(f);
		}

		@Override
		public Fragment getItem(int position)
		{
			return fragments.get(position);
		}

		@Override
		public int getCount()
		{
			// The count is fixed at two to match the two fragments that onCreate adds, so adding a
			// third page means changing this too.
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			CharSequence title;
			switch (position)
			{
				case 0:
					title = "近期下载排行";
					break;
				case 1:
					title = "近期收藏排行";
					break;
				default:
					title = super.getPageTitle(position);
					break;
			}
			return title;
		}


		@Override
		public int getItemPosition(Object object)
		{
			// POSITION_NONE makes the ViewPager discard and re-add every page whenever
			// notifyDataSetChanged is called on this adapter.
			return POSITION_NONE;
		}
	}

	@Override
	protected void onActionBarClick()
	{
		((BaseFragment) pagerAdapter.getItem(vp.getCurrentItem())).scrollTop();
	}

	/**
	 * 列表（图片）
	 */
	public static class ListFragment extends BaseFragment implements LoadMoreRecyclerView.OnLoadMoreListener, JsonEx.OnJsonParsedListener<Api2List>
	{
		private boolean busy = false;
		private String mUrl;
		private ImageRecyclerAdapter.HeaderFooterAdapter mAdapter;
		private GridLayoutManager grid;

		public void setUrl(String url)
		{
			mUrl = url;
		}

		private void request(String url)
		{
			// busy blocks a second fetch while one is in flight. An empty URL, such as a missing
			// next link after the last page, stops paging.
			if (!busy && !Common.stringIsEmpty(url))
			{
				busy = true;
				JsonEx.parseUrlAsync(url, Api2List.class, this);
			}
		}

		@Override
		public void onResume()
		{
			if (mAdapter != null)
			{
				mAdapter.notifyDataSetChanged();
			}
			super.onResume();
		}

		public void onConfigurationChanged(Configuration configuration)
		{
			super.onConfigurationChanged(configuration);
			// The span count is recomputed from the adapter so the number of grid columns follows
			// the new configuration.
			grid.setSpanCount(mAdapter.compSpanCount().getSpanCount());
		}

		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			LoadMoreRecyclerView list = new LoadMoreRecyclerView(getActivity());
			list.setBackgroundResource(R.color.background_dark);
			mAdapter = new ImageRecyclerAdapter.HeaderFooterAdapter(getActivity())
			{
				@Override
				protected Intent clickIntent(int pos)
				{
					// mUrl is the fragment's current request URL, which after each successful load
					// is the next page link.
					return super.clickIntent(pos).putExtra("url", mUrl);
				}
			};
			grid = new GridLayoutManager(getActivity(), mAdapter.getSpanCount());
			grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
			{
				public int getSpanSize(int position)
				{
					// The adapter decides the per-item span width, so it controls which rows take
					// up more than one column.
					return mAdapter.getSpanSizeLookup(position);
				}
			});
			list.setLayoutManager(grid);
			list.setAdapter(mAdapter);
			list.setOnMoreListener(this);
			return list;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
			request(mUrl);
			super.onActivityCreated(savedInstanceState);
		}

		@Override
		public void onDestroyView()
		{
			mAdapter = null;
			super.onDestroyView();
		}

		public void onLoadMore()
		{
			request(mUrl);
		}

		/**
		 * On success the page is appended and mUrl moves on to the next link. On null, mUrl stays
		 * the same, so the next load-more retries that URL. busy and the activity's indicator are
		 * cleared in both cases.
		 */
		public void OnJsonParsed(String url, Api2List json)
		{
			if (json != null)
			{
				mAdapter.add(json.data).notifyDataSetChanged();
				mUrl = json.link.next;
			}
			busy = false;
			((TopActivity) getActivity()).setBusy(false);
		}
	}
}
