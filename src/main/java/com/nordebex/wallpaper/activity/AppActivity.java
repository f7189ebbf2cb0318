/*
 * Shows a swipeable preview of installable app entries, one page per entry, with a bottom bar that
 * holds an install button and previous/next arrows. The entries arrive through the application's
 * shared dictionary under "data". onCreate filters that list to soft, game and dianle entries and
 * maps the chosen index into it. AppPagerAdapter builds each page through Controls, which binds
 * the entry and, if it has a detail URL, tags the page with that URL and requests more data.
 * OnJsonParsed and onComplete receive the async results and find the page again by that tag, while
 * install clicks either start a DevInit download for dianle entries or open the entry's URL.
 */
package com.nordebex.wallpaper.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordebex.AdType;
import com.nordebex.DevInit;
import com.nordebex.OnAddPointsListener;
import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.bitmap.BitmapComplete;
import com.nordebex.wallpaper.bitmap.BitmapTask;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.library.Size;
import com.nordebex.wallpaper.model.Api2Tag;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class AppActivity extends BaseActivity implements JsonEx.OnJsonParsedListener<Api2Tag>, BitmapComplete,
		View.OnClickListener {

	/**
	 * Bottom bar inflated in onCreateBottomBar; its image1 and image2 arrows are shown or hidden
	 * to match the current page.
	 */
	private View m_bar;
	private ViewPager m_pager;
	/**
	 * Filtered entries backing the pager, in the same order as the pages.
	 */
	protected List<Api2Tag> mData;
	private AppPagerAdapter m_adapter;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		LoveApplication loveApplication = LoveApplication.current();
		// The filtered list is stored, not the one first passed in, so the saved "index" (a pager
		// position) stays valid for the list onCreate pulls after recreation.
		loveApplication.putDictionary("data", mData);
		outState.putInt("index", m_pager.getCurrentItem());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LoveApplication loveApplication = LoveApplication.current();
		List<Api2Tag> dic = (List<Api2Tag>) loveApplication.pullDictionary("data");
		// Without a list there is nothing to show, so the activity closes before any layout is
		// set.
		if (dic == null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_app);
		m_pager = (ViewPager) findViewById(R.id.pager);

		// A saved pager position takes priority over the position passed by the launching list.
		int index = savedInstanceState != null ? savedInstanceState.getInt("index", 0) : getIntent().getIntExtra(
				"index", 0);
		mData = new ArrayList<Api2Tag>();
		// The selection is read from dic (already filtered after recreation), so "index" must be valid for dic. It is
		// then matched by identity. For example, dic = [shop, soft, game] with index 2 gives mData
		// = [soft, game] and index 1.
		Api2Tag find = dic.get(index);
		// Keep only installable apps and remap the selected position into the filtered list
		for (Api2Tag item : dic) {
			if ("soft".equalsIgnoreCase(item.type) || "game".equalsIgnoreCase(item.type)
					|| "dianle".equalsIgnoreCase(item.type)) {
				// The comparison is by identity, so only the exact selected object moves the
				// index; an entry with equal fields does not.
				if (item == find) {
					index = mData.size();
				}
				mData.add(item);
			}
		}
		m_adapter = new AppPagerAdapter();
		m_pager.setAdapter(m_adapter);
		m_pager.setPageMargin(15);
		m_pager.setCurrentItem(index);
		m_pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The first page hides the left arrow and the last page hides the right one; with
				// 3 entries, position 0 hides image1 and position 2 hides image2.
				m_bar.findViewById(R.id.image1).setVisibility(position <= 0 ? View.INVISIBLE : View.VISIBLE);
				m_bar.findViewById(R.id.image2).setVisibility(
						position >= m_adapter.getCount() - 1 ? View.INVISIBLE : View.VISIBLE);
			}
		});
		// m_bar is assigned only in onCreateBottomBar, so that hook must have run by now; the
		// listener was added after setCurrentItem, so the arrows for the starting page are set
		// here.
		m_bar.findViewById(R.id.image1).setVisibility(index <= 0 ? View.INVISIBLE : View.VISIBLE);
		m_bar.findViewById(R.id.image2).setVisibility(
				index >= m_adapter.getCount() - 1 ? View.INVISIBLE : View.VISIBLE);
		setTitle(R.string.apps_preview);
	}

	@Override
	protected View onCreateBottomBar(View extra) {
		m_bar = getLayoutInflater().inflate(R.layout.bottom_bar, null);
		if (m_bar != null) {
			TextView button = (TextView) m_bar.findViewById(R.id.text1);
			button.setText(R.string.apps_install);
			// The install button (text1) and both arrows share onClick, which tells them apart by
			// view id.
			button.setOnClickListener(this);

			m_bar.findViewById(R.id.image1).setOnClickListener(this);
			m_bar.findViewById(R.id.image2).setOnClickListener(this);
		}
		return m_bar;
	}

	/**
	 * Point-award callbacks required by DevInit.download; both results are ignored.
	 */
	OnAddPointsListener listener = new OnAddPointsListener() {

		@Override
		public void addPointsSucceeded(String orderNumber, String pointsName, int count) {
		}

		@Override
		public void addPointsFailed(String message) {
		}
	};

	@Override
	public void OnJsonParsed(String url, Api2Tag data) {
		if (data != null) {
			// Pages are tagged with their detail URL in Controls.request, so a null here means the
			// page is no longer in the pager and the result is dropped.
			View v = m_pager.findViewWithTag(url);
			if (v != null) {
				Controls g = new Controls(v);
				// The button's tag is still the mData entry set by the first init, so copying the
				// URL makes the bottom-bar install button, which reads mData, use the detail URL
				// too; init then replaces the tag with the detailed object.
				Api2Tag tag = (Api2Tag) g.button1.getTag();
				tag.url = data.url;
				g.init(data);
			}
		}
	}

	@Override
	public void onProgress(String source, ImageView imageView, Object state, int progress) {
	}

	@Override
	public void onStart(String source, ImageView imageView, Object state) {
	}

	@Override
	public void onComplete(String source, ImageView imageView, boolean success, Object state) {
		// state is the detail URL handed to BitmapTask.loadBitmap in Controls.init; it is used to
		// check that the page is still attached.
		if (success && state != null && state instanceof String) {
			View v = m_pager.findViewWithTag(state);
			if (v != null) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
				// The height set in init is kept, and the width is recomputed from the drawable's
				// intrinsic width and height for that height.
				lp.width = new Size(imageView.getDrawable().getIntrinsicWidth(), imageView.getDrawable()
						.getIntrinsicHeight()).calculateX(lp.height);
				imageView.setLayoutParams(lp);
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.text1) {
			// The bottom-bar button acts on the page currently shown, while button1 inside a page
			// acts on the entry stored in its own tag.
			Api2Tag item = mData.get(m_pager.getCurrentItem());
			if ("dianle".equalsIgnoreCase(item.type)) {
				MobclickAgent.onEvent(AppActivity.this, "166");
				DevInit.download(AppActivity.this, item.name, AdType.ADLIST, listener);
			} else {
				Common.goWeb(this, item.url, item.name);
			}
		} else if (view.getId() == R.id.image1) {
			// Arrow moves are clamped to the first and last page; for example, next on the last of
			// 3 pages stays at index 2.
			int index = m_pager.getCurrentItem() - 1;
			if (index < 0) {
				index = 0;
			}
			m_pager.setCurrentItem(index);
		} else if (view.getId() == R.id.image2) {
			int index = m_pager.getCurrentItem() + 1;
			if (index >= m_adapter.getCount()) {
				index = m_adapter.getCount() - 1;
			}
			m_pager.setCurrentItem(index);
		} else if (view.getId() == R.id.button1) {
			Api2Tag item = (Api2Tag) view.getTag();
			if ("dianle".equalsIgnoreCase(item.type)) {
				MobclickAgent.onEvent(AppActivity.this, "166");
				DevInit.download(AppActivity.this, item.name, AdType.ADLIST, listener);
			} else {
				Common.goWeb(this, item.url, item.name);
			}
		}
	}

	/**
	 * View holder built fresh from a page view each time it is needed; every field is looked up by
	 * id and nothing is cached on the view.
	 */
	private class Controls {
		public Controls(View v) {
			text1 = (TextView) v.findViewById(R.id.text1);
			text2 = (TextView) v.findViewById(R.id.text2);
			text3 = (TextView) v.findViewById(R.id.text3);
			text4 = (TextView) v.findViewById(R.id.text4);
			text5 = (TextView) v.findViewById(R.id.text5);
			button1 = (TextView) v.findViewById(R.id.button1);
			frame1 = (FrameLayout) v.findViewById(R.id.frame1);
			linear1 = (LinearLayout) v.findViewById(R.id.linear1);
			image1 = (ImageView) v.findViewById(R.id.image1);
			this.v = v;
		}

		public TextView text1;
		public TextView text2;
		public TextView text3;
		public TextView text4;
		public TextView text5;
		public TextView button1;
		public FrameLayout frame1;
		public LinearLayout linear1;
		public ImageView image1;

		public View v;

		public void init(Api2Tag data) {
			// button1 keeps the bound entry so its own click and a later OnJsonParsed can reach
			// it.
			button1.setTag(data);
			text1.setText(data.name);
			text2.setText(data.text);
			if (!TextUtils.isEmpty(data.describe)) {
				text3.setText(Html.fromHtml(data.describe));
			}
			text5.setText(data.remark);
			button1.setOnClickListener(AppActivity.this);

			BitmapTask.loadBitmap(data.image, image1, 100, false);

			// text4 and text5 are revealed only when there is a remark; otherwise they keep the
			// visibility the layout gives them.
			if (Common.stringHasContent(data.remark)) {
				text4.setVisibility(View.VISIBLE);
				text5.setVisibility(View.VISIBLE);
				text5.setText(data.remark);
			}

			if (data.screenshot != null && data.screenshot.length > 0) {
				frame1.setVisibility(View.VISIBLE);
				// Each screenshot is half the screen's smaller side tall and 10/16 of that wide;
				// with a 720-pixel minimum, size is 360 and the width is 225.
				int size = Common.getMinPixels(v.getContext()) / 2;
				for (String source : data.screenshot) {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size * 10 / 16, size);
					lp.setMargins(10, 10, 10, 10);
					ImageView image = new ImageView(v.getContext());
					image.setLayoutParams(lp);
					image.setScaleType(ImageView.ScaleType.CENTER_CROP);
					linear1.addView(image);
					// Passing the detail URL as state lets onComplete reach this same page through
					// its tag.
					BitmapTask.loadBitmap(source, image, size, false, false, data.detail, AppActivity.this);
				}
			} else {
				frame1.setVisibility(View.GONE);
			}
		}

		/**
		 * The page is tagged with the URL before the parse starts, because OnJsonParsed and
		 * onComplete locate it through findViewWithTag on that value.
		 */
		public void request(String url) {
			if (!Common.stringIsEmpty(url)) {
				v.setTag(url);
				if (Common.stringHasContent(url)) {
					JsonEx.parseUrlAsync(url, Api2Tag.class, AppActivity.this);
				}
			}
		}
	}

	private class AppPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is inflated anew; destroyItem removes old pages and none are reused.
			View v = LayoutInflater.from(AppActivity.this).inflate(R.layout.app_preview_item, null);
			Controls g = new Controls(v);
			container.addView(g.v, 0);

			Api2Tag data = mData.get(position);
			if (data != null) {
				g.init(data);
				g.request(data.detail);
			}
			// The page view itself is the key object, which isViewFromObject compares by identity
			// and destroyItem removes.
			return g.v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
