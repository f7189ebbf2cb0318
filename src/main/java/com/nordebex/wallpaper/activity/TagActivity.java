/*
 * Shows a paged image grid whose first page comes from one of three intent extras: a url to fetch,
 * an image file uploaded to a search endpoint, or a key for a list kept in the application
 * dictionary. Every source ends in OnJsonParsed, which appends the items to mData, records the tag
 * id and follow state, and replaces mUrl with the response's next-page link. Later load-more calls
 * go through request() and continue from that link. The mLoading and busy flags together keep
 * those requests from overlapping. When the response carries a tag id, an options menu item
 * toggles following the tag with a POST, and a horizontal fling closes the screen.
 */
package com.nordebex.wallpaper.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayoutManager;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.controls.ListOnItemLongClickBaseListener;
import com.nordebex.wallpaper.controls.LoadMoreRecyclerView;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Http;
import com.nordebex.wallpaper.library.HttpEx;
import com.nordebex.wallpaper.library.ImageRecyclerAdapter;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.library.Size;
import com.nordebex.wallpaper.model.Api2Item;
import com.nordebex.wallpaper.model.Api2List;
import com.nordebex.wallpaper.model.Api2Result;
import com.nordebex.wallpaper.model.Api2User;
import com.nordebex.wallpaper.oauth.OAuth;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

