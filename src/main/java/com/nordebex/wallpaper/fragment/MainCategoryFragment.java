/*
 * Shows a staggered grid of categories loaded over HTTP, topped by a two-column grid of fixed
 * shortcut tiles and optionally followed by a button that opens the app recommendation screen. The
 * tiles are built once in onCreate as Api2Tag entries whose tid holds a drawable resource id, and
 * a header click switches on that id to choose the activity to start. Categories arrive through
 * onHttpJsonParsed, which stores each one's server position in ex2. On every notifyDataSetChanged
 * the adapter reorders them so that up to three recently opened categories, kept in shared
 * preferences by sort, come first.
 */
package com.nordebex.wallpaper.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredExGridView;
import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.activity.DailyActivity;
import com.nordebex.wallpaper.activity.GameActivity;
import com.nordebex.wallpaper.activity.ListActivity;
import com.nordebex.wallpaper.activity.LuckyActivity;
import com.nordebex.wallpaper.activity.MainAppActivity;
import com.nordebex.wallpaper.activity.SmartActivity;
import com.nordebex.wallpaper.activity.SubjectsActivity;
import com.nordebex.wallpaper.activity.TagActivity;
import com.nordebex.wallpaper.activity.TopActivity;
import com.nordebex.wallpaper.activity.UserFollowActivity;
import com.nordebex.wallpaper.bitmap.BitmapComplete;
import com.nordebex.wallpaper.bitmap.BitmapTask;
import com.nordebex.wallpaper.controls.BaseAdapter;
import com.nordebex.wallpaper.controls.ImageXView;
import com.nordebex.wallpaper.controls.UnScrollGridView;
import com.nordebex.wallpaper.game.flipcard.FlipCardActivity;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.model.Api2Browse;
import com.nordebex.wallpaper.model.Api2Category;
import com.nordebex.wallpaper.model.Api2Index;
import com.nordebex.wallpaper.model.Api2Tag;
import com.nordebex.wallpaper.oauth.OAuth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainCategoryFragment extends ListHttpFragment<Api2Category, Api2Category[]> implements AdapterView.OnItemClickListener {

	/**
	 * Creates the adapter once and keeps it in mAdapter, which the grid setup, onResume and
	 * onHttpJsonParsed all use.
	 */
	@Override
	protected BaseAdapter<Api2Category> onCreateListAdapter(Bundle savedInstanceState) {
		mAdapter = new CategoryAdapter(getActivity(), new ArrayList<Api2Category>());
		return mAdapter;
	}

	private CategoryAdapter mAdapter;
	private StaggeredExGridView grid;
	/**
	 * Shortcut tiles for the header, built in onCreate and kept with the fragment, so each view
	 * recreation in onCreateListView reuses the same list.
	 */
	private ArrayList<Api2Tag> mHHData;
	private HomeHeaderAdapter mHHAdapter;

	@Override
	public void scrollTop() {
		if (grid != null) {
			grid.setSelection(0);
		}
	}

	@Override
	public void onDestroyView() {
		// Drops the view references so scrollTop stops touching a destroyed view; mHHData and
		// mAdapter stay with the fragment.
		grid = null;
		mHHAdapter = null;
		super.onDestroyView();
	}

	/**
	 * True only when the app index is loaded and its filter flag is set; with no index, nothing is
	 * filtered.
	 */
	boolean isFilter() {
		return LoveApplication.current().api2Index != null && LoveApplication.current().api2Index.filter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHHData = new ArrayList<Api2Tag>();
		// Each entry pairs a title string id with a drawable id, and list order is tile order.
		// With the filter on, the date and puzzle tiles are left out, giving six tiles instead of
		// eight.
		ArrayList<int[]> entries = new ArrayList<int[]>();
		entries.add(new int[] { R.string.home_theme, R.drawable.home_theme });
		if (!isFilter()) {
			entries.add(new int[] { R.string.home_date, R.drawable.home_date });
		}
		entries.add(new int[] { R.string.home_top, R.drawable.home_top });
		entries.add(new int[] { R.string.menu_image_text, R.drawable.menu_tuwen });
		entries.add(new int[] { R.string.home_flipcard, R.drawable.home_flipcard });
		if (!isFilter()) {
			entries.add(new int[] { R.string.home_puzzle, R.drawable.home_puzzle });
		}
		entries.add(new int[] { R.string.home_smart, R.drawable.home_smart });
		entries.add(new int[] { R.string.home_try, R.drawable.home_try });
		for (int[] entry : entries) {
			Api2Tag tag = new Api2Tag();
			// The drawable id doubles as the tile's identifier: the header adapter draws it and
			// onItemClick switches on it, so a tile added here does nothing on tap without a
			// matching case there.
			tag.tid = entry[1];
			tag.name = getString(entry[0]);
			mHHData.add(tag);
		}
		if (LoveApplication.current().api2Index != null) {
			Api2Browse browse = LoveApplication.current().api2Index.getBrowse("user_share");
			Api2Browse browse1 = LoveApplication.current().api2Index.getBrowse("user_upload_ranking");
			// The upload and ranking tiles are added only as a pair, when both browse entries
			// exist, and their titles come from the server.
			if (browse != null && browse1 != null) {
				Api2Tag tag = new Api2Tag();
				tag.tid = R.drawable.home_upload;
				tag.name = browse.name;
				mHHData.add(tag);
				Api2Tag tag1 = new Api2Tag();
				tag1.tid = R.drawable.home_user;
				tag1.name = browse1.name;
				mHHData.add(tag1);
			}
		}
	}

	@Override
	protected View onCreateListView(LayoutInflater inflater) {
		grid = new StaggeredExGridView(getActivity());
		// Each count is one more than Common returns, while CategoryAdapter sizes images from the
		// count without the extra column.
		grid.setColumnCount(Common.getColumnNumsWithoutWallpaperSize(getActivity()) + 1);
		grid.setColumnCountPortrait(Common.getColumnNumsWithPortraitWithoutWallpaperSize(getActivity()) + 1);
		grid.setColumnCountLandscape(Common.getColumnNumsWithLandscapeWithoutWallpaperSize(getActivity()) + 1);
		mHHAdapter = new HomeHeaderAdapter(getActivity(), mHHData);
		// Without the app index neither header nor footer is added, so only the category grid
		// shows.
		if (LoveApplication.current().api2Index != null) {
			UnScrollGridView header = new UnScrollGridView(getActivity());
			header.setNumColumns(2);
			header.setAdapter(mHHAdapter);
			header.setSelector(R.drawable.drawable_transparent);
			// Header clicks go to this fragment's onItemClick, which reads tiles from mHHAdapter
			// by position.
			header.setOnItemClickListener(this);
			grid.addHeaderView(header);
			if (!LoveApplication.current().api2Index.filter_recommend) {
				TextView button = new TextView(getActivity());
				button.setBackgroundResource(R.drawable.button_shadow);
				button.setText("安卓热门应用推荐");
				button.setGravity(Gravity.CENTER);
				int dip = (int)getResources().getDimension(R.dimen.dip20);
				button.setPadding(0, dip, 0, dip);
				button.setTextColor(ContextCompat.getColor(getActivity(), R.color.title));
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.lw_text_size_subtitle));
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(getActivity(), MainAppActivity.class));
					}

				});
				grid.addFooterView(button);
			}
		}
		grid.setSelector(R.drawable.drawable_transparent);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Api2Category category = (Api2Category) parent.getAdapter().getItem(position);
				// Only a non-null category is opened.
				if (category != null) {
					// Records the category as most recently opened before launching it; the grid
					// is not re-sorted here, so the new order shows on the next
					// notifyDataSetChanged.
					sort(String.valueOf(category.tid));
					Intent intent = new Intent(getActivity(), ListActivity.class);
					intent.putExtra("name", category.name);
					intent.putExtra("url", category.url);
					startActivity(intent);
				}
			}

		});
		return grid;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Api2Tag tag = (Api2Tag) mHHAdapter.getItem(position);
		switch (tag.tid) {
		case R.drawable.home_date:
			startActivity(new Intent(getActivity(), DailyActivity.class));
			break;
		case R.drawable.home_theme:
			startActivity(new Intent(getActivity(), SubjectsActivity.class));
			break;
		case R.drawable.home_top:
			startActivity(new Intent(getActivity(), TopActivity.class));
			break;
		case R.drawable.menu_tuwen:
			// Keeps the fragment busy until the preview helper reports completion through the
			// listener, whether or not it completed.
			setBusy(true);
			Common.goPreview(getActivity(), LoveApplication.current().api2Index.more.image_text, null, new Common.GoPreviewListener() {

				@Override
				public void onComplete(boolean completed) {
					setBusy(false);
				}

			});
			break;
		case R.drawable.home_try:
			if (LoveApplication.current().api2Index != null) {
				Intent intent = new Intent(getActivity(), LuckyActivity.class);
				intent.putExtra("url", LoveApplication.current().api2Index.tryluck);
				intent.putExtra("name", getString(R.string.home_try));
				startActivity(intent);
			}
			break;
		case R.drawable.home_smart:
			// The smart tile needs a signed-in user; otherwise loginAsk is called and no screen is
			// opened here.
			if (OAuth.current().available()) {
				Intent intent = new Intent(getActivity(), SmartActivity.class);
				intent.putExtra("url", LoveApplication.current().api2Index.user.smart);
				intent.putExtra("name", getString(R.string.home_smart));
				startActivity(intent);
			} else {
				OAuth.current().loginAsk(getActivity(), 12289, "查看猜你喜欢");
			}
			break;
		case R.drawable.home_puzzle:
			startActivity(new Intent(getActivity(), GameActivity.class));
			break;
		case R.drawable.home_upload:
			// This tile is created only when both browse entries existed in onCreate; the entry's
			// api and name are passed on to the next screen.
			Api2Browse b1 = LoveApplication.current().api2Index.getBrowse("user_share");
			startActivity(new Intent(getActivity(), TagActivity.class).putExtra("url", b1.api).putExtra("name", b1.name));
			break;
		case R.drawable.home_user:
			Api2Browse b2 = LoveApplication.current().api2Index.getBrowse("user_upload_ranking");
			startActivity(new Intent(getActivity(), UserFollowActivity.class).putExtra("url", b2.api).putExtra("name", b2.name));
			break;
		case R.drawable.home_flipcard:
			// The flipcard config is passed serialized as a JSON string under "api".
			startActivity(new Intent(getActivity(), FlipCardActivity.class).putExtra("api", JsonEx.toJSONString(LoveApplication.current().api2Index.game.flipcard)));
			break;
		}
	}

	@Override
	public void onResume() {
		// Loads categories only while the adapter is empty, so returning to the fragment does not
		// fetch or add them again; any exception here is swallowed and super.onResume still runs.
		try {
			if (mAdapter.getCount() == 0) {
				Api2Index info = LoveApplication.current().api2Index;
				if (info != null) {
					Api2Browse browse = info.getBrowse("category");
					if (browse != null) {
						request(browse.api);
					}
				}
			}
		} catch (Exception e) {}
		super.onResume();
	}

	@Override
	protected boolean onHttpJsonParsed(Api2Category[] array) {
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				Api2Category category = array[i];
				// For three items ex2 becomes -1, -2, -3, so sorting by ex descending keeps server
				// order for categories outside the recent list.
				category.ex2 = -i - 1;
			}
			mAdapter.add(array);
			mAdapter.notifyDataSetChanged();
			// A non-null array returns whether the adapter now holds any item; a null array
			// returns true.
			return mAdapter.getCount() > 0;
		} else {
			return true;
		}
	}

	@Override
	protected Class<Api2Category[]> getJsonCls() {
		return Api2Category[].class;
	}

	/**
	 * Binds category cards and also serves as the BitmapComplete callback, using each card's
	 * ProgressBar, passed as userData, to show loading.
	 */
	protected class CategoryAdapter extends BaseAdapter<Api2Category> implements BitmapComplete {

		protected class Controls {

			public ImageXView image;

			public ProgressBar progress;

			public TextView title, tip;

		}

		public CategoryAdapter(Activity context, List<Api2Category> data) {
			super(context, data, R.layout.home_category_item);
			// Screen width divided by the base column count, passed to BitmapTask as the image
			// width; a 1080-pixel-wide screen with 3 columns gives 360.
			opWidth = Common.getPixels(mContext).x / Common.getColumnNumsWithoutWallpaperSize(context);
		}

		private final int opWidth;

		@Override
		public void notifyDataSetChanged() {
			if (listData.size() > 0) {
				// Recent ids, most recent first. All ex values are first reset to server order so
				// ranks from an earlier pass do not survive.
				String[] sort = MainCategoryFragment.this.sort(null);
				if (sort.length > 0) {
					for (Api2Category category : listData) {
						category.ex = category.ex2;
					}
					// The id at position i gets rank sort.length - i: with stored "7,3", category
					// 7 gets 2 and category 3 gets 1, both above any negative server rank, so the
					// list starts 7, 3, then the rest in server order. Stored ids with no matching
					// category are skipped.
					for (int i = 0; i < sort.length; i++) {
						int sortId = Integer.parseInt(sort[i]);
						for (Api2Category category : listData) {
							if (sortId == category.tid) {
								category.ex = sort.length - i;
								break;
							}
						}
					}
					Collections.sort(listData, new Comparator<Api2Category>() {

						@Override
						public int compare(Api2Category lhs, Api2Category rhs) {
							return rhs.ex - lhs.ex;
						}

					});
				}
			}
			super.notifyDataSetChanged();
		}

		@Override
		protected void bindView(View convertView, Api2Category entry) {
			Controls ctrls = (Controls) convertView.getTag();
			if (ctrls == null) {
				ctrls = new Controls();
				ctrls.image = (ImageXView) convertView.findViewById(R.id.image1);
				ctrls.title = (TextView) convertView.findViewById(R.id.text1);
				ctrls.tip = (TextView) convertView.findViewById(R.id.text2);
				ctrls.title.setSingleLine(true);
				ctrls.title.setEllipsize(TextUtils.TruncateAt.END);
				ctrls.progress = (ProgressBar) convertView.findViewById(R.id.progress1);
				convertView.setTag(ctrls);
			}
			ctrls.image.setHeightRatio(1.0);
			// The tip label marks categories with a positive rank, that is, those in the recent
			// list.
			ctrls.tip.setVisibility(entry.ex > 0 ? View.VISIBLE : View.INVISIBLE);
			ctrls.progress.setVisibility(View.INVISIBLE);
			// The progress bar goes in as userData: onStart shows it and onComplete hides it
			// again.
			BitmapTask.loadBitmap(entry.icon, ctrls.image, opWidth, ctrls.progress, this);
			ctrls.title.setText(entry.name);
		}

		@Override
		public void onComplete(String url, ImageView image, boolean succeed, Object userData) {
			((ProgressBar) userData).setVisibility(View.INVISIBLE);
		}

		@Override
		public void onProgress(String url, ImageView image, Object userData, int percent) {

		}

		@Override
		public void onStart(String url, ImageView image, Object userData) {
			((ProgressBar) userData).setVisibility(View.VISIBLE);
		}

	}

	public class HomeHeaderAdapter extends BaseAdapter<Api2Tag> {

		public class HomeItem {

			public ImageView image;

			public TextView text;

		}

		public HomeHeaderAdapter(Activity context, List<Api2Tag> data) {
			// Layout id 0, since getView below inflates home_item itself and caches its views in a
			// HomeItem tag.
			super(context, data, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HomeItem home;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.home_item, parent, false);
				home = new HomeItem();
				convertView.setTag(home);
				home.image = (ImageView) convertView.findViewById(R.id.image1);
				home.text = (TextView) convertView.findViewById(R.id.text1);
			} else {
				home = (HomeItem) convertView.getTag();
			}
			Api2Tag tag = (Api2Tag) getItem(position);
			// tid holds a drawable resource id here, not a server id.
			home.image.setImageResource(tag.tid);
			home.text.setText(tag.name);
			return convertView;
		}

	}

	// sort
	String[] sort(String addCid) {
		// Without addCid, returns the stored recent ids. With one, moves it to the front, trims
		// the list to three, saves and returns it. For example, stored "5,9,2" plus "9" gives
		// "9,5,2", and then adding "4" gives "4,9,5", dropping 2.
		ArrayList<String> array = new ArrayList<String>();
		SharedPreferences shared = getActivity().getSharedPreferences("category", 0);
		String value = shared.getString("sort", null);
		if (!TextUtils.isEmpty(value)) {
			Collections.addAll(array, value.split(","));
		}
		String[] result;
		if (TextUtils.isEmpty(addCid)) {
			// get
			result = Common.toArray(array, String.class);
		} else {
			// add
			array.remove(addCid);
			array.add(0, String.valueOf(addCid));
			while (array.size() > 3) {
				array.remove(array.size() - 1);
			}
			result = Common.toArray(array, String.class);
			value = TextUtils.join(",", result);
			// apply saves in the background; the returned array already holds the new order.
			shared.edit().putString("sort", value).apply();
		}
		return result;
	}
}
