/*
 * Shows a paged grid of images fetched from the URL passed in the "url" extra, and loads the next
 * page whenever the user scrolls to the end. onCreate builds the grid, its click handlers and a
 * scroll listener; that listener calls request, which uses BusyHelper so that only one load runs
 * at a time. Each load appends its parsed items to the shared data list and replaces baseUrl with
 * the next-page link. Rotation rebuilds the adapter over the same list, so loaded items survive
 * it.
 */
package com.nordebex.wallpaper;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.nordebex.wallpaper.controls.BusyHelper;
import com.nordebex.wallpaper.controls.ImageAdapter;
import com.nordebex.wallpaper.controls.ListBaseActivity;
import com.nordebex.wallpaper.controls.ListOnItemLongClickListener;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.HttpHelper;
import com.nordebex.wallpaper.library.Size;
import com.nordebex.wallpaper.model.Api2Item;
import com.nordebex.wallpaper.model.ApiList;
import com.nordebex.wallpaper.model.ApiSpecial;

import java.util.ArrayList;
import java.util.List;

public class TagsActivity extends ListBaseActivity {

	private ImageAdapter adapter = null;

	private List<Api2Item> data = null;

	private String baseUrl = null;
	
	private BusyHelper busy = null;
	
	private AbsListView.OnScrollListener listener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.tags);
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			baseUrl = bundle.getString("url");
		}
		// Without a URL there is nothing to page through, so the activity closes at once.
		if (baseUrl == null) {
			this.finish();
		} else {
			busy = new BusyHelper(this.findViewById(R.id.busyLayout));
			Size size = Common.getPixels(this, false);
			// The column count follows the screen shape: 1080x1920 gives 2 columns and 1920x1080
			// gives 4.
			int cols = 2;
			if (size.x > size.y) {
				cols = 4;
			}
			GridView grid1 = (GridView) this.findViewById(R.id.gridView1);
			grid1.setNumColumns(cols);
			this.data = new ArrayList<Api2Item>();
			this.adapter = new ImageAdapter(this, this.data);
			this.adapter.setNumColumns(cols);
			grid1.setAdapter(adapter);
			// A transparent selector hides the default press highlight.
			grid1.setSelector(new ColorDrawable(0));
			grid1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Opens the detail screen for the tapped item, passing its big image URL, its
					// detail and its small thumbnail.
					ApiList.Item item = (ApiList.Item) parent.getItemAtPosition(position);
					startActivity(new Intent(TagsActivity.this, DetailActivity.class).putExtra("url", item.image.big)
							.putExtra("detail", item.detail).putExtra("thumb", item.image.small));
				}
			});
			AdapterView.OnItemLongClickListener longClickListener = new ListOnItemLongClickListener(this);
			grid1.setOnItemLongClickListener(longClickListener);
			listener = new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Fires when the last visible position reaches the end; with first 10, visible
					// 6 and total 16, 16 >= 16 loads more. An empty grid also satisfies 0 + 0 >=
					// 0, which is how the first page gets requested. The busy check stops the
					// repeated onScroll calls from starting overlapping loads.
					if (firstVisibleItem + visibleItemCount >= totalItemCount) {
						if (!busy.isBusy()) {
							TagsActivity.this.request();
						}
					}
				}
			};
			grid1.setOnScrollListener(listener);
			grid1.setAdapter(adapter);
		}
	}

	private void request() {
		// A null or blank baseUrl means paging has ended.
		if (baseUrl == null || baseUrl.trim().length() == 0) {
			return;
		}
		busy.setBusy(true);	
		HttpHelper.requestAsync(this, baseUrl, true, new HttpHelper.OnComplateRequest() {
			public void onComplate(String html) {
				// A null response leaves data and baseUrl unchanged, so the next scroll to the end
				// retries the same URL.
				if (html != null) {
					ApiSpecial special = JSON.parseObject(html, ApiSpecial.class);
					TextView text1 = (TextView) TagsActivity.this.findViewById(R.id.textView1);
					// The title is taken from each page's name, so every page overwrites it.
					text1.setText(special.name);
					int count = special.data.size();
					for (int i = 0; i < count; i++) {
						TagsActivity.this.data.add((ApiList.Item) special.data.get(i));
					}
					TagsActivity.this.adapter.notifyDataSetChanged();
					// A missing link object makes this throw, and any exception ends paging.
					try {
						baseUrl = special.link.next;
					} catch (Exception e) {
						baseUrl = null;
						e.printStackTrace();
					}
					// An empty page ends paging even when it carries a next link.
					if (special.data.size() == 0) {
						baseUrl = null;
					}
				}
				// Busy is cleared in every case, which lets the scroll trigger fire again.
				busy.setBusy(false);
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Columns follow the new orientation; the existing data list is reused and the scroll
		// listener is reattached.
		int cols = 2;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			cols = 4;
		}
		GridView grid1 = (GridView) this.findViewById(R.id.gridView1);
		grid1.setNumColumns(cols);
		adapter = new ImageAdapter(this, data);
		adapter.setNumColumns(cols);
		grid1.setOnScrollListener(listener);
		grid1.setAdapter(adapter);
	}

}
