/*
 * Builds the home screen as a grid RecyclerView with an auto-advancing image slider header, up to
 * two grids of special entries, image items, and a footer. Starting data is parsed in onCreate
 * from a JSON string held by the application object. Further pages are fetched asynchronously by
 * onLoadMore and appended in OnJsonParsed, and a busy flag stops a second request from starting
 * while one is pending. A scroll tip overlay fades in when the user scrolls back up and fades out
 * after three seconds, and its close button turns it off in the saved config. The slider timer is
 * posted on the pager view and removed in onPause.
 */
package com.nordebex.wallpaper.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.activity.SubjectActivity;
import com.nordebex.wallpaper.bitmap.BitmapTask;
import com.nordebex.wallpaper.controls.BaseAdapter;
import com.nordebex.wallpaper.controls.CircleFlowIndicator;
import com.nordebex.wallpaper.controls.ImageXView;
import com.nordebex.wallpaper.controls.LoadMoreRecyclerView;
import com.nordebex.wallpaper.controls.SliderPagerAdapter;
import com.nordebex.wallpaper.controls.UnScrollGridView;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.ImageRecyclerAdapter;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.library.LoveConfig;
import com.nordebex.wallpaper.model.Api2Home;
import com.nordebex.wallpaper.model.Api2Item;
import com.nordebex.wallpaper.model.Api2Special;
import com.nordebex.wallpaper.model.Api2Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainHomeFragment extends BaseFragment implements LoadMoreRecyclerView.OnLoadMoreListener, JsonEx.OnJsonParsedListener<Api2Home> {

	LoadMoreRecyclerView listview;
	private ImageRecyclerAdapter.HeaderFooterAdapter adapter;
	
	private ArrayList<Api2Item> mData;
	private ArrayList<Api2Tag> mHData;
	private ArrayList<Api2Special> mHHData;
	private ArrayList<Api2Special> mHHHData;
	private String mUrl  = null;
	private boolean busy = false;
	
	/**
	 * Advances the slider one page and wraps to the first page after the last. With 4 pages at
	 * index 3, i becomes 4, which is at least 4, so it resets to 0.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (sliderPager != null) {
				int i = sliderPager.getCurrentItem() + 1;
				if (i >= sliderPager.getAdapter().getCount()) i = 0;
				sliderPager.setCurrentItem(i);
			}
		}
	};
	
	/**
	 * Removing the pending callback before posting keeps at most one advance queued.
	 * onPageSelected calls this again, so each page change restarts the countdown and the slider
	 * keeps cycling every `second` seconds.
	 */
	private void sliderNext(int second) {
		if (sliderPager != null) {
			sliderPager.removeCallbacks(runnable);
			sliderPager.postDelayed(runnable, second * 1000);
		}
	}
	
	private ViewPager sliderPager;
	
	private HomeHeaderAdapter mHHAdapter;
	private HomeHeaderAdapter mHHHAdapter;

	@Override
	public void scrollTop() {
		if (listview != null) listview.scrollToPosition(0);
		refreshSlider();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before onCreateView, because this flag decides whether the list is wrapped with the
		// tip overlay. It defaults to true when nothing is saved.
		LoveConfig config = new LoveConfig(getActivity(), "lovewallpaper.config");
		showFlag = config.get("show.scroll.helper", boolean.class, true);
		
		this.mData = new ArrayList<Api2Item>();
		this.mHData = new ArrayList<Api2Tag>();
		this.mHHData = new ArrayList<Api2Special>();
		this.mHHHData = new ArrayList<Api2Special>();
		
		Api2Home home = JsonEx.parse(LoveApplication.current().api2homejson, Api2Home.class);
		if (home != null) {
			if (home.data != null) 
				Collections.addAll(mData, home.data);
			
			if (home.slider != null) {
				for (Api2Tag i: home.slider) {
					// Slider entries whose type Common.supportAppType rejects are dropped and
					// never reach the pager.
					if (Common.supportAppType(i.type)) {
						mHData.add(i);
					}
				}
			}
			
			if (home.adv_text != null) {
				// The column count here must match the one HHHolder gives header 2. With 7 entries
				// in portrait, c is 2 and 7/2*2 is 6, so entries 0 to 5 go to mHHData and entry 6
				// goes to mHHHData. With 5 entries in landscape, 3 go to mHHData and 2 go to
				// mHHHData.
				int c = Common.getPixels(getActivity()).isPortrait() ? 2 : 3; 
				// Full rows go to header 2, the remainder to header 3
				for (int i=0; i<home.adv_text.length; i++) {
					if (i < home.adv_text.length / c * c) {
						mHHData.add(home.adv_text[i]);
					} else {
						mHHHData.add(home.adv_text[i]);
					}
				}
			}
			
			// mUrl holds the next page address. When it is empty, onLoadMore does nothing and
			// FHolder hides the footer.
			mUrl = home.link.next;
		}
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Reloads images only for pages currently attached as pager children. Each child is cast to
	 * ImageXView and its tag to Api2Tag, so the pager's page views must carry those.
	 */
	private void refreshSlider() {
		if (sliderPager != null) {
			int c = sliderPager.getChildCount();
			for (int i = 0; i < c; i++) {
				ImageXView image = (ImageXView) sliderPager.getChildAt(i);
				Api2Tag item = (Api2Tag) image.getTag();
				BitmapTask.loadBitmap(item.image, image,  Common.getMinPixels(getActivity()));
			}
		}
	}
	
	/**
	 * Set in onPause, so only a resume that follows a pause reloads the slider images.
	 */
	private boolean IsSliderRefresh = false;

	@Override
	public void onPause() {
		IsSliderRefresh = true;
		if (sliderPager != null) sliderPager.removeCallbacks(runnable);
		super.onPause();
	}

	@Override
	public void onResume() {
		if (IsSliderRefresh) {
			refreshSlider();
		}
		// Restarts the auto-advance that onPause cancelled.
		sliderNext(5);
		try {
			// Exceptions from these refreshes are swallowed, so a failed refresh does not stop
			// onResume.
			if (adapter != null) adapter.notifyDataSetChanged();
			if (mHHAdapter != null) mHHAdapter.notifyDataSetChanged();
			if (mHHHAdapter != null) mHHHAdapter.notifyDataSetChanged();
		} catch (Exception e) {}
		// Read again because the tip's close button may have saved false since onCreate.
		LoveConfig config = new LoveConfig(getActivity(), "lovewallpaper.config");
		showFlag = config.get("show.scroll.helper", boolean.class, true);
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputes the span count for the new configuration. The header row split made in
		// onCreate is not redone here.
		grid.setSpanCount(adapter.compSpanCount().getSpanCount());
	}
	
    public AdapterView.OnItemClickListener subjectItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    		// Opens SubjectActivity, passing the entry's name and its detail address as "url".
    		Api2Special v = (Api2Special) parent.getAdapter().getItem(position);
    		if (v != null) {
    			Intent intent = new Intent(getActivity(), SubjectActivity.class);
   				intent.putExtra("name", v.name);
   				intent.putExtra("url", v.detail);
    			startActivity(intent);
    		}
        }
	};
	
	private GridLayoutManager grid;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listview = new LoadMoreRecyclerView(getActivity()) {
			float xDistance, yDistance, lastX, lastY;
			// Mostly horizontal drags are not intercepted, so the slider can handle them
			@Override
			public boolean onInterceptTouchEvent(MotionEvent ev) {
				switch (ev.getAction()) {
					case MotionEvent.ACTION_DOWN:
						xDistance = yDistance = 0f;
						lastX = ev.getX();
						lastY = ev.getY();
						break;
					case MotionEvent.ACTION_MOVE:
						final float curX = ev.getX();
						final float curY = ev.getY();
						// Distances add up from ACTION_DOWN. Moves of (10,3) and then (8,4) give x
						// 18 and y 7, so this gesture is left to the child.
						xDistance += Math.abs(curX - lastX);
						yDistance += Math.abs(curY - lastY);
						lastX = curX;
						lastY = curY;

						if (xDistance > yDistance) {
							return false;
						}
				}
				return super.onInterceptTouchEvent(ev);
			}
		};

		adapter = new ImageRecyclerAdapter.HeaderFooterAdapter(getActivity(), mData) {
			@Override
			protected Intent clickIntent(int pos) {
				// Adds the next page address to each item's click intent.
				return super.clickIntent(pos).putExtra("url", mUrl);
			}
			
			@Override
			protected Holder holder(ViewGroup parent, int type) {
				Holder f = null;
				// Types 1 to 4 match the numbers passed to header() and footer() below. Any other
				// type gets the base item holder.
				switch (type) {
					case 1:
						f = new HHolder(inflater.inflate(R.layout.slider, parent, false));
						break;
					case 2:
						f = new HHHolder(new UnScrollGridView(getActivity()));
						break;
					case 3:
						f = new HHHHolder(new UnScrollGridView(getActivity()));
						break;
					case 4:
						f = new FHolder(inflater.inflate(R.layout.list_footer, parent, false));
						break;
					default:
						f = super.holder(parent, type);
						break;
				}
				return f;
			}
		};
		
		grid = new GridLayoutManager(getActivity(), adapter.getSpanCount());
		
        // Span sizes for each position come from the adapter, and the grid's total span count
        // comes from adapter.getSpanCount().
        grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				return adapter.getSpanSizeLookup(position);
			}
		});
		listview.setLayoutManager(grid);
		listview.setAdapter(adapter);
		// Headers are registered in the order 1, 2, 3. Types 2 and 3 are added only when their
		// lists are non-empty.
		adapter.header(mHData, 1);
		adapter.footer(null, 4);
		if (mHHData.size() > 0) {
			// The adapter must exist before the header is added, because HHHolder reads mHHAdapter
			// when it is constructed.
			mHHAdapter = new HomeHeaderAdapter(getActivity(), mHHData);
			adapter.header(mHHData, 2);
		}
		if (mHHHData.size() > 0) {
			mHHHAdapter = new HomeHeaderAdapter(getActivity(), mHHHData);
			adapter.header(mHHHData, 3);
		}
		listview.setBackgroundResource(R.color.background_dark);
		listview.setAdapter(adapter);
		listview.setOnMoreListener(this);
		listview.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// A drop in the first visible position means the list moved up. The first such
				// scroll shows the tip once, and reaching position 0 reloads the slider images.
				int firstScrollIndex = grid.findFirstVisibleItemPosition();
				if (firstScrollIndex < lastScrollIndex) {
					if (showFlag) {
						showFlag = false;
						if (scroll != null) scroll.post(showScrollRunnable);
					}
					
					if (firstScrollIndex == 0) {
						refreshSlider();
					}
				}
				lastScrollIndex = firstScrollIndex;
			}
		});

		if (showFlag) {
			// When the tip is enabled, the list and the tip overlay share a FrameLayout. The tip
			// stays hidden until an upward scroll.
			FrameLayout layout = new FrameLayout(getActivity());
	        layout.addView(listview);
	        scroll = inflater.inflate(R.layout.home_top_tip, layout, false);
	        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	        scroll.setLayoutParams(params);
			layout.addView(scroll);
			scroll.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Saves false so later onCreate and onResume calls skip the tip. It also
					// cancels a pending fade-out and hides the tip now.
					LoveConfig config = new LoveConfig(getActivity(), "lovewallpaper.config");
					config.set("show.scroll.helper", false);
					config.save();
					scroll.removeCallbacks(show);
					scroll.clearAnimation();
					scroll.setVisibility(View.GONE);
				}
			});
			scroll.setVisibility(View.GONE);
			return layout;
		}
		
		return listview;
	}
	
	private boolean showFlag;
	private View scroll;
	private int lastScrollIndex = 0;
	
	/**
	 * Fades the tip in over 500 ms. When the fade-in ends with the tip visible, `show` is queued
	 * to fade it out after 3000 ms.
	 */
	private Runnable showScrollRunnable = new Runnable() {
		@Override
		public void run() {
			showFlag = false;
			if (scroll != null) {
				AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
				alpha.setDuration(500);
				alpha.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						scroll.setVisibility(View.VISIBLE);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						if (scroll.getVisibility() == View.VISIBLE)
							scroll.postDelayed(show, 3000);
						else
							scroll.removeCallbacks(show);
					}
				});
				scroll.startAnimation(alpha);
			}
		}
	};
	
	/**
	 * Fades the tip out over 500 ms, then sets it GONE. Errors from that last step are swallowed.
	 */
	private Runnable show = new Runnable() {
		@Override
		public void run() {
			if (scroll != null) {
				AlphaAnimation alpha = new AlphaAnimation(1f, 0f);
				alpha.setDuration(500);
				alpha.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						try {
							scroll.setVisibility(View.GONE);
						} catch (Exception e) {}
					}
				});
				scroll.startAnimation(alpha);
			}
		}
	};
	
	/**
	 * Sets up the slider from mHData: the pager, a dot indicator sized to the entry count, and a
	 * title. Each page selection updates the indicator and title and restarts the five-second
	 * timer. With no entries, the title text is left unchanged.
	 */
	class HHolder extends ImageRecyclerAdapter.HeaderFooterAdapter.Holder<ArrayList<Api2Tag>> {
		public HHolder(View v) {
			super(v);
			sliderPager = (ViewPager) v.findViewById(R.id.gallery1);
			sliderPager.setAdapter(new SliderPagerAdapter(getActivity(), mHData));
        	final CircleFlowIndicator indicator = (CircleFlowIndicator) v.findViewById(R.id.indicator1);
        	indicator.setCount(mHData.size());
        	final TextView text = (TextView) v.findViewById(R.id.text1);
			if (mHData.size() > 0) text.setText(mHData.get(0).name);
			sliderPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					indicator.scrolled(position);
					text.setText(mHData.get(position).name);
					sliderNext(5);
					super.onPageSelected(position);
				}
			});
		}
	}
	
	class HHHolder extends ImageRecyclerAdapter.HeaderFooterAdapter.Holder<ArrayList<Api2Special>> {
		public HHHolder(View v) {
			super(v);
			UnScrollGridView grid = ((UnScrollGridView) v);
			// Uses the same orientation rule as the split in onCreate, so header 2 holds only full
			// rows.
			grid.setNumColumns(Common.getPixels(getActivity()).isPortrait() ? 2 : 3);
			grid.setAdapter(mHHAdapter);
			grid.setSelector(R.drawable.drawable_transparent);
			grid.setOnItemClickListener(subjectItemClickListener);
		}
	} 
	
	class HHHHolder extends ImageRecyclerAdapter.HeaderFooterAdapter.Holder<ArrayList<Api2Special>> {
		public HHHHolder(View v) {
			super(v);
			UnScrollGridView grid = ((UnScrollGridView)v);
			// One column per leftover entry keeps the remainder on a single row. For example, 1
			// leftover gives 1 column.
			grid.setNumColumns(mHHHData.size());
			grid.setAdapter(mHHHAdapter);
			grid.setSelector(R.drawable.drawable_transparent);
			grid.setOnItemClickListener(subjectItemClickListener);
		}
	} 
	
	class FHolder extends ImageRecyclerAdapter.HeaderFooterAdapter.Holder<Object> {
		public FHolder(View v) {
			super(v);
		}
		@Override
		protected void bind(Object arrayList) {
			// The footer is shown only while a next page address exists.
			itemView.setVisibility(Common.stringHasContent(mUrl) ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
	public void onLoadMore() {
		// The busy flag is set before the async call, so repeated load-more events during a fetch
		// start no new request.
		if (!busy && !Common.stringIsEmpty(mUrl)) {
			busy = true;
			JsonEx.parseUrlAsync(mUrl, Api2Home.class, this);
		}
	}

	@Override
	public void OnJsonParsed(String url, Api2Home home) {
		// busy is cleared even when parsing fails, so a later load-more retries the same mUrl.
		if (home != null) {
			if (home.data != null)
				Collections.addAll(mData, home.data);
			mUrl = home.link.next;
			if (adapter != null) adapter.notifyDataSetChanged();
		} 
		busy = false;
	}
	
	@Override
	public void onDestroyView() {
		// Clearing the views lets runnables and callbacks that test for null skip work after the
		// view is gone.
		listview = null;
		adapter = null; 
		scroll = null;
		sliderPager = null;
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
    /**
     * Lists special entries as image-and-name cells, reusing recycled views through the HomeItem
     * tag. Images load at size 100.
     */
    public class HomeHeaderAdapter extends BaseAdapter<Api2Special> {
    	
    	public class HomeItem {
    		public ImageView image;
    		public TextView text;
    	}
    	
		public HomeHeaderAdapter(Activity context, List<Api2Special> data) {
			super(context, data, 0);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HomeItem home;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.home_subject_item, parent, false);
				home = new HomeItem();
				convertView.setTag(home);
				home.image = (ImageView) convertView.findViewById(R.id.image1);
				home.text = (TextView) convertView.findViewById(R.id.text1);
				home.text.setGravity(Gravity.CENTER);
			} else {
				home = (HomeItem) convertView.getTag();
			}

    		Api2Special item = (Api2Special) getItem(position);
			BitmapTask.loadBitmap(item.image, home.image,  100);
			home.text.setText(item.name);
			return convertView;
		}
	}
}
