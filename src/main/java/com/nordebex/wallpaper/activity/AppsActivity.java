/*
 * Lists app entries loaded page by page from a JSON feed, mixed with ad entries fetched from
 * DevInit, and opens each one according to its type. request starts a load guarded by the busy
 * flag: with a feed URL it parses the feed, and OnJsonParsed may fetch a page of ads before fill
 * merges both; without a feed URL it fetches ads alone. fill keeps only supported feed types,
 * inserts the ads between them, stores the next-page URL and clears the busy flag. Scrolling to
 * the end calls request again, and a horizontal fling closes the activity.
 */
package com.nordebex.wallpaper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nordebex.DevInit;
import com.nordebex.GetAdListListener;
import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.controls.AppAdapter;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.library.Size;
import com.nordebex.wallpaper.model.Api2Apps;
import com.nordebex.wallpaper.model.Api2Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class AppsActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		JsonEx.OnJsonParsedListener<Api2Apps> {
	/**
	 * Feed entry types that fill keeps; ad entries are typed "dianle" by fill itself and bypass
	 * this set.
	 */
	private final HashSet<String> SupportList = new HashSet<String>();

	private AppAdapter mAdapter;
	private ArrayList<Api2Tag> mData;
	/**
	 * URL of the next feed page; fill replaces it with the feed's next link and clears it when a
	 * response has no data, which ends feed paging.
	 */
	private String mUrl;
	/**
	 * Next ad page to ask DevInit for; it becomes 0 once an ad page comes back empty, and after
	 * that no more ads are requested.
	 */
	private int _page = 1;

	private Size display;
	private GestureDetector gesture;

	public AppsActivity() {
		SupportList.add("special");
		SupportList.add("game");
		SupportList.add("shop");
		SupportList.add("soft");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mData = new ArrayList<Api2Tag>();
		mAdapter = new AppAdapter(this, mData);
		mAdapter.setRemark(false);

		ListView listView = new ListView(this);
		listView.setId("app.list".hashCode());
		listView.setSelector(R.drawable.drawable_transparent);
		listView.setCacheColorHint(0);
		listView.setDividerHeight(0);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		setContentView(listView);

		mUrl = getIntent().getStringExtra("url");
		String title = getIntent().getStringExtra("name");
		setTitle(title);
		request();

		display = Common.getPixels(this);
		gesture = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityx, float velocityy) {
				return flingClose(e1, e2, velocityx, velocityy);
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// This fires on every scroll callback once the last row is visible, including for
				// the empty list at start; the busy check in request keeps loads from overlapping.
				if (firstVisibleItem + visibleItemCount >= totalItemCount) {
					request();
				}
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When a fling closes the activity, the event is turned into a cancel so the list does not
		// also treat it as a tap or a scroll.
		if (gesture.onTouchEvent(ev)) {
			ev.setAction(MotionEvent.ACTION_CANCEL);
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean flingClose(MotionEvent e1, MotionEvent e2, float velocityx, float velocityy) {
		if (Common.flingCloseWithX(e1, e2, velocityx, velocityy, display)) {
			Common.finishActiivyWithToast(this);
			return true;
		}
		return false;
	}

	private void request() {
		if (isBusy()) {
			return;
		}
		if (!Common.stringIsEmpty(mUrl)) {
			setBusy(true);
			JsonEx.parseUrlAsync(mUrl, Api2Apps.class, this);
		} else if (_page > 0) {
			setBusy(true);
			dianle(null);
		}
	}

	void fill(Api2Apps apps, List list) {
		// index starts at the last row that existed before this batch, so the first ad lands two
		// rows later.
		int index = mData.size() - 1;
		if (apps != null) {
			mUrl = apps.data != null ? apps.link.next : null;
			if (apps.data != null) {
				for (Api2Tag item : apps.data) {
					if (SupportList.contains(item.type)) {
						mData.add(item);
					}
				}
			}
		}
		if (list != null) {
			String type = getIntent().getStringExtra("type");
			boolean foundGame = "game".equals(type);

			// Interleave ad entries among the loaded items, one every other position
			for (Object obj : list) {
				try {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> item = (HashMap<String, Object>) obj;
					// In the game category, only ads whose ad_type is 1 or 2 are shown.
					if (foundGame) {
						String structType = (String) item.get("ad_type");
						if (!"1".equals(structType) && !"2".equals(structType)) {
							continue;
						}
					}
					// For example, an empty list gets feed items [a, b, c] and index starts at -1;
					// ads go to 1 and 3, giving [a, X, b, Y, c], and any later ad that passes the
					// end is clamped so it is appended.
					index += 2;
					if (index >= mData.size()) {
						index = mData.size();
					}
					Api2Tag tag = new Api2Tag();
					// A missing key or a non-numeric number or param throws, and the catch skips
					// only that ad.
					tag.name = item.get("name").toString();
					tag.url = tag.name;
					tag.text = String.format("大小：%s", item.get("size").toString());
					tag.describe = item.get("description").toString();
					tag.remark = item.get("text").toString();
					tag.image = item.get("icon").toString();
					tag.screenshot = JsonEx.parse(item.get("thumbnail").toString(), String[].class);
					tag.detail = item.get("pack_name").toString();
					tag.tid = Integer.parseInt(item.get("number").toString());
					tag.total = Integer.parseInt(item.get("param").toString());
					tag.type = "dianle";
					mData.add(index, tag);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		mAdapter.notifyDataSetChanged();
		setBusy(false);
	}

	void dianle(final Api2Apps apps) {
		DevInit.getList(this, _page, 20, new GetAdListListener() {
			@Override
			public void getAdListFailed(String message) {
				// When the ad request fails, the feed items are still shown and _page stays the
				// same, so the next request asks for the same ad page again.
				fill(apps, null);
			}

			@Override
			public void getAdListSucceeded(List list) {
				// An empty ad page sets _page to 0, which stops all further ad requests.
				_page = list.size() > 0 ? _page + 1 : 0;
				fill(apps, list);
			}
		});
	}

	@Override
	public void OnJsonParsed(String url, Api2Apps data) {
		// Ads are fetched after each feed page until they run out; dianle passes the feed result
		// on to fill.
		if (_page <= 0) {
			fill(data, null);
		} else {
			dianle(data);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row id is used as the index into mData, so AppAdapter must report positions as ids.
		Api2Tag item = mData.get((int) id);
		if ("shop".equalsIgnoreCase(item.type)) {
			Common.goWeb(this, item.detail, item.name);
		} else if ("game".equalsIgnoreCase(item.type) || "soft".equalsIgnoreCase(item.type)
				|| "dianle".equalsIgnoreCase(item.type)) {
			Intent intent = new Intent(this, AppActivity.class);
			LoveApplication loveApplication = LoveApplication.current();
			// The whole mixed list is passed on; AppActivity drops entries that cannot be
			// installed and remaps this index.
			loveApplication.putDictionary("data", mData);
			intent.putExtra("index", (int) id);
			startActivity(intent);
		} else if ("other".equalsIgnoreCase(item.type)) {
			Common.goWeb(this, item.detail, item.name);
		}
	}
}
