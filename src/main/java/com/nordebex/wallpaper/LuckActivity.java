/*
 * Shows a grid of up to 24 images fetched from the URL in the "url" extra, and finishes at once if
 * none is given. reset loads the list through HttpHelper.requestAsync behind the waiting dialog.
 * The refresh button stays hidden until 3 seconds after each response, then appears and shakes
 * every 5 seconds. Runnables posted to mHandler drive that timing, the scroll listener pauses it
 * while the user drags, and onDestroy cancels it. The grid has 2 columns, or 4 in landscape, and
 * is rebuilt on rotation.
 */
package com.nordebex.wallpaper;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.alibaba.fastjson.JSON;
import com.nordebex.wallpaper.controls.ImageAdapter;
import com.nordebex.wallpaper.controls.ListBaseActivity;
import com.nordebex.wallpaper.controls.ListOnItemLongClickListener;
import com.nordebex.wallpaper.library.CacheHelper;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.HttpHelper;
import com.nordebex.wallpaper.library.Size;
import com.nordebex.wallpaper.model.Api2Item;
import com.nordebex.wallpaper.model.ApiList;

import java.util.ArrayList;
import java.util.List;

public class LuckActivity extends ListBaseActivity {

	private ImageAdapter adapter = null;
	private List<Api2Item> data = null;
	private String baseUrl = null;
	/**
	 * True once runnable1 has revealed the button; only then does scrolling change its visibility.
	 */
	private boolean isshow = false;

	private AbsListView.OnScrollListener listener = null;
	private TranslateAnimation animation = null;
	private Runnable runnable;
	private View btn = null;
	private Runnable runnable1 = null;
	private Handler mHandler = new Handler();

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.luck);

        Bundle b1 = this.getIntent().getExtras();
    		if (b1 != null) {
            baseUrl = b1.getString("url");
    		}

    		if (baseUrl == null) {
    			finish();

    		} else {
    			// Pressing the button reloads with the cache for baseUrl cleared, so a fresh list
    			// is fetched.
    			btn = findViewById(R.id.button1);
    			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					reset(true);
				}
            });

    	    		Size size = Common.getPixels(this, false);

	    		int cols = 2;
	    	    	// A width greater than the height, for example 800 by 480, gives 4 columns;
	    	    	// otherwise the grid keeps 2.
	    	    	if (size.x > size.y) {
	    	    		cols = 4;
	    	    	}
	    	    	GridView grid1 = (GridView)findViewById(R.id.gridView1);
	    	    	grid1.setNumColumns(cols);

	    			data = new ArrayList<Api2Item>();
	    			adapter = new ImageAdapter(this, data);
	        		adapter.setNumColumns(cols);
	    	    	grid1.setAdapter(adapter);
	    	    	grid1.setSelector(new ColorDrawable(0));
	    	    	grid1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	                @Override
	                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                		ApiList.Item item = (ApiList.Item)parent.getItemAtPosition(position);
	                		// Opens the detail screen with the large image URL, the detail data
	                		// and the small image as a thumbnail.
	                		startActivity(new Intent(LuckActivity.this, DetailActivity.class).putExtra("url", item.image.big)
	                				.putExtra("detail", item.detail).putExtra("thumb", item.image.small));
	                }
	        });

	    		AdapterView.OnItemLongClickListener longClickListener = new ListOnItemLongClickListener(this);
	    		grid1.setOnItemLongClickListener(longClickListener);

	    	    	listener = new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// While the button is shown, it is hidden during a touch-drag and made visible
					// in the idle and fling states.
					if (isshow) {
						btn.setVisibility(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL ? View.GONE: View.VISIBLE);
					}
					// Any scroll state cancels the pending shake. The shake is rescheduled 5
					// seconds later unless the user is still dragging.
					mHandler.removeCallbacks(runnable);
					if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
						mHandler.postDelayed(runnable, 5000);
					}
				}
	
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
				}
			};
			grid1.setOnScrollListener(listener);

        		// Moves the button down by up to 20% of its own height. CycleInterpolator(2) over
        		// 500 ms makes it swing back and forth twice and end where it started.
        		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0.2f);

        		animation.setInterpolator(new CycleInterpolator(2));
        		animation.setDuration(500);

			runnable = new Runnable() {
				public void run() {
					btn.startAnimation(animation);

					// Reposts itself, so the shake repeats every 5 seconds until reset, the scroll
					// listener or onDestroy removes it.
					mHandler.postDelayed(runnable, 5000);
				}
			};

			// Reveals the button, starts the shake cycle and enables the scroll-driven hiding.
			runnable1 = new Runnable() {
				public void run() {
					btn.setVisibility(View.VISIBLE);
				        mHandler.postDelayed(runnable, 5000);
				        isshow = true;
				}
			};

			reset(false);
    		}
    }

	/**
	 * Hides the button and stops the shake before the request, so neither runs while the list
	 * loads.
	 */
	private void reset(boolean clear) {
		btn.setVisibility(View.GONE);

		if (clear) {
			// 清除缓存数据
			CacheHelper.clearCache(LuckActivity.this, baseUrl);
		}

    			((GridView)findViewById(R.id.gridView1)).setSelection(0);
	      btn.clearAnimation();
	      mHandler.removeCallbacks(runnable);

		waitingDialog.show();
		HttpHelper.requestAsync(this, baseUrl, true, new HttpHelper.OnComplateRequest() {
            @Override
            public void onComplate(String html) {
              	waitingDialog.cancel();

              	if (html != null) {
	        			// The list is cleared before parsing, so a parse error leaves an empty
	        			// grid. At most 24 items are kept; for example, 30 returned items give 24.
	        			data.clear();
	        			try {
		                ApiList special = JSON.parseObject(html, ApiList.class);
						int count = special.data.size();
						for (int i = 0; i < count && i < 24; i++) {
							data.add(special.data.get(i));
						}

						isshow = false;
						adapter.notifyDataSetChanged();
						((GridView)findViewById(R.id.gridView1)).setSelection(0);

					} catch (Exception e) { e.printStackTrace(); adapter.notifyDataSetChanged(); }
              	}

			// Posted even when html is null, so the refresh button always reappears and allows
			// another try.
			mHandler.postDelayed(runnable1, 3000);
            }
        });
	}

	@Override
	protected void onDestroy() {
		// 按钮的显示和抖动不再继续
		mHandler.removeCallbacks(runnable1);
		// runnable reposts itself, so it must be removed here for the shake to stop after
		// destruction.
		mHandler.removeCallbacks(runnable);
		super.onDestroy();
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);

        int cols = 2;
    	if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		cols = 4;
    	}
    	GridView grid1 = (GridView)this.findViewById(R.id.gridView1);
		grid1.setNumColumns(cols);

		// A new adapter with the new column count is built over the same data list, and the scroll
		// listener is attached again.
		adapter = new ImageAdapter(this, data);
    	adapter.setNumColumns(cols);
    		grid1.setOnScrollListener(listener);

    		grid1.setAdapter(adapter);
    }
}
