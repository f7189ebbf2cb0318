/*
 * Shows the "everyday" browse feed as ViewPager pages with tabs, one per Api2Every entry, each
 * with a main image, up to five thumbnails, a date and a total. The feed URL comes from the
 * application's index, and the activity finishes if it is missing. The list is fetched
 * asynchronously only when nothing was restored; the list and current page are saved to the bundle
 * as JSON. A failed first load offers a retry, and cancelling that alert finishes the activity. On
 * resume, images of attached pages are reloaded, and tapping a page opens TagActivity.
 */
package com.nordebex.wallpaper.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.bitmap.BitmapComplete;
import com.nordebex.wallpaper.bitmap.BitmapTask;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.library.Size;
import com.nordebex.wallpaper.model.Api2Browse;
import com.nordebex.wallpaper.model.Api2Every;
import com.nordebex.wallpaper.model.Api2Index;

import java.util.ArrayList;
import java.util.Collections;

public class DailyActivity extends BaseActivity implements JsonEx.OnJsonParsedListener<Api2Every[]> {

    static final String SAVE_POS = "save.pos";
    static final String SAVE_DATA = "save.data";

    private ArrayList<Api2Every> mData;
    private DailyAdapter mAdapter;
    private String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_main);
        setTitle(R.string.home_date);

        // The adapter reads this list directly, so it must exist before the adapter is created.
        mData = new ArrayList<>();
        if (savedInstanceState != null) {
            String json = savedInstanceState.getString(SAVE_DATA);
            // If the saved JSON is absent, parses to null, or parses to an empty array, the list
            // stays empty and the network fetch below runs.
            Api2Every[] data = JsonEx.parse(json, Api2Every[].class);
            if (data != null && data.length > 0) {
                Collections.addAll(mData, data);
            }
        }

        final ViewPager vp = (ViewPager) findViewById(R.id.pager);
        vp.setBackgroundResource(R.color.background_dark);
        mAdapter = new DailyAdapter();
        vp.setAdapter(mAdapter);
        TabLayout tab = (TabLayout) findViewById(R.id.tabs);
        tab.setupWithViewPager(vp);

        // Remembers the previous scroll state. The action fires only for a drag that goes straight
        // to idle with no settling phase in between while the first page is current.
        vp.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            private int old = 0;

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE && old == ViewPager.SCROLL_STATE_DRAGGING) {
                    int idx = vp.getCurrentItem();
                    if (idx == 0) {
                        Common.finishActiivyWithToast(DailyActivity.this);
                    }
                }
                old = state;
            }

        });

        // The index may not be loaded yet; with no index, no browse list, or no "everyday" URL,
        // the activity finishes.
        Api2Index api = LoveApplication.current().api2Index;
        if (api != null && api.browse != null) {
            Api2Browse browse = api.getBrowse("everyday");
            if (browse != null && !Common.stringIsEmpty(browse.api)) {
                mUrl = browse.api;
                // Restored data skips the network entirely and only the saved page position is
                // reapplied.
                if (mData.size() == 0) {
                    setBusy(true);
                    JsonEx.parseUrlAsync(mUrl, Api2Every[].class, this);
                } else {
                    if (savedInstanceState != null){
                        int pos = savedInstanceState.getInt(SAVE_POS, 0);
                        vp.setCurrentItem(pos, false);
                    }
                }
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the whole list as JSON alongside the position, so recreation restores pages
        // without refetching.
        outState.putInt(SAVE_POS, ((ViewPager) findViewById(R.id.pager)).getCurrentItem());
        outState.putString(SAVE_DATA, JsonEx.toJSONString(mData));
        super.onSaveInstanceState(outState);
    }

    /**
     * Results are appended to mData, not swapped in. Rerunning setupWithViewPager rebuilds the
     * tabs from the adapter's page titles. A null result with data already present changes nothing
     * but the busy state, which is cleared on every path.
     */
    @Override
    public void OnJsonParsed(String url, Api2Every[] api) {
        if (api != null) {
            Collections.addAll(mData, api);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }

            TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
            tabs.setupWithViewPager((ViewPager) findViewById(R.id.pager));
        } else if (mData.size() == 0) {
            AlertDialog alert = Common.alert(this).
                    setTitle(R.string.str_network_failed).
                    setMessage(R.string.str_network_failed_content).
                    setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Reissues the same request with this activity as listener.
                            JsonEx.parseUrlAsync(mUrl, Api2Every[].class, DailyActivity.this);
                        }
                    }).create();
            // Dismissing the alert by cancelling, rather than by retrying, closes the screen,
            // since there is nothing to show.
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            });
            alert.show();
        }

        setBusy(false);
    }

    /**
     * Reloads images for every attached page, finding the current one through its item tag and
     * refreshing it last. Any exception is swallowed so resume always reaches super.onResume.
     */
    @Override
    protected void onResume() {
        if (mAdapter != null) {
            try {
                ViewPager vp = (ViewPager) findViewById(R.id.pager);
                if (vp != null) {
                    int current = vp.getCurrentItem();
                    // The range check keeps mData.get valid when the list is still empty or
                    // shorter than the current index.
                    if (current >= 0 && current < mData.size()) {
                        int count = vp.getChildCount();
                        View ci = vp.findViewWithTag(mData.get(current));

                        for (int i = 0; i < count; i++) {
                            View view = vp.getChildAt(i);
                            if (ci != view) {
                                mAdapter.refresh(vp, view, (Api2Every) view.getTag());
                            }
                        }

                        if (ci != null) {
                            mAdapter.refresh(vp, ci, (Api2Every) ci.getTag());
                        }
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }
        super.onResume();
    }

    /**
     * Each page's root view is itself the key object returned by instantiateItem, which is why
     * isViewFromObject compares identity.
     */
    public class DailyAdapter extends PagerAdapter implements View.OnClickListener, BitmapComplete {

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mData.get(position).name;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Target image width from the container's measured size: the height minus 30 when Size
         * reports landscape, otherwise the width minus 30. For example, a portrait 1080×1920
         * container gives 1050. An unmeasured container (0×0) gives −30.
         */
        private int handle(ViewGroup container, View view) {
            Size size = new Size(container.getMeasuredWidth(), container.getMeasuredHeight());

            int w;
            if (size.isLandscape()) {
                w = size.y - 30;
            } else {
                w = size.x - 30;
            }

            return w;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated with attachToRoot false and then added explicitly, as the PagerAdapter
            // contract requires the view to be in the container.
            View view = LayoutInflater.from(DailyActivity.this).inflate(R.layout.daily_item, container, false);
            container.addView(view);
            Api2Every item = mData.get(position);

            refresh(container, view, item);

            // The item is tagged on linear1 for onClick, and on the page root for the lookup in
            // onResume.
            view.findViewById(R.id.linear1).setTag(item);
            view.findViewById(R.id.linear1).setOnClickListener(this);
            view.setTag(item);

            return view;
        }

        public void refresh(ViewGroup container, View view, Api2Every item) {
            int w = handle(container, view);

            ImageView image = (ImageView) view.findViewById(R.id.image1);
            // The progress bar is passed as the callback's tag object, which onStart and
            // onComplete cast back to ProgressBar.
            BitmapTask.loadBitmap(item.image, image, w, view.findViewById(R.id.progress1), this);

            // Five thumbnail slots, each loaded at a fifth of the main width, so 1050 gives 210.
            // Slots beyond item.data's length are cleared; with three entries, image5 and image6
            // end up empty.
            int[] x = new int[]{R.id.image2, R.id.image3, R.id.image4, R.id.image5, R.id.image6};
            for (int i = 0; i < x.length; i++) {
                ImageView m = (ImageView) view.findViewById(x[i]);
                if (i < item.data.length) {
                    BitmapTask.loadBitmap(item.data[i], m, w / 5);
                } else {
                    m.setImageBitmap(null);
                }
            }

            TextView date = (TextView) view.findViewById(R.id.text1);
            date.setText(item.date);

            TextView desc = (TextView) view.findViewById(R.id.text2);
            desc.setText(getString(R.string.daily_tip, item.total));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Reads the item from the clicked linear1's tag and passes its name and URL to
         * TagActivity.
         */
        @Override
        public void onClick(View v) {
            Api2Every item = (Api2Every) v.getTag();
            Intent intent = new Intent(DailyActivity.this, TagActivity.class);
            intent.putExtra("name", item.name);
            intent.putExtra("url", item.url);
            startActivity(intent);
        }

        /**
         * Progress is not displayed; only start and completion toggle the bar.
         */
        @Override
        public void onProgress(String u, ImageView i, Object t, int progress) {

        }

        @Override
        public void onStart(String u, ImageView i, Object t) {
            ((ProgressBar) t).setVisibility(View.VISIBLE);
        }

        @Override
        public void onComplete(String u, ImageView i, boolean s, Object t) {
            ((ProgressBar) t).setVisibility(View.INVISIBLE);
        }

    }

}
