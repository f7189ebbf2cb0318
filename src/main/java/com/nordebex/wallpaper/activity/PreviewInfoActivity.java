/*
 * Shows a swipeable pager of wallpaper items, one page per entry of the inherited mData list, each
 * page a pull-to-refresh scroll view holding a big and a small image, author block, counters,
 * clickable tag links and a list of click-through entries. PreviewAdapter builds each page and
 * binds it through Controls, tagging the page view with its item so later code can find the
 * current page with findViewWithTag(currentItem()). Every touch passes through a GestureDetector
 * in dispatchTouchEvent, so a tap or double tap on the big image opens PreviewFullActivity. Tag
 * details are fetched asynchronously, with OnJsonParsed receiving the result, and the
 * BitmapComplete callbacks drive a page's progress bars through the Controls object passed as the
 * load's tag. Two persisted flags, "preview" and "scroll.down", control a one-time overlay and a
 * repeating swipe hint.
 */
package com.nordebex.wallpaper.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.bitmap.BitmapComplete;
import com.nordebex.wallpaper.bitmap.BitmapTask;
import com.nordebex.wallpaper.controls.AspectLinearLayout;
import com.nordebex.wallpaper.controls.BaseAdapter;
import com.nordebex.wallpaper.library.AdFactory;
import com.nordebex.wallpaper.library.AdsData;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.library.LoveConfig;
import com.nordebex.wallpaper.library.Settings;
import com.nordebex.wallpaper.library.Size;
import com.nordebex.wallpaper.model.Api2Clickto;
import com.nordebex.wallpaper.model.Api2ClicktoApps;
import com.nordebex.wallpaper.model.Api2Item;
import com.nordebex.wallpaper.model.Api2Tag;
import com.nordebex.wallpaper.oauth.OAuth;

import java.util.ArrayList;
import java.util.List;

public class PreviewInfoActivity extends PreviewBaseActivity implements JsonEx.OnJsonParsedListener<Api2Item>, BitmapComplete {

    /**
     * Fed every touch in dispatchTouchEvent, except while the first-run overlay is visible.
     */
    private GestureDetector gesture;
    /**
     * True only while the first-run overlay is shown; touching the overlay clears it.
     */
    private boolean isHelper = false;
    /**
     * Counts page selections while the hint is armed; wraps back to 0 after every third one.
     */
    private int mHelperCount = 0;
    /**
     * Armed while the swipe hint may still be shown; cleared for good, and saved as "scroll.down",
     * once the user has scrolled a page far enough.
     */
    private boolean isReadyShowHelper = true;
    /**
     * display is the screen size in pixels and size the computed image size; size.y becomes the
     * height of both image views, and both fields are recomputed on configuration changes.
     */
    private Size display, size;

    private class PreviewAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pending image work bound to the page is handed to BitmapTask before the view leaves
            // the container.
            BitmapTask.cancelPotentialWork((View) object);
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Controls v = new Controls(LayoutInflater.from(PreviewInfoActivity.this).inflate(R.layout.preview_item, container, false));
            container.addView(v.v, 0);

            Api2Item item = mData.get(position);
            // A null item leaves the page unbound and untagged, so findViewWithTag and onResume
            // both skip it.
            if (item != null) v.init(item);

