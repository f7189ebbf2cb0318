/*
 * Shows a category of wallpapers as swipeable tabs: a newest list, an optional hot list and an
 * optional sub-tag grid. A colour picker dialog reloads the category for one colour. Every network
 * load goes through request, which allows one JSON parse at a time, and OnJsonParsed routes each
 * parsed Api2List to the fragment that matches its type. The first response, after start or after
 * a colour pick, sets each list's next-page url, fills the colour and tag data and rebuilds the
 * tabs; later responses only append pages. The list fragments ask for more pages through the
 * shared loading listener, which calls back into request.
 */
package com.nordebex.wallpaper.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredExGridView;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.bitmap.BitmapComplete;
import com.nordebex.wallpaper.bitmap.BitmapTask;
import com.nordebex.wallpaper.controls.BaseAdapter;
import com.nordebex.wallpaper.controls.FragmentPagerAdapter;
import com.nordebex.wallpaper.controls.ImageXView;
import com.nordebex.wallpaper.controls.LoadMoreRecyclerView;
import com.nordebex.wallpaper.fragment.BaseFragment;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.ImageRecyclerAdapter;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.model.Api2Color;
import com.nordebex.wallpaper.model.Api2Item;
import com.nordebex.wallpaper.model.Api2List;
import com.nordebex.wallpaper.model.Api2Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;

public class ListActivity extends BaseActivity implements ViewPager.OnPageChangeListener, JsonEx.OnJsonParsedListener<Api2List> {

    /**
     * The first three values are compared case-insensitively with Api2List.type to route a
     * response; ALL_COLOR is the colorMode that means no colour filter.
     */
    private final String KEY_COLOR = "color";
    private final String KEY_NEWEST = "newest";
    private final String KEY_HOT = "hot";
    private final String ALL_COLOR = "quanse";

    /**
     * Replaced by the response's colour on each first response; it picks the menu icon and decides
     * whether the hot tab is shown.
     */
    public String colorMode = ALL_COLOR;
    /**
     * Maps a colour name to an icon resource, used both for the menu icon and for every cell of
     * the colour grid.
     */
    private HashMap<String, Integer> colors = Common.getSelectionColors();
    private ColorAdapter colorAdapter;
    private ListAdapter pagerAdapter;
    /**
     * Shared by both list fragments. An empty list shows the busy indicator before it loads, while
     * a load-more call fetches silently; either way request drops the call if a parse is already
     * running.
     */
    private ListFragment.OnLoadingListener loading = new ListFragment.OnLoadingListener() {
        @Override
        public void onLoading(String url, boolean isEmpty) {
            if (isEmpty) setBusy(true);
            request(url);
        }
    };
    private CustomDialog colorDialog;
    private ViewPager vp;
    private ListFragment mfHot;
    private ListFragment mfNewest;
    private TagsFragment mfTags;
    /**
     * True while a parse started by request is outstanding; OnJsonParsed clears it before doing
     * anything else.
     */
    private boolean busy = false;
    /**
     * True until the first non-null response is handled; a colour pick sets it again so that the
     * next response rebuilds the tabs.
     */
    private boolean first = true;
    /**
     * Url of the colour last picked; a first response for another url is stale.
     */
    private String colorUrl = null;
    /**
     * Previous ViewPager scroll state, so onPageScrollStateChanged can spot a drag that ended
     * without a page change.
     */
    private int old = 0;

