/*
 * Shows a three-tab puzzle screen: a ViewPager holding prize events, popular puzzles and the
 * user's own prizes. Each page is a retained fragment that owns its data list and loads it with
 * JsonEx.parseUrlAsync when the list is empty. PrizeFragment also posts the response's notice on
 * the Otto bus. The activity is registered only between onResume and onPause, and it shows that
 * notice's text while the current time lies inside the notice window. Taps open GamePrizeActivity,
 * GameListActivity, PreviewInfoActivity, TagActivity or a puzzle game through Main.goAsync, and
 * several fetches switch BaseActivity.setBusy on and off around the request.
 */
package com.nordebex.wallpaper.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.nordebex.wallpaper.BusProvider;
import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.bitmap.BitmapTask;
import com.nordebex.wallpaper.controls.FragmentPagerAdapter;
import com.nordebex.wallpaper.controls.GridFragment;
import com.nordebex.wallpaper.controls.ImageXView;
import com.nordebex.wallpaper.game.Main;
import com.nordebex.wallpaper.game.PuzzleBlock;
import com.nordebex.wallpaper.game.PuzzleCube;
import com.nordebex.wallpaper.game.PuzzleSwap;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.model.Api2GamePrize;
import com.nordebex.wallpaper.model.Api2GamePrizeItem;
import com.nordebex.wallpaper.model.Api2GamePrizeList;
import com.nordebex.wallpaper.model.Api2GamePrizeMineItem;
import com.nordebex.wallpaper.model.Api2Item;
import com.nordebex.wallpaper.model.Api2List;
import com.nordebex.wallpaper.oauth.OAuth;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import uk.co.bradedex.easyadapter.EasyAdapter;
import uk.co.bradedex.easyadapter.EasyMultiAdapter;
import uk.co.bradedex.easyadapter.InjectLayout;
import uk.co.bradedex.easyadapter.ItemViewHolder;
import uk.co.bradedex.easyadapter.PositionInfo;

/**
 * 游戏界面
 */
public class GameActivity extends BaseActivity {
    /**
     * Filled by ButterKnife.bind in onCreate. The pager holds the three ViewAdapter pages and tabs
     * mirrors them.
     */
    @Bind(R.id.pager) ViewPager pager;
    @Bind(R.id.tabs) TabLayout tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        // Binding must follow setContentView, because the pager and tabs views are looked up in
        // the content just set.
        ButterKnife.bind(this);
        this.setTitle("拼图游戏");