public class TagActivity extends BaseActivity implements
		LoadMoreRecyclerView.OnLoadMoreListener, AdapterView.OnItemClickListener, JsonEx.OnJsonParsedListener<Api2List> {

	protected ImageRecyclerAdapter.HeaderFooterAdapter mAdapter;
	/**
	 * The same list object backs mAdapter: responses append to it and a successful history delete
	 * removes from it.
	 */
	protected ArrayList<Api2Item> mData;
	/**
	 * Holds the next page to load; null or empty means there are no more pages, which also hides
	 * the footer.
	 */
	protected String mUrl = null;
	private GridLayoutManager grid;
	private Size display;
	private GestureDetector gesture;
	/**
	 * Tag id from the latest response; the follow menu item exists only while it is above zero.
	 */
	private int mId = 0;
	private boolean followed = false;
	private boolean isDelete = false;
	/**
	 * Set in request() and cleared at the top of OnJsonParsed, so it covers exactly one
	 * outstanding page request.
	 */
	private boolean mLoading;

	/**
	 * Hook run when a non-null response arrives while mData is still empty, before that response's
	 * items are added.
	 */
	protected void onFirstLoaded(Api2List data) {

	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.close_enter, R.anim.close_exit);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The label depends on followed, and invalidateOptionsMenu after a toggle rebuilds the
		// menu so it flips.
		if (mId > 0) {
			MenuItem item = menu.add(0, 1, 0, this.followed ? "\u53d6\u6d88\u5173\u6ce8" : "\u5173\u6ce8");
			MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			// The follow request is sent only when loginAsk returns true.
			if (OAuth.current().loginAsk(this, 12289, "\u5173\u6ce8\u6807\u7b7e")) {
				final String op = this.followed ? "\u53d6\u6d88\u5173\u6ce8" : "\u5173\u6ce8";
				String url = LoveApplication.current().api2Index.user.follow.tag.create;
				if (this.followed) {
					url = LoveApplication.current().api2Index.user.follow.tag.remove;
				}
				// For example, a tag id of 42 posts "tag_id=42" to either the create or the remove
				// url.
				String post = "tag_id=" + this.mId;
				this.setBusy(true);
				JsonEx.parseUrlByPostAsync(url, post, Api2User.Api2UserResult.class, new JsonEx.OnJsonParsedListener<Api2User.Api2UserResult>() {
					@Override
					public void OnJsonParsed(String url, Api2User.Api2UserResult result) {
						TagActivity.this.setBusy(false);
						// Only when handleApiReuslt returns true is followed flipped and the menu
						// rebuilt; the static refresh flags on the two other activities are also
						// raised.
						if (Common.handleApiReuslt(TagActivity.this, result, op + "\u6210\u529f", op + "\u5931\u8d25")) {
							TagActivity.this.followed = !TagActivity.this.followed;
							TagActivity.this.invalidateOptionsMenu();
							UserInfoActivity.refresh = true;
							UserFollowTagActivity.refresh = true;
						}
					}
				});
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		// Any exception from the refresh is dropped; mAdapter is still null here when onCreate
		// returned early.
		try {
			mAdapter.notifyDataSetChanged();
		} catch (Exception ignored) {
		}
		super.onResume();
	}

	/**
	 * Subclass hook: a non-null holder takes precedence for that view type, and null falls through
	 * to this class's own choice.
	 */
	protected ImageRecyclerAdapter.HeaderFooterAdapter.Holder genHolder(ViewGroup parent, int viewType) {
		return null;
	}

	/**
	 * Subclass hook for adding headers; it runs before the footer is added.
	 */
	protected void addHolder(ImageRecyclerAdapter.HeaderFooterAdapter adapter) {

	}

	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		overridePendingTransition(R.anim.open_enter, R.anim.open_exit);
		String ir_file = this.getIntent().getStringExtra("ir_file");
		mUrl = this.getIntent().getStringExtra("url");
		String list = this.getIntent().getStringExtra("list");
		// With none of the three sources present there is nothing to show, so the screen closes at
		// once.
		if (Common.stringIsEmpty(mUrl) && Common.stringIsEmpty(ir_file) && Common.stringIsEmpty(list)) {
			finish();
			return;
		}

		final LayoutInflater inflater = LayoutInflater.from(this);
		isDelete = this.getIntent().getBooleanExtra("delete", false);
		LoadMoreRecyclerView listview = new LoadMoreRecyclerView(this);
		mData = new ArrayList<>();
		mAdapter = new ImageRecyclerAdapter.HeaderFooterAdapter(this, mData) {
			@Override
			protected Intent clickIntent(int position) {
				return super.clickIntent(position);
			}

			@Override
			protected ImageRecyclerAdapter.HeaderFooterAdapter.Holder holder(
					ViewGroup parent, int viewType) {

				// Order of choice: the subclass holder, then the list footer for view type 1, then
				// the base adapter's holder.
				ImageRecyclerAdapter.HeaderFooterAdapter.Holder holder = TagActivity.this.genHolder(parent, viewType);
				if (holder == null) {
					switch (viewType) {
						case 1:
							holder = new FooterHolder(
									inflater.inflate(R.layout.list_footer,
											parent, false));
							break;
					}
					if (null == holder) {
						holder = super.holder(parent, viewType);
					}
				}
				return holder;
			}

			@Override
			public ListOnItemLongClickBaseListener.OnAlertEventListener genAlertLongClickListener() {
				return new ListOnItemLongClickBaseListener.OnAlertEventListener() {
					@Override
					public void onCreateMenuItem(ArrayList<String> items) {
						// The delete entry is offered only when the intent's "delete" extra is
						// true.
						if (isDelete) {
							items.add("\u5220\u9664\u5386\u53f2\u8bb0\u5f55");
						}
					}

					@Override
					public void onSelectedItem(final String item, final Api2Item api2Item) {
						if ("\u5220\u9664\u5386\u53f2\u8bb0\u5f55".equals(item)) {
							TagActivity.this.setBusy(true);
							// Sends the item's group id; on state 0 the item is also removed
							// locally, otherwise the server's info text is shown.
							String post = "group_id=" + api2Item.group_id;
							JsonEx.parseUrlByPostAsync(LoveApplication.current().api2Index.user.remove_download, post, Api2Result.class, new JsonEx.OnJsonParsedListener<Api2Result>() {
								@Override
								public void OnJsonParsed(String url, Api2Result result) {
									TagActivity.this.setBusy(false);
									if (result != null) {
										if (result.state == 0) {
											mAdapter.data().remove(api2Item);
											mAdapter.notifyDataSetChanged();
										} else {
											Common.showMessage(TagActivity.this, result.info);
										}
									} else {
										Common.showMessage(TagActivity.this,
												R.string.networkfail);
									}
								}
							});
						}
					}
				};
			}

		};

		// The column count comes from the adapter, and each position's span is asked of the
		// adapter too.
		grid = new GridLayoutManager(this, this.mAdapter.getSpanCount());
		grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				return mAdapter.getSpanSizeLookup(position);
			}
		});

		addHolder(mAdapter);
		// The footer has no item and view type 1, which holder() maps to FooterHolder.
		mAdapter.footer(null, 1);

		listview.setBackgroundResource(R.color.background_dark);
		setContentView(listview);
		String name = this.getIntent().getStringExtra("name");
		if (name != null) {
			this.setTitle(name);
		} else {
			this.setTitle(R.string.app_name);
		}
		this.display = Common.getPixels(this);
		this.gesture = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return flingClose(e1, e2, velocityX, velocityY);
			}
		});
		listview.setLayoutManager(grid);
		listview.setOnMoreListener(this);
		listview.setAdapter(mAdapter);
		// Only one source is used, in the order url, then ir_file, then list.
		if (Common.stringHasContent(mUrl)) {
			this.request(mUrl);
		} else if (Common.stringHasContent(ir_file)) {
			this.setBusy(true);
			TreeMap<String, File> files = new TreeMap<>();
			files.put("image", new File(ir_file));
			// Uploads the file under the field name "image"; the parsed reply goes through
			// OnJsonParsed just like a fetched page.
			HttpEx.postAsync(LoveApplication.current().api2Index.tag.ir_search, files, new Http.OnPostComplete() {
				@Override
				public void onComplete(String html, Object... args) {
					Api2List root = JsonEx.parse(html, Api2List.class);
					OnJsonParsed(null, root);
				}
			});
		} else if (Common.stringHasContent(list)) {
			// The "list" extra is a dictionary key, not list data.
			Api2List root = (Api2List) LoveApplication.current().pullDictionary(list);
			this.OnJsonParsed(null, root);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// When the detector reports a handled fling, the event becomes action 3,
		// MotionEvent.ACTION_CANCEL, so child views drop the gesture.
		if (this.gesture.onTouchEvent(event)) {
			event.setAction(3);
		}
		return super.dispatchTouchEvent(event);
	}

	private boolean flingClose(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// The screen size is passed so the fling can be judged against it; a close also finishes
		// with a toast.
		boolean closed = Common.flingCloseWithX(e1, e2, velocityX, velocityY, this.display);
		if (closed) {
			Common.finishActiivyWithToast(this);
		}
		return closed;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Api2Item data = (Api2Item) parent.getAdapter().getItem(position);
		if (data != null && data.enterable) {
			// The whole list and the current next-page url go to the preview, along with this
			// item's index in mData.
			LoveApplication.current().putDictionary("data", this.mData);
			Intent intent = new Intent(this, PreviewInfoActivity.class);
			intent.putExtra("index", this.mData.indexOf(data));
			intent.putExtra("url", this.mUrl);
			startActivity(intent);
		} else {
			Common.showMessage("\u6b64\u56fe\u4e0d\u9002\u7528\u4e8e\u672c\u673a.");
		}
	}

	@Override
	protected boolean onBusyChanged(boolean busy) {
		// Returns true only while the adapter holds no items.
		if (mAdapter.data().size() == 0) {
			return true;
		}

		return false;
	}

	public void request(String url) {
		// The busy and loading checks keep repeated load-more calls from stacking requests, also
		// when a follow or delete reply clears busy. An empty url means there is no further page.
		if (!isBusy() && !mLoading && !Common.stringIsEmpty(url)) {
			mLoading = true;
			this.setBusy(true);
			JsonEx.parseUrlAsync(url, Api2List.class, this);
		}
	}

	@Override
	public void onLoadMore() {
		// Continues from mUrl, which OnJsonParsed moved to the next link; once it is empty,
		// request() does nothing.
		this.request(this.mUrl);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The column count is recomputed after a rotation or other configuration change.
		grid.setSpanCount(this.mAdapter.compSpanCount().getSpanCount());
	}

	@Override
	public void OnJsonParsed(String url, Api2List home) {
		// Cleared first so a failed or null response does not block later requests.
		mLoading = false;
		try {
			if (home != null) {
				if (this.mData.size() == 0) {
					this.onFirstLoaded(home);
				}
				if (home.data != null) {
					Collections.addAll(this.mData, home.data);
				}
				this.mId = home.tid;
				this.followed = home.followed;
				if (this.mId > 0) {
					this.invalidateOptionsMenu();
				}
				// On a null response mUrl keeps its old value, so the next load-more retries the
				// same page.
				this.mUrl = (home.link != null ? home.link.next : null);
				this.mAdapter.notifyDataSetChanged();
				// An empty first result adds a centered message onto the window's decor view,
				// above the list.
				if (this.mData.size() == 0) {
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					lp.gravity = android.view.Gravity.CENTER;

					TextView text = new TextView(TagActivity.this);
					text.setLayoutParams(lp);
					text.setText("\u5f53\u524d\u5217\u8868\u4e3a\u7a7a\u3002");
					text.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(
							R.dimen.lw_text_size_subtitle));
					text.setTextColor(ContextCompat.getColor(this,
							R.color.summary));
					ViewGroup decor = ((ViewGroup) this.getWindow().getDecorView());
					decor.addView(text);
				}
			} else if (this.mData.size() == 0) {
				AlertDialog alert = Common.alert(this)
						.setTitle(R.string.str_network_failed)
						.setMessage(R.string.str_network_failed_content)
						.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// Retry starts again from the intent's source, not from mUrl.
								String first = TagActivity.this.getIntent().getStringExtra("url");
								if (Common.stringHasContent(first)) {
									TagActivity.this.request(first);
								} else {
									TagActivity.this.recreate();
								}
							}
						}).create();
				// Dismissing the dialog without retrying closes the screen.
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						finish();
					}
				});
				alert.show();
			}
			this.setBusy(false);
		} catch (Exception ignored) {
		} catch (Error er) {
		}
	}

	class FooterHolder extends ImageRecyclerAdapter.HeaderFooterAdapter.Holder<Object> {
		public FooterHolder(View itemView) {
			super(itemView);
		}

		@Override
		protected void bind(Object item) {
			// Shown only while a next page exists; bind runs again on each notifyDataSetChanged.
			this.itemView.setVisibility(Common.stringHasContent(TagActivity.this.mUrl) ? View.VISIBLE : View.GONE);
		}
	}
}