    /**
     * Redraws the visible page's list on return; an exception here is swallowed and does not stop
     * super.onResume.
     */
    @Override
    protected void onResume() {
        try {
            ListBaseFragment fragmentCurrent = (ListBaseFragment) pagerAdapter.getItem(vp.getCurrentItem());
            fragmentCurrent.refreshList();
        } catch (Exception ex) {
        }
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.open_enter, R.anim.open_exit);
        setContentView(R.layout.activity_list);
        // Only newest and tags are added now; hot is inserted, and tags kept or dropped, when the
        // first response arrives.
        pagerAdapter = new ListAdapter(getSupportFragmentManager());
        mfNewest = new ListFragment();
        mfHot = new ListFragment();
        mfTags = new TagsFragment();
        mfNewest.setListener(loading);
        mfHot.setListener(loading);
        mfNewest.setTitle("最新");
        mfHot.setTitle("热门");
        mfTags.setTitle("子分类");
        vp = (ViewPager) findViewById(R.id.pager);
        pagerAdapter.add(mfNewest);
        pagerAdapter.add(mfTags);
        vp.setAdapter(pagerAdapter);
        vp.setCurrentItem(0);
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setupWithViewPager(vp);
        vp.addOnPageChangeListener(this);
        // These url and name extras are the same keys TagsFragment puts when it opens a nested
        // category.
        String url = getIntent().getStringExtra("url");
        setTitle(getIntent().getStringExtra("name"));
        setBusy(true);
        request(url);
        // The colour grid starts empty and is filled from the first response's colorlist.
        this.colorDialog = new CustomDialog(this);
        colorDialog.windowDeploy(1000, -1000);
        colorDialog.setCanceledOnTouchOutside(true);
        colorDialog.setContentView(R.layout.dialog_color);
        GridView grid = (GridView) colorDialog.findViewById(R.id.grid1);
        colorAdapter = new ColorAdapter(this, new ArrayList<Api2Color>());
        grid.setAdapter(colorAdapter);
        // A pick resets everything to the state before a first response: lists, tags and colours
        // cleared, first set, pager back to the first tab. colorUrl is stored before request, so
        // if a parse is still running and this request is dropped, OnJsonParsed issues it when the
        // stale response comes back.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                colorDialog.cancel();
                Api2Color color = (Api2Color) colorAdapter.getItem(position);
                first = true;
                colorMode = ALL_COLOR;
                mfNewest.clear();
                mfHot.clear();
                mfTags.clear();
                colorAdapter.clear();
                colorAdapter.notifyDataSetChanged();
                vp.setCurrentItem(0);
                setBusy(true);
                colorUrl = color.url;
                request(color.url);
            }
        });
    }

    /**
     * Tapping the action bar scrolls the visible page back to its top.
     */
    @Override
    protected void onActionBarClick() {
        BaseFragment bfCurrent = (BaseFragment) pagerAdapter.getItem(vp.getCurrentItem());
        bfCurrent.scrollTop();
    }

    private boolean isAllColor() {
        return ALL_COLOR.equalsIgnoreCase(colorMode);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.close_enter, R.anim.close_exit);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 0x1001 is the id onOptionsItemSelected matches to open the colour dialog. The icon shows
        // the current colorMode only when the map holds it, and invalidateOptionsMenu after a
        // first response rebuilds this menu with the new mode.
        MenuItem item = menu.add(Menu.NONE, 0x1001, 0, R.string.list_color_selector);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (colors.containsKey(colorMode)) {
            item.setIcon(colors.get(colorMode));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == 0x1001) {
            this.colorDialog.show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts an async parse only when none is running and the url is not empty; otherwise the call
     * is dropped rather than queued, which is why a colour pick also keeps its url in colorUrl.
     */
    private void request(String u) {
        if (!busy && !Common.stringIsEmpty(u)) {
            busy = true;
            JsonEx.parseUrlAsync(u, Api2List.class, this);
        }
    }

    /**
     * Called for each parse started by request, with the url that was requested.
     */
    @Override
    public void OnJsonParsed(String url, Api2List als) {
        try {
            setBusy(false);
            busy = false;
            // Example: the start url A is loading when the user picks colour B, so request(B) is
            // dropped. A's response then arrives with first true and colorUrl B, which differs
            // from A, so it is discarded and B is requested instead.
            if (first && colorUrl != null && !colorUrl.equals(url)) {
                setBusy(true);
                request(colorUrl);
                return;
            }
            if (als != null) {
                if (first) {
                    first = false;
                    mfNewest.setUrl(als.url.newest);
                    mfHot.setUrl(als.url.hot);
                    mfTags.handle(als);
                    colorMode = als.color;
                    colorAdapter.add(als.colorlist);
                    colorAdapter.notifyDataSetChanged();
                    invalidateOptionsMenu();
                    // Removing first keeps mfHot from appearing twice across repeated first
                    // responses. With no colour filter the hot tab is inserted second, or first
                    // when this response's type is hot; with a filter it is left out.
                    pagerAdapter.remove(mfHot);
                    if (isAllColor()) {
                        pagerAdapter.add(!KEY_HOT.equalsIgnoreCase(als.type) ? 1 : 0, mfHot);
                        mfNewest.setTitle("最新");
                    } else {
                        mfNewest.setTitle("颜色筛选");
                    }
                    // The tags tab stays only if this response has at least one tag.
                    if (als.tags != null && als.tags.length > 0) {
                        if (!pagerAdapter.contains(mfTags)) {
                            pagerAdapter.add(mfTags);
                        }
                    } else {
                        pagerAdapter.remove(mfTags);
                    }
                    // Re-attaching the tabs makes the TabLayout pick up the new page count and
                    // titles.
                    pagerAdapter.notifyDataSetChanged();
                    TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
                    tabs.setupWithViewPager(vp);
                }
                // Responses of type newest or color fill the first list and hot fills the hot
                // list; any other type adds no items.
                if (KEY_NEWEST.equalsIgnoreCase(als.type) || KEY_COLOR.equalsIgnoreCase(als.type)) {
                    mfNewest.handle(als);
                } else if (KEY_HOT.equalsIgnoreCase(als.type)) {
                    mfHot.handle(als);
                }
            } else if (first) {
                AlertDialog alert = Common.alert(this).setTitle(R.string.str_network_failed).setMessage(R.string.str_network_failed_content).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        request(getIntent().getStringExtra("url"));
                    }
                }).create();
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        ListActivity.this.finish();
                    }
                });
                alert.show();
            }
        } catch (Exception | Error e) {
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Selecting a list page starts its first load if it is still empty; the tags page loads
     * nothing here.
     */
    @Override
    public void onPageSelected(int position) {
        Fragment f = pagerAdapter.getItem(position);
        if (f instanceof ListFragment) {
            ((ListFragment) f).refresh();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // ViewPager reports 1 for dragging and 0 for idle, so 1 followed directly by 0 is a drag
        // that ended without settling on a page; on the first tab this closes the activity through
        // Common.finishActiivyWithToast.
        if (state == 0 && old == 1) { //鼠标释放准备切换 并且 滑动手指距离过短 关闭该页面
            int idx = vp.getCurrentItem();
            if (idx == 0) Common.finishActiivyWithToast(this);
        }
        old = state;
    }

    /**
     * Pager adapter over a mutable fragment list; the activity edits the list and then calls
     * notifyDataSetChanged.
     */
    private class ListAdapter extends FragmentPagerAdapter {

        private ArrayList<ListBaseFragment> fragments = new ArrayList<ListBaseFragment>();

        public ListAdapter(FragmentManager fm) {
            super(fm);
        }

        public void add(int at, ListBaseFragment el) {
            fragments.add(at, el);
        }

        public void add(ListBaseFragment el) {
            fragments.add(el);
        }

        public void remove(ListBaseFragment el) {
            fragments.remove(el);
        }

        public boolean contains(ListBaseFragment el) {
            return fragments.contains(el);
        }

        @Override
        public Fragment getItem(int arg0) {
            return fragments.get(arg0);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragments.get(position).getTitle();
        }

        /**
         * POSITION_NONE makes the pager treat every existing page as changed on
         * notifyDataSetChanged, so inserting hot or removing tags is reflected instead of old
         * pages keeping their old positions.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }
    }

    protected class ColorAdapter extends BaseAdapter<Api2Color> {

        int width = 0;
        AssetManager asset = getAssets();

        public ColorAdapter(Activity context, List<Api2Color> data) {
            super(context, data, 0);
            // 35 dp converted to pixels for this screen, for example 70 px at density 2; each
            // colour cell is a square of this size.
            width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused as they are; only a new ImageView needs its layout params.
            if (convertView == null) {
                convertView = new ImageView(mContext);
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(width, width);
                convertView.setLayoutParams(lp);
            }
            Api2Color color = listData.get(position);
            ImageView image = (ImageView) convertView;
            image.setImageResource(colors.get(color.name));
            return convertView;
        }
    }

    public class CustomDialog extends Dialog {

        private Window window = null;

        public CustomDialog(Context context) {
            super(context);
            // A window feature must be requested before any content is set, so it is done in the
            // constructor.
            this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        public void showDialog(int layoutResID, int x, int y) {
            this.setContentView(layoutResID);
            windowDeploy(x, y);
            this.setCanceledOnTouchOutside(true);
            this.show();
        }

        /**
         * Places the dialog in the top end corner, 30 px in from each edge, with a transparent
         * background and the dialogWindowAnim animation.
         */
        public void windowDeploy(int x, int y) {
            window = getWindow();
            window.setWindowAnimations(R.style.dialogWindowAnim); // 设置窗口弹出动画
            window.setBackgroundDrawableResource(android.R.color.transparent); // 设置对话框背景为透明
            WindowManager.LayoutParams wl = window.getAttributes();
            wl.gravity = Gravity.END | Gravity.TOP; // 右上角
            wl.y = 30;
            wl.x = 30;
            window.setAttributes(wl);
        }
    }

    /**
     * Pager pages share a tab title and a refreshList hook that onResume calls on the visible
     * page.
     */
    public abstract static class ListBaseFragment extends BaseFragment {

        private String mTitle;

        public void setTitle(String title) {
            mTitle = title;
        }

        public String getTitle() {
            return mTitle;
        }

        public abstract void refreshList();
    }

    /**
     * Grid of sub-tags; choosing one opens another ListActivity for that tag, passing the name and
     * url extras that onCreate reads.
     */
    public static class TagsFragment extends ListBaseFragment implements AdapterView.OnItemClickListener {

        private TagAdapter mAdapter;
        /**
         * Owned here and handed to the adapter, so clear and handle change what the adapter shows
         * and only need a notify.
         */
        private ArrayList<Api2Tag> mData = new ArrayList<Api2Tag>();

        public void clear() {
            mData.clear();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Appends to the current tags; a colour pick calls clear first so that the next first
         * response does not stack its tags on the old ones.
         */
        public void handle(Api2List als) {
            if (als.tags != null) {
                Collections.addAll(mData, als.tags);
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Tags handed to handle before this point wait in mData and appear once the adapter is
            // built over it.
            mAdapter = new TagAdapter(getActivity(), mData);
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            StaggeredExGridView list = new StaggeredExGridView(getActivity());
            // Column counts come from Common for the current, portrait and landscape layouts, so
            // the grid can switch on rotation.
            list.setColumnCount(Common.getColumnNumsWithoutWallpaperSize(getActivity()));
            list.setColumnCountPortrait(Common.getColumnNumsWithPortraitWithoutWallpaperSize(getActivity()));
            list.setColumnCountLandscape(Common.getColumnNumsWithLandscapeWithoutWallpaperSize(getActivity()));
            list.setBackgroundResource(R.color.background_dark);
            list.setAdapter(mAdapter);
            list.setOnItemClickListener(this);
            return list;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Api2Tag tag = (Api2Tag) adapterView.getAdapter().getItem(position);
            Intent intent = new Intent(getActivity(), ListActivity.class);
            intent.putExtra("name", tag.name);
            intent.putExtra("url", tag.url);
            startActivity(intent);
        }

        @Override
        public void refreshList() {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    public static class ListFragment extends ListBaseFragment {

        private ImageRecyclerAdapter.HeaderFooterAdapter mAdapter;
        private GridLayoutManager grid;
        private ArrayList<Api2Item> mData = new ArrayList<Api2Item>();
        /**
         * Url of the next page to load: set from the first response's newest or hot url, moved to
         * link.next after each page, and set to null by clear.
         */
        private String mUrl;
        private OnLoadingListener mListener;

        public interface OnLoadingListener extends EventListener {

            void onLoading(String url, boolean isEmpty);
        }

        public void clear() {
            mUrl = null;
            mData.clear();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }

        public void setUrl(String url) {
            mUrl = url;
        }

        public void setListener(OnLoadingListener listener) {
            mListener = listener;
        }

        /**
         * Loads only when nothing is shown yet, so returning to a filled tab does not reload it.
         */
        public void refresh() {
            if (mAdapter.data().size() == 0 && mListener != null) {
                mListener.onLoading(mUrl, true);
            }
        }

        @Override
        public void refreshList() {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Each clicked item's intent also carries this list's current next-page url under the
            // url extra.
            mAdapter = new ImageRecyclerAdapter.HeaderFooterAdapter(getActivity(), mData) {

                @Override
                protected Intent clickIntent(int pos) {
                    return super.clickIntent(pos).putExtra("url", ListFragment.this.mUrl);
                }
            };
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LoadMoreRecyclerView list = new LoadMoreRecyclerView(getActivity());
            // Both the span count and the span of each position come from the adapter.
            grid = new GridLayoutManager(getActivity(), mAdapter.getSpanCount());
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return mAdapter.getSpanSizeLookup(position);
                }
            });
            list.setLayoutManager(grid);
            list.setAdapter(mAdapter);
            // Reaching the end asks for mUrl with isEmpty false, so no busy indicator is shown.
            list.setOnMoreListener(new LoadMoreRecyclerView.OnLoadMoreListener() {

                @Override
                public void onLoadMore() {
                    if (mListener != null) {
                        mListener.onLoading(mUrl, false);
                    }
                }
            });
            return list;
        }

        @Override
        public void onDestroy() {
            // handle, clear and refreshList check for null, so a response that arrives after
            // destruction only updates mData.
            mAdapter = null;
            super.onDestroy();
        }

        public void handle(Api2List als) {
            // The url moves on to the next page before the new items are appended after the
            // existing ones.
            mUrl = als.link.next;
            Collections.addAll(mData, als.data);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private static class TagAdapter extends BaseAdapter<Api2Tag> implements BitmapComplete {

        public TagAdapter(Activity context, List<Api2Tag> data) {
            super(context, data, R.layout.list_tag);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup group) {
            // Each image is sized to the grid's column width and, with the 1.0 height ratio below,
            // shown square.
            int width = ((StaggeredExGridView) group).getColumnWidth();
            Controls ctrls = null;
            // A new row caches its child views in a Controls tag, so a recycled row skips the
            // findViewById calls.
            if (convertView == null) {
                convertView = mInflater.inflate(resourceId, group, false);
                ctrls = new Controls();
                ctrls.image = (ImageXView) convertView.findViewById(R.id.image1);
                ctrls.title = (TextView) convertView.findViewById(R.id.text1);
                ctrls.title.setSingleLine(true);
                ctrls.title.setEllipsize(TextUtils.TruncateAt.END);
                ctrls.progress = (ProgressBar) convertView.findViewById(R.id.progress1);
                convertView.setTag(ctrls);
            } else {
                ctrls = (Controls) convertView.getTag();
            }
            ctrls.image.setHeightRatio(1.0);
            Api2Tag tag = listData.get(position);
            ctrls.progress.setVisibility(View.INVISIBLE);
            // The progress bar is passed as the target, which BitmapTask hands back to onStart and
            // onComplete to show and hide it.
            BitmapTask.loadBitmap(tag.image, ctrls.image, width, ctrls.progress, this);
            ctrls.title.setText(tag.name);
            return convertView;
        }

        @Override
        public void onComplete(String url, ImageView image, boolean ret, Object target) {
            ((ProgressBar) target).setVisibility(View.INVISIBLE);
        }

        @Override
        public void onStart(String url, ImageView image, Object target) {
            ((ProgressBar) target).setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgress(String url, ImageView image, Object target, int percent) {

        }

        protected class Controls {

            public ImageXView image;
            public TextView title;
            public ProgressBar progress;
        }
    }

}