        final ViewAdapter adapter = new ViewAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // Called after setAdapter so that the tab strip can take its tabs and titles from the
        // adapter.
        tabs.setupWithViewPager(pager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Last scroll state seen. A change to idle uses it to tell whether it came straight
            // from a drag.
            private int old = 0;

            @Override
            public void onPageSelected(int position) {
                // On each page change, the fragment the adapter reports as current gets its
                // adapter redrawn, but only if it is a ListFragment whose adapter is a
                // BaseAdapter. Other fragments are left alone.
                final FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
                final Fragment item = adapter.getCurrentPrimaryItem();
                if (null != item && item instanceof ListFragment) {
                    final ListAdapter listAdapter = ((ListFragment) item).getListAdapter();
                    if (null != listAdapter && listAdapter instanceof BaseAdapter) {
                        ((BaseAdapter) listAdapter).notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        // Only an idle state reached straight from dragging counts, and only while
                        // page 0 is current. For example, a drag on page 0 that ends with no
                        // settling scroll calls Common.finishActiivyWithToast. A drag that hands
                        // off to settling leaves old as SETTLING and is ignored.
                        if (old == ViewPager.SCROLL_STATE_DRAGGING) {
                            final int idx = pager.getCurrentItem();
                            if (idx == 0) {
                                Common.finishActiivyWithToast(GameActivity.this);
                            }
                        }
                        break;
                }

                // Recorded after the switch, so the next change compares against the state that
                // came before it.
                old = state;
            }
        });
    }

    /**
     * Receives the notice that PrizeFragment posts on the bus. It is delivered only while the
     * activity is registered, between onResume and onPause.
     */
    @Subscribe
    public void onGoPuzzleEvent(Api2GamePrizeList.Api2Notice notice) {
        // An empty show_text skips the window check and leaves text1 untouched.
        if (!TextUtils.isEmpty(notice.show_text)) {
            final Calendar tStart = Calendar.getInstance();
            // start_time and end_time are in seconds and are scaled to milliseconds. For example,
            // 1000 becomes 1,000,000 ms.
            tStart.setTimeInMillis(notice.start_time * 1000L);

            final Calendar tEnd = Calendar.getInstance();
            tEnd.setTimeInMillis(notice.end_time * 1000L);

            final Calendar tNow = Calendar.getInstance();
            // The current instant is moved forward by the default time zone's raw offset, which
            // excludes daylight saving, before the comparison. At UTC+8 that adds 28,800,000 ms.
            tNow.add(Calendar.MILLISECOND, tNow.getTimeZone().getRawOffset());

            // Inclusive at both ends: the notice shows when start <= now <= end.
            if (!tNow.before(tStart) && !tNow.after(tEnd)) {
                // text1 is found in the activity's layout rather than bound. This method only ever
                // makes it visible.
                final TextView text = (TextView) this.findViewById(R.id.text1);
                text.setText(notice.show_text);
                text.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the calls paired. A notice posted
        // while the activity is paused does not reach it.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * 有奖拼图
     */
    public static class PrizeFragment extends GridFragment implements JsonEx.OnJsonParsedListener<Api2GamePrizeList> {
        /**
         * Grid rows. The list is created once in onCreate and outlives view recreation because the
         * fragment is retained.
         */
        ArrayList<Api2GamePrizeItem> data;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The retained instance keeps data across configuration changes, so onViewCreated
            // skips the fetch when data is not empty.
            this.setRetainInstance(true);

            data = new ArrayList<>();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            this.setEmptyText("暂时没有有奖活动，有空多回来看看吧。");

            this.getListView().setSelector(R.drawable.drawable_transparent);
            // The column count comes from a resource, so it can differ by configuration.
            // onConfigurationChanged reapplies it.
            this.getListView().setNumColumns(getResources().getInteger(R.integer.puzzle_list_column));

            // Only an empty list triggers a fetch. Busy stays on until OnJsonParsed clears it.
            if (data.size() == 0) {
                ((BaseActivity) this.getActivity()).setBusy(true);
                JsonEx.parseUrlAsync(LoveApplication.current().api2Index.game.puzzle.event.home, Api2GamePrizeList.class, this);
            }
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // Rereads the resource column count for the new configuration.
            this.getListView().setNumColumns(getResources().getInteger(R.integer.puzzle_list_column));
        }

        @Override
        public void onResume() {
            super.onResume();
            // Each resume redraws the rows from the current data, if an adapter has been set yet.
            if (null != this.getListAdapter() && this.getListAdapter() instanceof BaseAdapter) {
                ((BaseAdapter) this.getListAdapter()).notifyDataSetChanged();
            }
        }

        @Override
        public void OnJsonParsed(String url, Api2GamePrizeList result) {
            ((BaseActivity) this.getActivity()).setBusy(false);
            // Busy was cleared before this null check, so it also ends when the load fails.
            if (null != result) {
                if (null != result.notice) {
                    // Posted for GameActivity.onGoPuzzleEvent, which shows the text if the time
                    // window matches.
                    BusProvider.getInstance().post(result.notice);
                }

                if (null != result.data) {
                    // Items are appended to the retained list, then a new EasyAdapter over that
                    // same list replaces any earlier adapter.
                    Collections.addAll(data, result.data);
                    this.setListAdapter(new EasyAdapter<>(this.getActivity(), ItemHolder.class, data));
                }
            }
        }

        @Override
        public void onListItemClick(GridView parent, View view, int position, long id) {
            // A grid tap and ItemHolder.onClick both open GamePrizeActivity with the same url and
            // name extras.
            final Api2GamePrizeItem prize = (Api2GamePrizeItem) parent.getAdapter().getItem(position);
            this.startActivity(new Intent(this.getActivity(), GamePrizeActivity.class).putExtra("url", prize.api).putExtra("name", prize.name));
        }

        /**
         * Grid cell for one prize event, inflated from game_item. The button carries its item as a
         * tag, so the shared click listener knows which prize was tapped.
         */
        @InjectLayout(R.layout.game_item)
        static class ItemHolder extends ItemViewHolder<Api2GamePrizeItem> implements View.OnClickListener {
            @Bind(R.id.image1) ImageXView image1;
            @Bind(R.id.text1) TextView text1;
            @Bind(R.id.text2) TextView text2;
            @Bind(R.id.button1) TextView button1;
            /**
             * Pixel size passed to BitmapTask. The constructor replaces the 240 default with half
             * of Common.getMinPixels for the row's context.
             */
            private int width = 240;


            public ItemHolder(View itemView) {
                super(itemView);
                width = Common.getMinPixels(itemView.getContext()) / 2;
                image1.setHeightRatio(1.0);
            }

            @Override
            public void onSetValues(Api2GamePrizeItem data, PositionInfo positionInfo) {
                text1.setText(data.name);
                BitmapTask.loadBitmap(data.icon, image1, width);

                // A one-day event shows one date. Otherwise start and end are joined with ~, so
                // "1.1" and "1.3" give "1.1~1.3".
                if (data.start_date.equals(data.end_date)) {
                    text2.setText(String.format("活动时间：%s", data.start_date));
                } else {
                    text2.setText(String.format("活动时间：%s~%s", data.start_date, data.end_date));
                }

                // An expired event gets the ended label and a disabled button, so only open events
                // can be joined from the button.
                button1.setText(data.expired ? "活动结束" : "参与活动");
                button1.setTag(data);
                button1.setEnabled(!data.expired);
            }

            @Override
            public void onSetListeners(Api2GamePrizeItem item, PositionInfo positionInfo) {
                button1.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                final Api2GamePrizeItem prize = (Api2GamePrizeItem) v.getTag();
                // The holder's context is cast to BaseActivity, so the adapter must be built with
                // such an activity. Here it is built with getActivity().
                final BaseActivity activity = (BaseActivity) this.getContext();
                activity.startActivity(new Intent(activity, GamePrizeActivity.class)
                        .putExtra("url", prize.api)
                        .putExtra("name", prize.name));
            }

        }
    }

    /**
     * 热门拼图
     */
    public static class HotFragment extends ListFragment implements JsonEx.OnJsonParsedListener<Api2GamePrize> {
        /**
         * Mixed rows. For each non-empty puzzle kind: a String header, then its Api2Item entries,
         * then a String[] footer holding {list url, name}.
         */
        ArrayList<Object> data;
        /**
         * Last response, kept so that item taps can look up the list URL for the item's puzzle
         * type.
         */
        Api2GamePrize root;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.setRetainInstance(true);

            data = new ArrayList<>();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            this.getListView().setDividerHeight(0);
            this.getListView().setSelector(R.drawable.drawable_transparent);
            // The adapter wraps the retained data list, so rows added later appear after
            // notifyDataSetChanged without setting a new adapter.
            this.setListAdapter(new EasyMultiAdapter<Object>(this.getActivity(), data, ItemHolder.class, HeaderHolder.class, FooterHolder.class) {
                @Override
                public int getItemViewType(int position) {
                    // Row type follows the object's class. The values 0, 1 and 2 match the order
                    // ItemHolder, HeaderHolder, FooterHolder given above. Any other object in data
                    // throws IllegalArgumentException.
                    final Object object = this.getItem(position);
                    final int type;
                    if (object instanceof Api2Item) {
                        type = 0;
                    } else if (object instanceof String) {
                        type = 1;
                    } else if (object instanceof String[]) {
                        type = 2;
                    } else {
                        throw new IllegalArgumentException("不支持的类型");
                    }
                    return type;
                }
            });

            // Fetched only when the retained list is empty, so a recreated view reuses the rows
            // already loaded. No busy state is shown for this load.
            if (data.size() == 0) {
                JsonEx.parseUrlAsync(LoveApplication.current().api2Index.game.puzzle.event.hot, Api2GamePrize.class, this);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            if (null != this.getListAdapter() && this.getListAdapter() instanceof BaseAdapter) {
                ((BaseAdapter) this.getListAdapter()).notifyDataSetChanged();
            }
        }

        @Override
        public void OnJsonParsed(String url, Api2GamePrize result) {
            // A null result leaves data and root unchanged.
            if (null != result) {
                root = result;

                // Each non-empty kind adds a header, its items and a footer. For example, 2 swap
                // items, 0 magic and 1 road give 7 rows: swap header, 2 items, swap footer, road
                // header, 1 item, road footer.
                if (result.swap.length > 0) {
                    data.add("交换式");
                    Collections.addAll(data, result.swap);
                    data.add(new String[]{result.urls.swap, "交换式"});
                }

                if (result.magic.length > 0) {
                    data.add("魔方式");
                    Collections.addAll(data, result.magic);
                    data.add(new String[]{result.urls.magic, "魔方式"});
                }

                if (result.road.length > 0) {
                    data.add("华容道式");
                    Collections.addAll(data, result.road);
                    data.add(new String[]{result.urls.road, "华容道式"});
                }

                ((BaseAdapter) this.getListAdapter()).notifyDataSetChanged();
            }
        }

        @Override
        public void onListItemClick(ListView parent, View v, int position, long id) {
            final Object object = parent.getAdapter().getItem(position);

            // A footer opens GameListActivity with its URL in tag[0] and its name in tag[1]. A
            // header row matches neither branch and does nothing.
            if (object instanceof String[]) {
                final String[] tag = (String[]) object;
                this.startActivity(new Intent(this.getActivity(), GameListActivity.class).putExtra("url", tag[0]).putExtra("name", tag[1]));
            } else if (object instanceof Api2Item) {
                final Api2Item item = (Api2Item) object;
                final String url;
                final String name;
                // Type 2 maps to the magic list, 3 to the road list, and any other value to the
                // swap list. This is the same split ItemHolder.onClick uses to pick the game
                // class.
                switch (item.puzzle.type) {
                    case 2:
                        url = root.urls.magic;
                        name = "魔方式";
                        break;
                    case 3:
                        url = root.urls.road;
                        name = "华容道式";
                        break;
                    default:
                        url = root.urls.swap;
                        name = "交换式";
                        break;
                }

                final BaseActivity activity = (BaseActivity) HotFragment.this.getActivity();
                activity.setBusy(true);
                // Loads the whole list for that kind, then finds the tapped item in it by key.
                JsonEx.parseUrlAsync(url, Api2List.class, new JsonEx.OnJsonParsedListener<Api2List>() {
                    @Override
                    public void OnJsonParsed(String url, Api2List holder) {
                        activity.setBusy(false);
                        if (null != holder) {
                            int position = -1;
                            // Linear search: position starts at -1 and is raised before each test,
                            // so it stops at the first matching key or at data.length. With keys
                            // [a, b, c], key b gives 1 and key d gives 3, which the next check
                            // resets to 0. An empty array also ends at 0.
                            do {
                                ++position;
                            } while (position < holder.data.length && !holder.data[position].key.equals(item.key));

                            if (position >= holder.data.length) {
                                position = 0;
                            }

                            // The full list goes into the application dictionary under "data". The
                            // intent carries only the index and the next-page link.
                            LoveApplication.current().putDictionary("data", Arrays.asList(holder.data));

                            final Intent intent = new Intent(HotFragment.this.getActivity(), PreviewInfoActivity.class);
                            intent.putExtra("index", position);
                            intent.putExtra("url", holder.link.next);

                            HotFragment.this.startActivity(intent);
                        } else {
                            // A failed load opens TagActivity instead. The url here is the
                            // callback's own parameter, which shadows the local variable of the
                            // same name.
                            HotFragment.this.startActivity(new Intent(HotFragment.this.getActivity(), TagActivity.class).putExtra("url", url).putExtra("name", name));
                        }
                    }
                });
            }
        }

        /**
         * Footer row for a kind. It ignores its String[] data and always shows the same "查看更多"
         * label, while the tap itself is handled in onListItemClick.
         */
        @InjectLayout(R.layout.game_main_footer)
        static class FooterHolder extends ItemViewHolder<String[]> {
            @Bind(R.id.text1) TextView text1;

            public FooterHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void onSetValues(String[] data, PositionInfo positionInfo) {
                text1.setText("查看更多");
            }
        }

        /**
         * Header row that shows the kind's name string as it is.
         */
        @InjectLayout(R.layout.game_main_header)
        static class HeaderHolder extends ItemViewHolder<String> {
            @Bind(R.id.text1) TextView text1;

            public HeaderHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void onSetValues(String data, PositionInfo positionInfo) {
                text1.setText(data);
            }
        }

        /**
         * Row for one popular puzzle, with its author, best record and a play button that starts
         * the matching game.
         */
        @InjectLayout(R.layout.game_main_item)
        static class ItemHolder extends ItemViewHolder<Api2Item> implements View.OnClickListener {
            @Bind(R.id.image1) ImageView image;
            @Bind(R.id.image2) ImageView face;
            @Bind(R.id.text1) TextView name;
            @Bind(R.id.text2) TextView record;
            @Bind(R.id.button1) TextView play;
            int width;

            public ItemHolder(View itemView) {
                super(itemView);
                // Thumbnail size for the image: a fifth of Common.getMinPixels for the context.
                width = Common.getMinPixels(itemView.getContext()) / 5;
            }

            @Override
            public void onSetValues(Api2Item data, PositionInfo positionInfo) {
                // The item rides on the play button's tag for onClick.
                play.setTag(data);
                // Name and face are filled only when a user exists. The visibility lines below
                // hide them when the user or the field is missing, so a reused row does not show
                // an earlier item's author.
                if (null != data.puzzle.user) {
                    name.setText(data.puzzle.user.name);
                    BitmapTask.loadBitmap(data.puzzle.user.face, face, 30);
                }
                name.setVisibility(null != data.puzzle.user && !TextUtils.isEmpty(data.puzzle.user.name) ? View.VISIBLE : View.GONE);
                face.setVisibility(null != data.puzzle.user && !TextUtils.isEmpty(data.puzzle.user.face) ? View.VISIBLE : View.GONE);
                // Best time in seconds and step count. For example, time 42 and step 120 give
                // "最好成绩：42秒(120步)".
                record.setText(String.format("最好成绩：%d秒(%d步)", data.puzzle.time, data.puzzle.step));
                BitmapTask.loadBitmap(data.image.small, image, width);
            }

            @Override
            public void onSetListeners(Api2Item item, PositionInfo positionInfo) {
                play.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                final BaseActivity activity = (BaseActivity) this.getContext();
                final Api2Item item = (Api2Item) v.getTag();
                final Class<?> clazz;
                // Type 2 starts PuzzleCube, type 3 starts PuzzleBlock, and any other type starts
                // PuzzleSwap.
                switch (item.puzzle.type) {
                    case 2:
                        clazz = PuzzleCube.class;
                        break;
                    case 3:
                        clazz = PuzzleBlock.class;
                        break;
                    default:
                        clazz = PuzzleSwap.class;
                        break;
                }

                // Busy is shown only when goAsync returns true, and the OnComplete callback clears
                // it.
                if (Main.goAsync(activity, item.image.big, item.key, true, null, OAuth.Build.create(item), clazz, new Main.OnGoGamePrizeComplete() {
                    @Override
                    public void OnComplete() {
                        activity.setBusy(false);
                    }
                })) {
                    activity.setBusy(true);
                }
            }
        }
    }

    /**
     * 我的获奖
     */
    public static class MineFragment extends ListFragment implements JsonEx.OnJsonParsedListener<Api2GamePrizeMineItem[]> {
        /**
         * Prize records of the signed-in user, kept with the retained fragment.
         */
        ArrayList<Api2GamePrizeMineItem> data;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.setRetainInstance(true);

            data = new ArrayList<>();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            this.getListView().setDividerHeight(0);
            this.getListView().setSelector(R.drawable.drawable_transparent);
            // The adapter is set over the retained list before any fetch, so OnJsonParsed only has
            // to append and notify.
            this.setListAdapter(new EasyAdapter<>(this.getActivity(), ItemHolder.class, data));

            // With no available OAuth session, no request is made and the empty text asks the user
            // to log in.
            if (OAuth.current().available()) {
                if (data.size() == 0) {
                    JsonEx.parseUrlAsync(LoveApplication.current().api2Index.game.puzzle.event.user, Api2GamePrizeMineItem[].class, this);
                }
            } else {
                this.setEmptyText("需要登录.");
            }
        }

        @Override
        public void OnJsonParsed(String url, Api2GamePrizeMineItem[] result) {
            // A null result changes nothing. A non-null result is appended and the list is
            // redrawn.
            if (null != result) {
                Collections.addAll(data, result);
                ((BaseAdapter) this.getListAdapter()).notifyDataSetChanged();

                // Checked after appending, so the no-prize text appears only when the list is
                // still empty, e.g. the server returned an empty array.
                if (data.size() == 0) {
                    this.setEmptyText("还没有获奖.");
                }
            }
        }

        /**
         * Row for one won prize. Its button fetches the prize's details from data.api and shows
         * them in a dialog.
         */
        @InjectLayout(R.layout.game_mine_item)
        static class ItemHolder extends ItemViewHolder<Api2GamePrizeMineItem> implements View.OnClickListener {
            @Bind(R.id.text1) TextView text1;
            @Bind(R.id.text2) TextView text2;
            @Bind(R.id.text3) TextView text3;
            @Bind(R.id.button1) TextView button1;

            public ItemHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void onSetValues(Api2GamePrizeMineItem data, PositionInfo positionInfo) {
                text1.setText(data.name);
                // Prize and date are shown as "prize(date)", so A and B give "A(B)".
                text2.setText(String.format("%1$s(%2$s)", data.prize, data.show_date));
                text3.setText(data.expire_date);
                // An empty expiry date hides text3 instead of leaving a blank line.
                text3.setVisibility(TextUtils.isEmpty(data.expire_date) ? View.GONE : View.VISIBLE);
                button1.setTag(data);
            }

            @Override
            public void onSetListeners(Api2GamePrizeMineItem item, PositionInfo positionInfo) {
                button1.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                final Api2GamePrizeMineItem data = (Api2GamePrizeMineItem) v.getTag();
                final BaseActivity activity = (BaseActivity) getContext();

                // Busy stays on until the callback runs, which clears it before looking at the
                // result.
                activity.setBusy(true);
                JsonEx.parseUrlAsync(data.api, Api2GamePrizeMineItem.Result.class, new JsonEx.OnJsonParsedListener<Api2GamePrizeMineItem.Result>() {
                    @Override
                    public void OnJsonParsed(String url, Api2GamePrizeMineItem.Result result) {
                        activity.setBusy(false);
                        // Common.handleApiReuslt gates the dialog. When it returns false, nothing
                        // more happens here.
                        if (Common.handleApiReuslt(activity, result)) {
                            // Each non-empty field adds one labelled line ending in a newline, and
                            // the final newline is cut below. For example, card X and value Y give
                            // "卡号：X\n面值：Y".
                            String message = "";

                            if (!TextUtils.isEmpty(result.card)) {
                                message += String.format("卡号：%s\n", result.card);
                            }

                            if (!TextUtils.isEmpty(result.pass)) {
                                message += String.format("密码：%s\n", result.pass);
                            }

                            if (!TextUtils.isEmpty(result.value)) {
                                message += String.format("面值：%s\n", result.value);
                            }

                            if (!TextUtils.isEmpty(result.expires)) {
                                message += String.format("有效期：%s\n", result.expires);
                            }

                            // If every field was empty, the message stays empty and the dialog
                            // shows only the title and the positive button.
                            if (message.endsWith("\n")) {
                                message = message.substring(0, message.length() - 1);
                            }

                            Common.alert(activity)
                                    .setTitle(result.name)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.sure, null)
                                    .create()
                                    .show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Supplies the three pages in a fixed order: 0 PrizeFragment, 1 HotFragment, 2 MineFragment.
     * Because getCount is 3, the pager asks only for positions 0 to 2.
     */
    class ViewAdapter extends FragmentPagerAdapter {

        public ViewAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            final Fragment fragment;
            switch (position) {
                case 0:
                    fragment = new PrizeFragment();
                    break;
                case 1:
                    fragment = new HotFragment();
                    break;
                case 2:
                    fragment = new MineFragment();
                    break;
                default:
                    fragment = null;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles line up with the getItem positions. Any other position falls back to the
            // superclass.
            return position == 0 ? "有奖拼图" : position == 1 ? "热门拼图(练手)" : position == 2 ? "我的奖品" : super.getPageTitle(position);
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
