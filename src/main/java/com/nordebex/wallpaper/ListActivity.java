/*
 * Shows a paged wallpaper listing in three tabs (newest, hot and tags), fed by JSON fetched from
 * the URL passed in the starting intent under "url". onCreate wires three grids to adapters over
 * the activity's lists. The scroll listeners on the newest and hot grids call request when the
 * last item is in view and no load is running. request fetches a page asynchronously and parses it
 * as ApiList; the first response fills the title, hot URL, tags, colour choices and colour button,
 * and every response appends to its tab's list and stores the next page URL. Picking a colour
 * clears every list and bumps colorVersion, so any response started before the pick is dropped and
 * replaced by a fresh newest request.
 */
package com.nordebex.wallpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.nordebex.wallpaper.controls.BusyHelper;
import com.nordebex.wallpaper.controls.ImageAdapter;
import com.nordebex.wallpaper.controls.ListBaseActivity;
import com.nordebex.wallpaper.controls.ListOnItemLongClickListener;
import com.nordebex.wallpaper.controls.BaseAdapter;
import com.nordebex.wallpaper.library.CacheHelper;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.CustomDialog;
import com.nordebex.wallpaper.library.HttpHelper;
import com.nordebex.wallpaper.library.ImageBaseAdapter;
import com.nordebex.wallpaper.library.Size;
import com.nordebex.wallpaper.model.Api2Item;
import com.nordebex.wallpaper.model.ApiList;
import com.nordebex.wallpaper.model.ApiList.Color;
import com.nordebex.wallpaper.model.ApiList.Item;
import com.nordebex.wallpaper.model.ApiTag.Tag;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ListActivity extends ListBaseActivity {
	private BusyHelper busy;
	private CustomDialog colorDialog;
	private ImageAdapter newestAdapter = null, hotAdapter = null;
	private TagsAdapter tagsAdapter = null;
	private ColorAdapter colorAdapter = null;
	/**
	 * Lists the adapters read from; after onCreate they are only cleared or appended to, never
	 * reassigned.
	 */
	private List<Api2Item> newestData = null, hotData = null;
	private List<Color> colorData = null;
	private List<Tag> tagsData = null;
	/**
	 * Next page to load for each tab; null ends paging because request returns early on a null or
	 * blank URL. hotUrl stays null until the first response sets it.
	 */
	private String newestUrl = null, hotUrl = null;
	/**
	 * True until the first successfully parsed response after creation or after a colour pick;
	 * that response builds the header, tags and colour list.
	 */
	private boolean isFirst = true;
	/**
	 * Raised by one on each colour pick and captured by request. Example: a request starts at
	 * version 0, the user picks a colour so it becomes 1, and the callback sees 0 != 1, discards
	 * its html and requests newestUrl instead.
	 */
	private int colorVersion = 0;
	private AbsListView.OnScrollListener newestListener = null, hotListener = null;
	/**
	 * Type codes passed to request to choose which list a page is appended to.
	 */
	private final int NEWEST = 0, HOT = 1;
	private ScrollView empty;
	/**
	 * Per-tab flags read by the tab change listener to show or hide the shared empty view.
	 */
	private boolean emptytags = false, emptynews = false, emptyhot = false;
	private final String tabNewest = "A", tabHot = "B", tabTags = "C";
	/**
	 * Set after a parse failure; while true, request does nothing until the retry button clears
	 * it.
	 */
	private boolean isError = false;
	private TabHost tabhost;

	/**
	 * Renders each colour as a bare ImageView whose bitmap comes from the asset
	 * "color/<name>.png"; a failed open or decode is printed and the view is returned without a
	 * new bitmap.
	 */
	protected class ColorAdapter extends BaseAdapter<Color> {
		AssetManager asset = getAssets();

		public ColorAdapter(Activity context, List<Color> data, int resource) {
			super(context, data, resource);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = new ImageView(mContext);
			Color color = listData.get(position);
			ImageView image = (ImageView) convertView;
			try {
				InputStream stream = asset.open("color/" + color.name + ".png");
				image.setImageBitmap(BitmapFactory.decodeStream(stream));
				stream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * Tag cells whose image is a square sized from the screen width divided by cols.
	 */
	protected class TagsAdapter extends ImageBaseAdapter<Tag> {
		private Size displayPixels = null;
		private int cols = 4;

		public int getCols() {
			return cols;
		}

		/**
		 * Stores twice the grid column count. With 2 grid columns cols becomes 4, so each image is
		 * displayPixels.x / 4 on each side; with 4 columns it is displayPixels.x / 8.
		 */
		public void setCols(int cols) {
			this.cols = cols * 2;
		}

		public TagsAdapter(Activity context, List<Tag> data, int resource) {
			super(context, data, resource);
			displayPixels = Common.getReSize(mContext);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView image;
			TextView text;
			if (convertView == null) {
				convertView = mInflater.inflate(resourceId, parent, false);

				image = (ImageView) convertView.findViewById(R.id.imageView1);
				text = (TextView) convertView.findViewById(R.id.textView1);
				// Size and margins are applied only when a view is first inflated; recycled views
				// keep the layout they were given then.
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						displayPixels.x / cols, displayPixels.x / cols);
				lp.gravity = Gravity.CENTER;
				lp.setMargins(5, 5, 5, 5);

				image.setLayoutParams(lp);
			} else {
				image = (ImageView) convertView.findViewById(R.id.imageView1);
				text = (TextView) convertView.findViewById(R.id.textView1);

			}
			ProgressBar prog = (ProgressBar) convertView.findViewById(R.id.progressBar1);
			Tag tag = listData.get(position);
			// The state from getBitmapState decides the spinner and scale type: one state shows
			// the progress bar, and the rest hide it, one using CENTER_CROP and three FIT_CENTER.
			int state = getBitmapState(tag.image);
			switch (state) {
			case 4099:
				prog.setVisibility(View.VISIBLE);
				break;
			case 8193:
				image.setScaleType(ScaleType.CENTER_CROP);
				prog.setVisibility(View.GONE);
				break;
			case 8194:
			case 8195:
			case 8196:
				image.setScaleType(ScaleType.FIT_CENTER);
				prog.setVisibility(View.GONE);
				break;
			default:
				prog.setVisibility(View.GONE);
				break;
			}

			// The bitmap is set whatever the state, so a cell shows whatever getBitmap returns
			// while loading.
			image.setImageBitmap(getBitmap(tag.image));
			text.setText(tag.name);

			return convertView;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		Bundle extras = getIntent().getExtras();
		empty = (ScrollView) findViewById(R.id.empty);
		if (extras != null)
			newestUrl = extras.getString("url");
		// finish() does not end onCreate, so the setup below still runs; with newestUrl null,
		// request returns early and nothing is fetched.
		if (newestUrl == null)
			this.finish();

		initTabbar();

		busy = new BusyHelper(findViewById(R.id.busyLayout));

		OnItemClickListener clickListener = new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The detail screen gets the big image URL, the detail value and the small image
				// as its thumbnail.
				Item item = (Item) parent.getItemAtPosition(position);
				startActivity(new Intent(ListActivity.this, DetailActivity.class).putExtra("url", item.image.big)
						.putExtra("detail", item.detail).putExtra("thumb", item.image.small));

			}
		};
		OnItemLongClickListener longClickListener = new ListOnItemLongClickListener(ListActivity.this);
		// Two columns normally, four when the screen is wider than it is tall.
		int cols = 2;
		Size dispsize = Common.getPixels(this);
		if (dispsize.x > dispsize.y)
			cols = 4;

		GridView grid1 = (GridView) findViewById(R.id.gridviewoflist);
		grid1.setNumColumns(cols);

		newestData = new ArrayList<Api2Item>();
		newestAdapter = new ImageAdapter(ListActivity.this, newestData);
		newestAdapter.setNumColumns(cols);
		grid1.setAdapter(newestAdapter);
		// 去掉点击背景效果
		grid1.setSelector(new ColorDrawable(0));
		grid1.setOnItemClickListener(clickListener);
		grid1.setOnItemLongClickListener(longClickListener);

		newestListener = new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Also true for an empty grid (0 + 0 >= 0), so this is what starts the first load;
				// the busy check stops a second request while one is running.
				if (firstVisibleItem + visibleItemCount >= totalItemCount && !busy.isBusy())
					request(newestUrl, NEWEST);
			}
		};
		grid1.setOnScrollListener(newestListener);

		GridView grid2 = (GridView) findViewById(R.id.gridviewoflist2);
		grid2.setNumColumns(cols);

		hotData = new ArrayList<Api2Item>();

		hotAdapter = new ImageAdapter(ListActivity.this, hotData);
		hotAdapter.setNumColumns(cols);

		grid2.setAdapter(hotAdapter);

		grid2.setSelector(new ColorDrawable(0));
		grid2.setOnItemClickListener(clickListener);
		grid2.setOnItemLongClickListener(longClickListener);
		// 滚动监听
		hotListener = new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Does nothing until the first newest response has set hotUrl.
				if (firstVisibleItem + visibleItemCount >= totalItemCount && !busy.isBusy())
					request(hotUrl, HOT);

			}
		};
		// 设置监听 图片缓存加载
		grid2.setOnScrollListener(hotListener);
		
		GridView grid3 = (GridView) findViewById(R.id.gridTags);
		grid3.setNumColumns(cols);
		tagsData = new ArrayList<Tag>();
		tagsAdapter = new TagsAdapter(this, tagsData, R.layout.list_tag);
		tagsAdapter.setCols(cols);
		grid3.setAdapter(tagsAdapter);
		grid3.setSelector(new ColorDrawable(0));
		grid3.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Tag tag = (Tag) parent.getItemAtPosition(position);
				// Opens another listing for the tag's own URL.
				Common.goList(ListActivity.this, tag.url);

			}
		});

		initColorSelector();

	}

	private void initTabbar() {
		tabhost = (TabHost) findViewById(android.R.id.tabhost);
		tabhost.setup();

		LinearLayout l1 = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.list_tab_header, null);
		((TextView) l1.findViewById(R.id.text1)).setText(R.string.news);
		// Tags "A", "B" and "C" link each header to its grid and are compared again in request.
		tabhost.addTab(tabhost.newTabSpec(tabNewest).setIndicator(l1).setContent(R.id.gridviewoflist));

		LinearLayout l11 = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.list_tab_header, null);
		((TextView) l11.findViewById(R.id.text1)).setText(R.string.hot);
		tabhost.addTab(tabhost.newTabSpec(tabHot).setIndicator(l11).setContent(R.id.gridviewoflist2));

		LinearLayout l12 = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.list_tab_header, null);
		((TextView) l12.findViewById(R.id.text1)).setText(R.string.otherclass);
		tabhost.addTab(tabhost.newTabSpec(tabTags).setIndicator(l12).setContent(R.id.gridTags));

		tabhost.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// The tabs share one empty view, so it is re-shown or hidden from the selected
				// tab's flag on every switch; an unmatched id hides it.
				boolean em = false;
				if (tabId.equalsIgnoreCase(tabNewest)) {
					em = emptynews;
				} else if (tabId.equalsIgnoreCase(tabHot)) {
					em = emptyhot;
				} else if (tabId.equalsIgnoreCase(tabTags)) {
					em = emptytags;
				}

				if (em)
					empty.setVisibility(View.VISIBLE);
				else
					empty.setVisibility(View.GONE);
			}
		});
	}

	private void initColorSelector() {
		ImageButton imgbtn = (ImageButton) findViewById(R.id.imageButton1);
		imgbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// colorDialog is created below, before any click can reach this listener.
				colorDialog.show();
			}
		});

		colorDialog = new CustomDialog(this);
		colorDialog.windowDeploy(1000, -1000);
		colorDialog.setCanceledOnTouchOutside(true);
		colorDialog.setContentView(R.layout.dialog_color);
		GridView grid = (GridView) colorDialog.findViewById(R.id.gridView1);
		grid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				colorDialog.cancel();

				Color color = (Color) parent.getItemAtPosition(position);

				// Resets paging to the chosen colour's URL and restarts the header setup;
				// colorData is cleared because the next first response refills it. No request
				// starts here; a request still in flight sees the changed version and requests
				// newestUrl.
				isFirst = true;
				colorVersion++;
				emptytags = false;
				emptynews = false;
				emptyhot = false;
				newestUrl = color.url;
				hotUrl = null;
				newestData.clear();
				hotData.clear();
				colorData.clear();
				tagsData.clear(); 
				colorAdapter.notifyDataSetChanged();
				newestAdapter.notifyDataSetChanged();
				hotAdapter.notifyDataSetChanged();
				tagsAdapter.notifyDataSetChanged();

				// Switches back to the newest tab, which the new URL feeds.
				tabhost.setCurrentTab(0);
			}
		});
		colorData = new ArrayList<Color>();
		colorAdapter = new ColorAdapter(this, colorData, 0);
		grid.setAdapter(colorAdapter);
		// Must come after setOnClickListener, which makes the view clickable; the button stays
		// inert until the first response fills the colour list.
		imgbtn.setClickable(false);
	}

	private void request(final String url, final int type) {
		if (isError || url == null || url.trim().length() == 0)
			return;

		// The waiting dialog appears only while the current tab's list is empty, i.e. for its
		// first page; the busy helper's display is turned off meanwhile and turned back on when
		// the response arrives.
		if (tabhost.getCurrentTabTag() == tabNewest) {
			if (newestData.size() == 0) {
				waitingDialog.show();
				busy.setShow(false);
			}
		} else if (tabhost.getCurrentTabTag() == tabHot) {
			if (hotData.size() == 0) {
				waitingDialog.show();
				busy.setShow(false);
			}
		}
		busy.setBusy(true);
		// Captured so the callback can tell whether a colour was picked while this request was
		// running.
		final int version = colorVersion;

		HttpHelper.requestAsync(ListActivity.this, url, true, new HttpHelper.OnComplateRequest() {
			public void onComplate(String html) {
				// Closed for every response, including a null or stale one.
				waitingDialog.cancel();
				// Stale response: busy is released first so the new request for the current colour
				// can run.
				if (version != colorVersion) {
					busy.setShow(true);
					busy.setBusy(false);
					request(newestUrl, NEWEST);
					return;
				}
				// A null html skips parsing and falls through to the busy reset below.
				if (html != null) {
					try {
						final ApiList als = JSON.parseObject(html, ApiList.class);
						if (isFirst) {
							isFirst = false;
							TextView title = (TextView) findViewById(R.id.textView1);

							title.setText(als.name);
							hotUrl = als.url.hot;

							// Null tags hide the third tab header (the third tab added); an empty
							// list marks the tags tab empty instead.
							if (als.tags != null) {
								int count = als.tags.size();
								for (int i = 0; i < count; i++) {
									tagsData.add(als.tags.get(i));
								}
								if (count == 0)
									emptytags = true;
								if (emptytags)
									empty.setVisibility(View.VISIBLE);
								else
									empty.setVisibility(View.GONE);
								tagsAdapter.notifyDataSetChanged();
							} else {
								tabhost.getTabWidget().getChildAt(2).setVisibility(View.GONE);
							}

							for (int i = 0; i < als.colorlist.size(); i++) {
								colorData.add(als.colorlist.get(i));
							}
							colorAdapter.notifyDataSetChanged();

							ImageButton imageButton = (ImageButton) findViewById(R.id.imageButton1);
							imageButton.setClickable(true);

							try {

								InputStream stream = getAssets().open("color/" + als.color + ".png");
								imageButton.setImageBitmap(BitmapFactory.decodeStream(stream));
								stream.close();
							} catch (Exception e) {
								e.printStackTrace();
							}

							if (als.data.size() == 0)
								empty.setVisibility(View.VISIBLE);
							else
								empty.setVisibility(View.GONE);

						}

						switch (type) {
						case NEWEST:
							for (Item item : als.data) {
								newestData.add(item);
							}

							try {
								// A missing link throws and is caught here, ending paging; a page
								// with no items also ends it. Example: 20 items with a next link
								// sets newestUrl to it, while 0 items sets it to null and
								// scrolling stops requesting.
								newestUrl = als.link.next;
							} catch (Exception e) {
								newestUrl = null;
								e.printStackTrace();
							}

							if (als.data.size() == 0)
								newestUrl = null;

							// Counts the whole accumulated list, so an empty later page does not
							// mark a filled tab empty.
							emptynews = newestData.size() == 0;
							if (emptynews)
								empty.setVisibility(View.VISIBLE);
							else
								empty.setVisibility(View.GONE);

							newestAdapter.notifyDataSetChanged();
							break;
						case HOT:

							for (Item item : als.data) {
								hotData.add(item);
							}

							emptyhot = hotData.size() == 0;
							if (emptyhot)
								empty.setVisibility(View.VISIBLE);
							else
								empty.setVisibility(View.GONE);

							hotUrl = als.link.next;

							hotAdapter.notifyDataSetChanged();
							break;
						}

					} catch (Exception e) {
						e.printStackTrace();

						// Blocks further loads until the user chooses: retry clears the flag and
						// repeats this url and type, discard finishes the activity.
						isError = true;

						new AlertDialog.Builder(ListActivity.this).setTitle(R.string.turnerror)
								.setMessage(R.string.jsonfail)
								.setPositiveButton(R.string.needtry, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										isError = false;
										request(url, type);
									}
								}).setNegativeButton(R.string.crop_discard_text, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										ListActivity.this.finish();
									}
								}).create().show();
						// Called for the URL whose response failed to parse, before the user
						// answers the dialog.
						CacheHelper.clearCache(ListActivity.this, url);
						Common.showMessage(ListActivity.this, R.string.jsonfail);
					}

				}
				// Reached for every non-stale response, including null html and parse failures, so
				// scrolling can request again.
				busy.setShow(true);
				busy.setBusy(false);
			}

		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Column count from orientation: 4 in landscape, otherwise 2.
		int cols = 2;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			cols = 4;

		GridView grid1 = (GridView) findViewById(R.id.gridviewoflist);
		grid1.setNumColumns(cols);
		// New adapters are built over the same list fields with the new column count, and the
		// scroll listeners are attached again so paging continues.
		newestAdapter = new ImageAdapter(ListActivity.this, newestData);
		newestAdapter.setNumColumns(cols);
		grid1.setOnScrollListener(newestListener);
		grid1.setAdapter(newestAdapter);

		GridView grid2 = (GridView) findViewById(R.id.gridviewoflist2);
		grid2.setNumColumns(cols);
		hotAdapter = new ImageAdapter(ListActivity.this, hotData);
		hotAdapter.setNumColumns(cols);
		grid2.setOnScrollListener(hotListener);
		grid2.setAdapter(hotAdapter);

		GridView grid3 = (GridView) findViewById(R.id.gridTags);
		grid3.setNumColumns(cols);
		// A new TagsAdapter re-reads the screen size in its constructor, and setCols re-derives
		// the cell size for the new column count.
		tagsAdapter = new TagsAdapter(this, tagsData, R.layout.list_tag);
		tagsAdapter.setCols(cols);
		grid3.setAdapter(tagsAdapter);

	}
}