            // The page view is its own key, which matches the identity check in isViewFromObject.
            return v.v;
        }

    }

    @Override
    protected PagerAdapter genAdapter() {
        return new PreviewAdapter();
    }

    @Override
    protected void onResume() {
        // Returning from another activity reloads the images of every live page, with the current
        // page refreshed after all the others.
        super.onResume();

        if (adapter != null) {
            try {
                ViewPager vp = (ViewPager) findViewById(R.id.pager);
                if (vp != null) {
                    int current = vp.getCurrentItem();
                    // Bounds check: the pager position may be outside mData, for example when the
                    // list is empty.
                    if (current >= 0 && current < mData.size()) {
                        int count = vp.getChildCount();
                        View ci = vp.findViewWithTag(mData.get(current));
                        for (int i = 0; i < count; i++) {
                            View view = vp.getChildAt(i);
                            // A page whose item was null has no tag and is skipped.
                            if (ci != view && view.getTag() != null) refresh(vp, view, (Api2Item) view.getTag());
                        }
                        // ci is null when the current item's page has not been created yet.
                        if (ci != null) refresh(vp, ci, (Api2Item) ci.getTag());
                    }
                }
            } catch (Exception e) {
                // Any failure during the reload is printed and otherwise ignored.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onViewPagerScrollStateChanged(int state) {

    }

    @Override
    protected void onViewPagerSelected(int pos) {
        if (isReadyShowHelper) {
            ++mHelperCount;
            // For example, the first and second selections only count; the third shows the hint
            // "swipe up from the bottom to see more information" and resets the counter to 0.
            if (mHelperCount % 3 == 0) {
                mHelperCount = 0;
                Common.showMessage(this, "自下向上滑动查看更多信息");
            }
        }
    }

    /**
     * Reloads the author face at size 50 and both images at minWidth. Unlike init, no callback is
     * passed, so the progress bars are left as they are.
     */
    public void refresh(ViewGroup container, View view, Api2Item item) {
        ImageView image1 = (ImageView) view.findViewById(R.id.image1);
        ImageView image2 = (ImageView) view.findViewById(R.id.image2);
        ImageView author_face = (ImageView) view.findViewById(R.id.author_face);

        if (item.author != null)
            BitmapTask.loadBitmap(item.author.face, author_face, 50, false);
        BitmapTask.loadBitmap(item.image.small, image2, minWidth, false, null, null);
        BitmapTask.loadBitmap(item.image.big, image1, minWidth, false, null, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only pages that already exist are resized here; pages created later get the new size.y
        // in Controls.init.
        display = Common.getPixels(this);
        size = Common.getReSize(this);

        ViewPager vp = (ViewPager) findViewById(R.id.pager);
        if (vp != null) {
            int count = vp.getChildCount();
            // A single LayoutParams instance is shared by every image view in the loop.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, size.y);
            for (int i = 0; i < count; i++) {
                View view = vp.getChildAt(i);
                ImageView image1 = (ImageView) view.findViewById(R.id.image1);
                ImageView image2 = (ImageView) view.findViewById(R.id.image2);
                image2.setLayoutParams(params);
                image1.setLayoutParams(params);
            }
        }
    }

	@Override
	protected boolean showAd() {
		// Tells the base activity to show ads on this screen.
		return true;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.preview_open_enter, R.anim.preview_open_exit);
		display = Common.getPixels(this);
        size = Common.getReSize(this);

        LoveConfig config = Settings.configHelper(this);

        // The hint is armed only while it has not been dismissed ("scroll.down" defaults to true)
        // and the image is at least as tall as the screen. For example, with size.y 2000 and
        // display.y 1920 the extra information starts below the image, so the hint is armed.
        isReadyShowHelper = config.get("scroll.down", boolean.class, true) && size.y >= display.y;
        if (config.get("preview", boolean.class, true)) {
            // The flag is saved as false before the overlay appears, so the overlay shows only
            // once even if it is never dismissed.
            config.set("preview", false).save();
            isHelper = true;

            View helper = getLayoutInflater().inflate(R.layout.helper_preview, null);
            ((ViewGroup) getWindow().getDecorView()).addView(helper);

            helper.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Any touch hides the overlay and is consumed, and gesture handling resumes in
                    // dispatchTouchEvent.
                    isHelper = false;
                    view.setVisibility(View.GONE);
                    return true;
                }
            });
        }

		gesture = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float x, float y) {
                // Returning false leaves flings to the pager so it can change pages.
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // If the inherited clicked flag is set, the tap is swallowed: the assignment
                // resets the flag and evaluates to false, so the event is not marked as consumed.
                return clicked ? (clicked = false) : goFullActivity(e, false);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap opens the full view with scale set to true.
                return goFullActivity(e, true);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                try {
                    // A positive distanceY means the finger is moving up. Once the current page's
                    // image fills the page and its scroll offset passes 100 pixels, the hint is
                    // disarmed and saved. Errors such as a failed cast are swallowed so the scroll
                    // still reaches the base listener.
                    if (isReadyShowHelper && distanceY > 0) {
                        PullToRefreshScrollView v = (PullToRefreshScrollView) viewPager.findViewWithTag(currentItem());
                        if (v != null) {
                            if (v.findViewById(R.id.image1).getHeight() >= v.getHeight()) {
                                if (v.getRefreshableView().getScrollY() > 100) {
                                    isReadyShowHelper = false;
                                    Settings.configHelper(PreviewInfoActivity.this).set("scroll.down", false).save();
                                }
                            }
                        }
                    }
                } catch (Exception e) {}
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
        });
	}

	/**
	 * Tests whether the event point lies inside the view's hit rectangle, which is relative to the
	 * parent. With isLocal set, the rectangle is first offset by the view's on-screen location; a
	 * null view never matches.
	 */
	private boolean pointInView(View view, MotionEvent e, boolean isLocal) {
		boolean ret = false;
		if (view != null) {
			Rect r = new Rect();
			view.getHitRect(r);
			if (isLocal) {
				int[] location = new int[2];
				view.getLocationOnScreen(location);
				r.offset(location[0], location[1]);
			}
			ret = r.contains((int) e.getX(), (int) e.getY());
		}
		return ret;
	}

    /**
     * A tap counts only when it lies inside the current page's big image and outside both the
     * linear1 bar and the author block. Otherwise it returns false so the tap reaches the views
     * below.
     */
    private boolean goFullActivity(MotionEvent e, boolean dbl) {
		boolean ret = true; // 不然会继续点击下面的控件（如扩展工具）
		View v = viewPager.findViewWithTag(currentItem());
		if (v != null && pointInView(v.findViewById(R.id.image1), e, true)
				&& !pointInView(findViewById(R.id.linear1), e, false)
				&& !pointInView(v.findViewById(R.id.author), e, true)) {
			Intent intent = new Intent(this, PreviewFullActivity.class);
            // The whole item list goes to the full view through the application's dictionary under
            // "data"; only the index and flags travel in the intent.
            LoveApplication.current().putDictionary("data", mData);
			intent.putExtra("index", currentPosition());
			intent.putExtra("full", true);
            intent.putExtra("scale", dbl);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivityForResult(intent, 12289);
		} else {
			ret = false;
		}

		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the full view returns result 12289 for request 12289, this activity closes as well.
		if (requestCode == 12289 && resultCode == 12289) {
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void finish() {
		super.finish();
		// Applies the closing animation on every way out, including the pull-down refresh in
		// Controls.init.
		overridePendingTransition(R.anim.preview_close_enter, R.anim.preview_close_exit);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (isHelper)
			return super.dispatchTouchEvent(ev);

		// When the detector handles the event, for example a qualifying tap that opens the full
		// view, the event is changed to ACTION_CANCEL before normal dispatch, so child views drop
		// their pressed state instead of acting too.
		if (gesture.onTouchEvent(ev)) {
			ev.setAction(MotionEvent.ACTION_CANCEL);
		}

		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onFuncClick(View view, Api2Item item) {
		// Tag views are recognised by an id equal to the hash of "item.tag", and their view tag
		// holds the Api2Tag.
		if (view.getId() == "item.tag".hashCode()) {
			Api2Tag tag = (Api2Tag) view.getTag();

			Intent intent = new Intent(this, PreviewTagActivity.class);
			intent.putExtra("url", tag.url);
			intent.putExtra("name", tag.name);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (view.getId() == R.id.button2) {
			// Busy is cleared in OnJsonParsed when the detail arrives.
			setBusy(true);
			JsonEx.parseUrlAsync(item.detail, Api2Item.class, this);
		} else if (view.getId() == R.id.button1) { // tags
			// Tagging requires a login; without one the user is asked to log in, with request code
			// 8193.
			if (OAuth.current().available()) {
				Intent intent = new Intent(this, TagingActivity.class);
				intent.putExtra("item", JsonEx.toJSONString(item));
				startActivity(intent);
			} else {
				OAuth.current().loginAsk(this, 8193, getString(R.string.preview_tags_adding));
			}
		}
		
		// The base class always gets the click as well, after the cases above.
		super.onFuncClick(view, item);
	}

	@Override
	public void OnJsonParsed(String url, Api2Item detail) {
		// Only a detail whose key matches the item shown now is applied, so a response for a page
		// the user has already left is dropped, though busy is still cleared.
		if (detail != null && detail.key != null && detail.key.equals(currentItem().key)) {
			View v = viewPager.findViewWithTag(currentItem());
			if (v != null) {
				Controls c = new Controls(v);
				// alltags records the original tag count once. For example, an item with 5 tags
				// gets alltags 5 before its tags are replaced, so initTags stops adding the "more"
				// link. With no tags, alltags stays 0 and the link remains.
				if (currentItem().alltags == 0)
					currentItem().alltags = currentItem().tags != null ? currentItem().tags.length : 0;
				currentItem().tags = detail.tags;
				c.initTags(currentItem());
			}
		}
		
		setBusy(false);
	}
	
	/**
	 * Binds one page's views. It is built when a page is created and again in OnJsonParsed for an
	 * existing page, and each construction re-runs the ad and button setup for that view.
	 */
	private class Controls implements View.OnClickListener {
		public View v;
		public ListView list;
		public View author;
		public View author_vip;
		public TextView author_name;
		public ImageView author_face;
		public TextView tags, button1, tvNo, tvDownloads, tvFavs, tvShares, tvPuzzles;
		public ImageView image1, image2;
		public ProgressBar progress1, progress2;
		public AdsAdapter adsAdapter;

        public FrameLayout bannerContainer;
        AdFactory adFactory;

        @SuppressLint("WrongViewCast")
        public Controls(View v) {
            tvDownloads = (TextView) v.findViewById(R.id.tvDownloads);
            tvFavs = (TextView) v.findViewById(R.id.tvFavs);
            tvShares = (TextView) v.findViewById(R.id.tvShares);
            tvPuzzles = (TextView) v.findViewById(R.id.tvPuzzles);
            tvNo = (TextView) v.findViewById(R.id.tvNo);
            tags = (TextView) v.findViewById(R.id.tags);
            button1 = (TextView) v.findViewById(R.id.button1);
            image1 = (ImageView) v.findViewById(R.id.image1);
            image2 = (ImageView) v.findViewById(R.id.image2);
            list  = (ListView) v.findViewById(R.id.lvAd);
            progress1 = (ProgressBar) v.findViewById(R.id.progress1);
            progress2 = (ProgressBar) v.findViewById(R.id.progress2);

            author = v.findViewById(R.id.author);
            author_vip = v.findViewById(R.id.author_vip);
            author_name = (TextView) v.findViewById(R.id.author_name);
            author_face = (ImageView) v.findViewById(R.id.author_face);

            bannerContainer = (FrameLayout) v.findViewById(R.id.bannerContainer);

            // The banner is used only for non-VIP users when the index value is positive. Value 1
            // or 2 picks a factory; any other value leaves adFactory null, and the banner is
            // hidden.
            if (LoveApplication.current().api2Index.app_recommend_detail_sdk > 0 && !OAuth.current().isVip()) {
                switch (LoveApplication.current().api2Index.app_recommend_detail_sdk) {
                    case 1:
                        adFactory = new AdFactory.GDT("YOUR_GDT_PLACEMENT_ID");
                        break;
                    case 2:
                        adFactory = new AdFactory.LeiBao("YOUR_LEIBAO_PLACEMENT_ID", 1);
                        break;
                }
            }

            if (adFactory != null) {
                adFactory.create(bannerContainer, null);
                adFactory.refresh();
            } else {
                bannerContainer.setVisibility(View.GONE);
            }

            // The four action buttons are made square (aspect 1.0) and routed to
            // ButtonClickListener.
            int[] resIDs = {R.id.button2, R.id.button3, R.id.button4, R.id.button5};
            for (int id : resIDs) {
                AspectLinearLayout button = (AspectLinearLayout) v.findViewById(id);
                button.setAspect(1.0);
                button.setOnClickListener(ButtonClickListener);
            }

			this.v = v;
		}
		
		public void initIt(Api2Item item) {
			// The image-text block appears only when the item has image_text and wallpaperSize is
			// landscape.
			if (item.image_text != null && wallpaperSize.isLandscape()) {
				((TextView) v.findViewById(R.id.txIt)).setText(item.image_text.info_text);
				((TextView) v.findViewById(R.id.txItTime)).setText(item.image_text.start_date);

				// These buttons, lIt and lineIt are looked up through the activity rather than
				// through v, so they resolve to the first match in the activity's view hierarchy.
				TextView[] buttons = new TextView[] {
                        (TextView) findViewById(R.id.btIt1),
                        (TextView) findViewById(R.id.btIt2),
                        (TextView) findViewById(R.id.btIt3)
				};
				
				// Three buttons serve at most three URLs. For example, with 2 URLs the third
				// button is cleared, untagged and hidden; any URLs beyond the third are not shown.
				for (int i = 0; i < 3; i++) {
					if (i < item.image_text.urls.length) {
						buttons[i].setText(item.image_text.urls[i].name);
                        buttons[i].setTag(item.image_text.urls[i]);
						buttons[i].setVisibility(View.VISIBLE);
                        buttons[i].setOnClickListener(itClick);
					} else {
						buttons[i].setText(null);
                        buttons[i].setTag(null);
						buttons[i].setVisibility(View.GONE);
					}
				}
				
				findViewById(R.id.lIt).setVisibility(View.VISIBLE);
				findViewById(R.id.lineIt).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.lIt).setVisibility(View.GONE);
				findViewById(R.id.lineIt).setVisibility(View.GONE);
			}
		}

        /**
         * Opens HelpActivity with the link and name of the URL stored in the button's tag;
         * untagged buttons do nothing.
         */
        private View.OnClickListener itClick = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Api2Item.Api2ImageTextUrl url = (Api2Item.Api2ImageTextUrl) view.getTag();
                if (url != null) {
                    startActivity(new Intent(PreviewInfoActivity.this, HelpActivity.class)
                            .putExtra("url", url.link)
                            .putExtra("name", url.name));
                }
            }
        };

		public void initTags(Api2Item item) {
			// pos starts at the prefix length of 11 characters, so searches begin after the prefix
			// and a tag name never matches text inside it.
			int len = item.tags != null ? item.tags.length : 0, pos = "点击查看更多相关壁纸：".length();
			ArrayList<String> ts = new ArrayList<String>();
			
			if (item.tags != null) for (Api2Tag t : item.tags) {
				ts.add(t.name);
			}
			
			// The "more" entry is added only while alltags is 0, that is, before the full tag list
			// has been fetched.
			if (item.alltags == 0) ts.add("查看更多>>");
			
			String tagstr = "点击查看更多相关壁纸：" + Common.stringJoin("，", ts);
			SpannableStringBuilder style = new SpannableStringBuilder(tagstr);
			
			// Each name is searched from the end of the previous match, so repeated names map to
			// successive occurrences. For example, with tags "a" and "b" the text is
			// prefix+"a，b，查看更多>>": "a" spans 11–12, "b" 13–14, and "more" starts at 15.
			for (int i = 0; i < len; i++) {
				pos = tagstr.indexOf(ts.get(i), pos);
				style.setSpan(new ClickSpan(item.tags[i]), pos, pos + ts.get(i).length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				pos += ts.get(i).length();
			}
			
			// indexOf returns -1 when no "more" entry was appended, so no span is set.
			pos = tagstr.indexOf("查看更多>>", pos);
			if (pos >= 0) {
				style.setSpan(new ClickSpanMore(item), pos, pos + "查看更多>>".length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			
			tags.setText(style);
		}
		
		/**
		 * The pull-down gesture is relabelled to mean "back" (pull down to return, release to
		 * return, returning) and closes the activity instead of refreshing.
		 */
		public void init(Api2Item item) {
			((PullToRefreshScrollView) v).getLoadingLayoutProxy().setPullLabel("下拉返回");
			((PullToRefreshScrollView) v).getLoadingLayoutProxy().setReleaseLabel("松开返回");
			((PullToRefreshScrollView) v).getLoadingLayoutProxy().setRefreshingLabel("正在返回");
			((PullToRefreshScrollView) v).setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
					finish();
				}
			});
			
			progress1.setVisibility(View.GONE);
			progress2.setVisibility(View.GONE);
			
			// LinkMovementMethod lets the ClickableSpans in the tag text receive taps; long click
			// is turned off on that text.
			tags.setMovementMethod(LinkMovementMethod.getInstance());
			tags.setLongClickable(false);
			
			button1.setOnClickListener(PreviewInfoActivity.this);
			
			// Each page gets its own adapter, filled below from the item's click-through data.
			adsAdapter = new AdsAdapter(PreviewInfoActivity.this, new ArrayList<AdsData>());
            list.setSelector(R.drawable.drawable_transparent);
			list.setAdapter(adsAdapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Common.clickto(PreviewInfoActivity.this, adsAdapter.getItem(position));
				}
			});

			initIt(item);
			
			if (item.author != null) {
				author_vip.setVisibility(item.author.is_vip ? View.VISIBLE : View.GONE);
                author_name.setText(item.author.name);
				BitmapTask.loadBitmap(item.author.face, author_face, 50, false);
				author.setOnClickListener(this);
				author.setTag(item);
			} else {
				author.setVisibility(View.GONE);
			}
			
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, size.y);
			image2.setLayoutParams(params);
			image1.setLayoutParams(params);

			// The item tag lets findViewWithTag(currentItem()) find this page, and onResume reads
			// the tag back.
			v.setTag(item);
			tvNo.setText(getString(R.string.preview_no, item.number));

            if (item.counts != null) {
                tvDownloads.setText(item.counts.down);
                tvFavs.setText(item.counts.loved);
                tvShares.setText(item.counts.share);
                tvPuzzles.setText(item.counts.puzzle);
            }
			
			initTags(item);
			button1.setTag(item);
			
			adsAdapter.clear();
			// For ad items, each click-through entry can add one store row and one app row when
			// the matching link is non-empty, plus one row per URL with a non-empty link. An empty
			// title falls back to a resource string that includes the app's name.
			if (item.isAd()) {
				for (Api2Clickto i : item.clickto) {
					if (i.apps != null) {
						if (Common.stringHasContent(i.apps.android_store)) {
							String title = i.apps.title;
							if (Common.stringIsEmpty(title))
								title = getResources().getString(R.string.ad_open_with_store, i.apps.name);
							adsAdapter.add(new AdsData(title, "android_store", i.apps.android_store, i.analyze, i.apps.from, i.apps.name));
						}
						if (Common.stringHasContent(i.apps.android_app)) {
							String title = i.apps.title;
							if (Common.stringIsEmpty(title))
								title = getResources().getString(R.string.ad_open_with_browser, i.apps.name);
							adsAdapter.add(new AdsData(title, "android_app", i.apps.android_app, i.analyze, i.apps.from, i.apps.name));
						}
					}
					if (i.urls != null) for (Api2ClicktoApps j : i.urls) {
						if (Common.stringHasContent(j.link)) {
							adsAdapter.add(new AdsData(j.name, j.key, j.link, i.analyze, j.from, null));
						}
					}
				}
			}
			
			adsAdapter.notifyDataSetChanged();
			
			// The small image loads first without a callback. The big image is tagged with its URL
			// so onProgress can ignore progress for a URL the view no longer shows, and this
			// Controls object is passed as the callback's tag.
			BitmapTask.loadBitmap(item.image.small, image2, minWidth, false, null, null);
			image1.setTag(item.image.big);
			BitmapTask.loadBitmap(item.image.big, image1, minWidth, false, this, PreviewInfoActivity.this);
		}

		@Override
		public void onClick(View v) {
			// The author view carries the item as its tag; without an author info URL nothing
			// opens.
			Api2Item item = (Api2Item) v.getTag();
			if (item != null)
				if (item.author != null && Common.stringHasContent(item.author.info)) {
					startActivity(new Intent(PreviewInfoActivity.this, UserInfoActivity.class)
							.putExtra("url", item.author.info)
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
		}
	}

    private final View.OnClickListener ButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Maps the four buttons to menu ids 8193, 8195, 8198 and 8201 for the inherited
            // onMenuItemSelected. Any other id leaves nID at 0, and nothing happens.
            int nID = 0;
            switch (view.getId()) {
                case R.id.button2:
                    nID = 8193;
                    break;
                case R.id.button3:
                    nID = 8195;
                    break;
                case R.id.button4:
                    nID = 8198;
                    break;
                case R.id.button5:
                    nID = 8201;
                    break;
            }

            if (nID > 0) {
                onMenuItemSelected(nID);
            }
        }
    };

	/**
	 * A tag link: a tap opens TagActivity with the tag's URL and name, and the text is drawn
	 * underlined in the summary colour.
	 */
	public class ClickSpan extends ClickableSpan {
		private final Api2Tag mTag;

		public ClickSpan(Api2Tag tag) {
			mTag = tag;
		}

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(PreviewInfoActivity.this, TagActivity.class);
			intent.putExtra("url", mTag.url);
			intent.putExtra("name", mTag.name);
			startActivity(intent);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(true);
			ds.setColor(ContextCompat.getColor(PreviewInfoActivity.this, R.color.summary));
		}
	}
	
	/**
	 * The "more" link: unless a request is already running, it marks the screen busy and fetches
	 * the item detail, which OnJsonParsed applies.
	 */
	public class ClickSpanMore extends ClickableSpan {
		Api2Item mItem;
		
		public ClickSpanMore(Api2Item item) {
			mItem = item;
		}
		
		@Override
		public void onClick(View view) {
			if (!isBusy()) {
				setBusy(true);
				JsonEx.parseUrlAsync(mItem.detail, Api2Item.class, PreviewInfoActivity.this);
			}
		}
		
		@Override
		public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(true);

            // Besides the link colour and underline, the link also gets the content text size.
            float size = getResources().getDimension(R.dimen.lw_text_size_content);
            ds.setTextSize(size);
			ds.setColor(ContextCompat.getColor(PreviewInfoActivity.this, R.color.link_text));
		}
	}
	
	/**
	 * Shows each click-through entry as its name plus its source text from the ad_item layout.
	 */
	public class AdsAdapter extends BaseAdapter<AdsData> {

		public AdsAdapter(Activity context, List<AdsData> data) {
			super(context, data, R.layout.ad_item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView ctrl, from;
			if (convertView == null) {
				convertView = mInflater.inflate(resourceId, parent, false);
				ctrl =  (TextView) convertView.findViewById(R.id.txTag);
				from =  (TextView) convertView.findViewById(R.id.txFrom);
				convertView.setTag(ctrl);
			} else {
				// A recycled row is reused, and its two text views are looked up again by id.
				ctrl =  (TextView) convertView.findViewById(R.id.txTag);
				from =  (TextView) convertView.findViewById(R.id.txFrom);
			}

			AdsData ads = listData.get(position);
			ctrl.setText(ads.name);
			from.setText(ads.from);
			
			return convertView;
		}
	}

	/**
	 * When the big image starts loading, the spinner (progress1) shows and the bar (progress2) is
	 * hidden.
	 */
	@Override
	public void onStart(String u, ImageView i, Object t) {
		((Controls) t).progress1.setVisibility(View.VISIBLE);
		((Controls) t).progress2.setVisibility(View.INVISIBLE);
	}

	/**
	 * Both indicators are hidden when loading ends, whether or not it succeeded.
	 */
	@Override
	public void onComplete(String u, ImageView i, boolean succeed, Object t) {
		((Controls) t).progress1.setVisibility(View.INVISIBLE);
		((Controls) t).progress2.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onProgress(String u, ImageView i, final Object t, final int progress) {
		// Only progress strictly between 0 and 100 is shown, and only while the image's tag still
		// equals the URL, so 0 and 100 are ignored. The update is posted to progress2 so it runs
		// on that view's UI thread.
		if (progress > 0 && progress < 100 && u.equals(i.getTag())) {
			((Controls) t).progress2.post(new Runnable() {
				
				@Override
				public void run() {
					((Controls) t).progress1.setVisibility(View.INVISIBLE);
					((Controls) t).progress2.setVisibility(View.VISIBLE);
					((Controls) t).progress2.setProgress(progress);
				}
			});
		}
	}

}
