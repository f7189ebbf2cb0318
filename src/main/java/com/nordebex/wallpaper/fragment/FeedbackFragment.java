/*
 * Shows a two-page tabbed screen: a help page with shortcut rows, and a list of the signed-in
 * user's feedback threads fetched asynchronously from the feedback API URL. onCreate builds the
 * shared list and adapter. onCreateView wires the pager to the tabs. onActivityCreated starts the
 * fetch only when OAuth is available. OnJsonParsed then fills the list, switches to the list page
 * when it has items, counts threads with new replies for the main menu badge and clears the busy
 * indicator. Opening a thread or starting new feedback launches an activity for result, and a
 * RESULT_REFRESH reply triggers another fetch.
 */
package com.nordebex.wallpaper.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.MenuFragment;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.activity.FeedChatActivity;
import com.nordebex.wallpaper.activity.FeedingActivity;
import com.nordebex.wallpaper.activity.MainActivity;
import com.nordebex.wallpaper.bitmap.BitmapTask;
import com.nordebex.wallpaper.controls.BaseAdapter;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.model.Api2Feedback;
import com.nordebex.wallpaper.model.Api2Index;
import com.nordebex.wallpaper.oauth.OAuth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FeedbackFragment extends BaseFragment implements JsonEx.OnJsonParsedListener<Api2Feedback[]>, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult;
     * RESULT_REFRESH is the result code a child activity returns to ask for the list to be
     * reloaded.
     */
    public final static int REQUEST_CHAT = 0x5001;
    public final static int REQUEST_FEEDING = 0x5002;
    public final static int REQUEST_LOGIN = 0x5003;
    public final static int RESULT_REFRESH = 0x6001;

    private String mUrl;
    /**
     * Backing list shared by reference with mAdapter, so it is cleared and refilled in place
     * rather than replaced.
     */
    private ArrayList<Api2Feedback> mData;
    private FeedAdapter mAdapter;
    /**
     * Empty-list label, created only when the list page is instantiated; until then it is null,
     * which is why OnJsonParsed checks it.
     */
    private TextView text;

    /**
     * Signed-in users go straight to the feedback form; others get a dialog offering to log in,
     * with the result handled as REQUEST_LOGIN, or to send feedback without logging in.
     */
    public void showTips() {
        if (OAuth.current().available()) {
            goFeeding();
        } else {
            AlertDialog.Builder alert = Common.alert(getActivity())
                    .setTitle(R.string.feedback_tip_title)
                    .setMessage(R.string.feedback_tip_content)
                    .setNegativeButton(R.string.cancel, null);
            alert = alert.setPositiveButton(R.string.feedback_tip_loging, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Started with REQUEST_LOGIN so that onActivityResult can open the form once
                    // login has made OAuth available.
                    OAuth.current().login(getActivity(), REQUEST_LOGIN);
                }
            });
            alert.setNeutralButton(R.string.feedback_tip_feeding, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    goFeeding();
                }
            }).create().show();
        }
    }

    /**
     * Passes the feedback string from the cached index's more section as the "feedback" extra;
     * api2Index and its more field are dereferenced here without a null check.
     */
    private void goFeeding() {
        Intent intent = new Intent(getActivity(), FeedingActivity.class);
        String strFeedback = LoveApplication.current().api2Index.more.feedback;
        intent.putExtra("feedback", strFeedback);
        this.startActivityForResult(intent, REQUEST_FEEDING);
    }

    /**
     * Builds the two pages on demand: position 0 is the inflated help layout, and position 1 is a
     * FrameLayout holding the feedback ListView with the empty-list label centred over it.
     */
    private PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as the key object, so an identity
            // comparison is enough.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            if (position == 1) {
                ListView listView = new ListView(getActivity());
                listView.setSelector(R.drawable.drawable_transparent);
                listView.setDividerHeight(0);
                listView.setOnItemClickListener(FeedbackFragment.this);
                listView.setPadding(10, 10, 10, 10);
                // Uses the adapter created in onCreate, so data that loaded before this page
                // existed shows as soon as the list is attached.
                listView.setAdapter(mAdapter);

                text = new TextView(getActivity());
                text.setText("当前列表为空。");
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.lw_text_size_subtitle));
                text.setTextColor(ContextCompat.getColor(getActivity(), R.color.summary));
                FrameLayout layout = new FrameLayout(getActivity());
                view = layout;
                layout.setBackgroundResource(R.color.background_dark);
                container.addView(view);

                layout.addView(listView);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER;
                text.setLayoutParams(lp);
                // Added after the list so the label draws on top of it; OnJsonParsed decides
                // whether it is visible.
                layout.addView(text);
            } else {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.feedback_helper, null);
                container.addView(view);
                TextView tip = (TextView) view.findViewById(R.id.text2);
                tip.setText(getString(R.string.feedback_tip2, Common.getAppVersion(getActivity()), LoveApplication.current().newVersion));
                // The four help rows all route to onClick, which maps them to help, the update
                // check, image requests and the feedback tips.
                findViewById(R.id.linear1).setOnClickListener(FeedbackFragment.this);
                findViewById(R.id.linear2).setOnClickListener(FeedbackFragment.this);
                findViewById(R.id.linear3).setOnClickListener(FeedbackFragment.this);
                findViewById(R.id.linear4).setOnClickListener(FeedbackFragment.this);
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view when the pager discards it, matching the addView in
            // instantiateItem.
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab labels used by TabLayout; any position other than 0 or 1 yields null.
            String title = null;
            switch (position) {
                case 0:
                    title = "帮助";
                    break;
                case 1:
                    title = "我的反馈";
                    break;
            }
            return title;
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The list and adapter are created before any view exists, so the pager page and the JSON
        // callback always share the same non-null objects; mUrl comes from the cached index.
        mData = new ArrayList<>();
        mAdapter = new FeedAdapter(getActivity(), mData);
        mUrl = LoveApplication.current().api2Index.feedback.api;

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.menu_feedback);
        View view = inflater.inflate(R.layout.fragment_feedback, null);
        view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.background_dark));

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
        // setupWithViewPager reads its tab labels from getPageTitle, so the pager adapter must be
        // set first.
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabs = (TabLayout) view.findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);

        // text1 serves as the "start feedback" button and goes through showTips.
        view.findViewById(R.id.text1).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.text1)).setText(R.string.feedback_feeding);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // When not signed in, no fetch starts: OnJsonParsed never runs, the list stays empty and
        // busy is never set.
        if (OAuth.current().available()) {
            MainActivity.current(this).setBusy(true);
            JsonEx.parseUrlAsync(mUrl, Api2Feedback[].class, this);
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void OnJsonParsed(String url, Api2Feedback[] feeds) {
        if (feeds != null) {
            mData.clear();
            Collections.addAll(mData, feeds);
            mAdapter.notifyDataSetChanged();
        }

        // Any loaded items make the list tab current; for example, a fetch returning three threads
        // moves the pager to page 1.
        if (mAdapter.getCount() > 0) {
            ((ViewPager) findViewById(R.id.pager)).setCurrentItem(1);
        }

        // Counts threads flagged new_reply: 2 of 5 gives the badge "2", while 0 passes null to
        // clear the badge.
        int c = 0;
        for (Api2Feedback feed : mData) {
            if (feed.new_reply) {
                c++;
            }
        }
        MainActivity.current(this).setMarkFeedback(c > 0 ? String.valueOf(c) : null);

        // The label shows only while the adapter is empty; it is null if the list page has not
        // been built yet.
        if (text != null) {
            text.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
        }

        MainActivity.current(this).setBusy(false);
    }

    @Override
    public void onClick(View view) {
        // Handles clicks from the text1 button and the four help rows; text1 and linear4 both lead
        // to showTips.
        switch (view.getId()) {
            case R.id.text1:
                showTips();
                break;
            case R.id.linear1:
                MainActivity.current(this).menuSelected(MenuFragment.Menu.Helper);
                break;
            case R.id.linear3:
                MainActivity.current(this).menuSelected(MenuFragment.Menu.ReqImages);
                break;
            case R.id.linear4:
                showTips();
                break;
            case R.id.linear2:
                // The update check runs only once the index is loaded. Busy is cleared in
                // OnFinish, and a message appears only when no newer version exists.
                Api2Index api2Index = LoveApplication.current().api2Index;
                if (api2Index != null) {
                    MainActivity.current(this).setBusy(true);
                    Common.checkUpdate(getActivity(), api2Index.more.version, new Common.UpdateListener() {
                        @Override
                        public void OnFinish(boolean hasNew) {
                            MainActivity.current(FeedbackFragment.this).setBusy(false);
                            if (!hasNew) {
                                Common.showMessage(getActivity(), R.string.str_version_already_newest);
                            }
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The chosen thread reaches FeedChatActivity through the application-wide dictionary under
        // the key "feed", not through the intent.
        Api2Feedback feed = mData.get(position);
        LoveApplication.current().putDictionary("feed", feed);
        
        startActivityForResult(new Intent(getActivity(), FeedChatActivity.class), REQUEST_CHAT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_LOGIN:
                if (OAuth.current().available()) {
                    goFeeding();
                }
                break;
            case REQUEST_FEEDING:
            case REQUEST_CHAT:
                if (resultCode == RESULT_REFRESH) {
                    mAdapter.clear();
                    if (OAuth.current().available()) {
                        MainActivity.current(this).setBusy(true);
                        JsonEx.parseUrlAsync(mUrl, Api2Feedback[].class, this);
                    }
                }
                break;
        }

        // Runs for every request code, so the list redraws after any returning activity.
        mAdapter.notifyDataSetChanged();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Row adapter over the shared mData list using the feedback_history_item layout; listData,
     * mInflater and resourceId come from the base adapter.
     */
    private class FeedAdapter extends BaseAdapter<Api2Feedback> {

        public FeedAdapter(Activity context, List<Api2Feedback> data) {
            super(context, data, R.layout.feedback_history_item);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Controls ctrl;
            // New rows inflate the layout and cache their child views in a Controls tag; recycled
            // rows reuse that tag, so each row view does its lookups only once.
            if (convertView == null) {
                ctrl = new Controls();
                convertView = mInflater.inflate(resourceId, parent, false);
                convertView.setTag(ctrl);

                ctrl.text1 = (TextView) convertView.findViewById(R.id.text1);
                ctrl.text2 = (TextView) convertView.findViewById(R.id.text2);
                ctrl.text3 = (TextView) convertView.findViewById(R.id.text3);
                ctrl.text4 = (TextView) convertView.findViewById(R.id.text4);
                ctrl.image1 = (ImageView) convertView.findViewById(R.id.image1);
            } else {
                ctrl = (Controls) convertView.getTag();
            }

            Api2Feedback item = listData.get(position);
            ctrl.text2.setText(item.content);
            ctrl.text3.setText(item.created);

            // The user's own feedback shows the signed-in user's face, loaded at size 120; anyone
            // else's shows the app logo.
            if (item.user_id == OAuth.current().oAuth().user_id) {
                BitmapTask.loadBitmap(OAuth.current().oAuth().face, ctrl.image1, 120);
            } else {
                ctrl.image1.setImageResource(R.drawable.logo);
            }

            // text4 marks a new reply. Visibility is set in both branches because a recycled row
            // may still carry the previous item's state.
            if (item.new_reply) {
                ctrl.text4.setVisibility(View.VISIBLE);
            } else {
                ctrl.text4.setVisibility(View.GONE);
            }

            return convertView;
        }

        private class Controls {
            public TextView text1, text2, text3, text4;
            public ImageView image1;
        }
    }
}
