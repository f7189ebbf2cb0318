/*
 * Shows a paged grid of subjects loaded as JSON from the "special" entry of the application's
 * index. The grid's scroll listener asks for the next page when the end is reached, and request
 * drops calls while a load is running or when there is no URL left. OnJsonParsed appends a page,
 * stores its next link in mUrl and clears the busy flag; on failure it offers a retry, and
 * cancelling the dialog closes the screen. Tapping a subject opens SubjectActivity, and a
 * horizontal fling closes this screen.
 */
package com.nordebex.wallpaper.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.bitmap.BitmapTask;
import com.nordebex.wallpaper.controls.BaseAdapter;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.library.Size;
import com.nordebex.wallpaper.model.Api2Browse;
import com.nordebex.wallpaper.model.Api2Index;
import com.nordebex.wallpaper.model.Api2Special;
import com.nordebex.wallpaper.model.Api2Specials;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SubjectsActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, JsonEx.OnJsonParsedListener<Api2Specials> {

    private GridView list;
    private ArrayList<Api2Special> mData;
    private SubjectAdapter adapter;
    /**
     * URL of the next page to load; null or empty means nothing more to fetch.
     */
    private String mUrl = null;
    private GestureDetector gesture;
    private Size display;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        list = new GridView(this);
        setContentView(list);

        mData = new ArrayList<Api2Special>();
        adapter = new SubjectAdapter(this, mData);

        list.setNumColumns(getResources().getInteger(R.integer.subjects_column));
        list.setBackgroundResource(R.color.background_dark);
        list.setSelector(R.drawable.drawable_transparent);
        // A view id lets the platform save and restore the grid's state, such as its scroll
        // position.
        list.setId("home.list".hashCode());
        list.setAdapter(adapter);
        list.setCacheColorHint(0);
        list.setOnItemClickListener(this);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True once the last item is on screen, e.g. first visible 6 plus 6 visible with
                // 12 total. This fires on every scroll callback at the end, so request's busy and
                // empty-URL checks are what keep it to one load at a time.
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    request(mUrl);
                }
            }
        });

        setTitle(R.string.home_theme);

        Api2Index api = LoveApplication.current().api2Index;
        // Without an index or a "special" API URL nothing is loaded, and display and gesture stay
        // null; dispatchTouchEvent checks for that.
        if (api == null || api.browse == null)
            return;
        Api2Browse browse = api.getBrowse("special");
        if (browse == null || Common.stringIsEmpty(browse.api))
            return;

        mUrl = browse.api;
        request(mUrl);

        display = Common.getPixels(this);
        gesture = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent start, MotionEvent finish, float xv, float yv) {
                return flingClose(start, finish, xv, yv);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (list != null) {
            // The column count is read again so a different resource value for the new
            // configuration takes effect.
            list.setNumColumns(getResources().getInteger(R.integer.subjects_column));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gesture != null && ev != null && gesture.onTouchEvent(ev)) {
            // the gesture detector took the event, so the child views get it as cancelled
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean flingClose(MotionEvent start, MotionEvent finish, float xv, float yv) {
        // Common.flingCloseWithX judges the fling against the screen size in display; returning
        // true makes dispatchTouchEvent cancel the event for the child views.
        if (Common.flingCloseWithX(start, finish, xv, yv, display)) {
            Common.finishActiivyWithToast(this);
            return true;
        }
        return false;
    }

    private void request(String url) {
        // Skipped while busy, so overlapping scroll triggers and retries never start a second
        // load; an empty URL marks the last page.
        if (isBusy() || Common.stringIsEmpty(url)) {
            return;
        }
        setBusy(true);
        JsonEx.parseUrlAsync(url, Api2Specials.class, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions map straight into mData because the adapter was built on that same list.
        Api2Special item = mData.get(position);

        Intent intent = new Intent(this, SubjectActivity.class);
        intent.putExtra("name", item.name);
        // The subject's detail link is passed as "url" for SubjectActivity to load.
        intent.putExtra("url", item.detail);
        startActivity(intent);
    }

    @Override
    public void OnJsonParsed(String url, Api2Specials json) {
        if (json != null) {
            if (json.data != null) {
                // Pages are appended, so the grid grows as more is loaded.
                Collections.addAll(mData, json.data);
                adapter.notifyDataSetChanged();
            }
            // The next link becomes the URL for the following scroll-triggered request.
            mUrl = json.link.next;
        } else {
            AlertDialog alert = Common.alert(this).setTitle(R.string.str_network_failed)
                    .setMessage(R.string.str_network_failed_content)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Retries whatever URL failed, since mUrl is only moved forward on
                            // success.
                            request(mUrl);
                        }
                    }).create();
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Dismissing the error dialog without retrying leaves this screen.
                    SubjectsActivity.this.finish();
                }
            });
            alert.show();
        }
        // Cleared on both success and failure; because the dialog is shown before this runs and
        // its buttons are pressed later, a retry is never blocked by the busy check.
        setBusy(false);
    }

    public class SubjectAdapter extends BaseAdapter<Api2Special> {
        /**
         * Replaced in the constructor by a quarter of Common.getMinPixels, e.g. 270 for 1080.
         */
        int imageSize = 100;

        public SubjectAdapter(Activity context, List<Api2Special> data) {
            super(context, data, R.layout.subject_item);
            imageSize = Common.getMinPixels(mContext) / 4;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reused rows keep their SubjectItem in the view's tag, so findViewById only runs when
            // a row is first inflated.
            SubjectItem subject = null;
            if (convertView == null) {
                convertView = mInflater.inflate(resourceId, parent, false);
                subject = new SubjectItem();
                convertView.setTag(subject);

                subject.image = (ImageView) convertView.findViewById(R.id.image1);
                subject.text1 = (TextView) convertView.findViewById(R.id.text1);
                subject.text2 = (TextView) convertView.findViewById(R.id.text2);
            } else {
                subject = (SubjectItem) convertView.getTag();
            }

            Api2Special item = (Api2Special) getItem(position);
            BitmapTask.loadBitmap(item.image, subject.image, imageSize);
            subject.text1.setText(item.name);
            subject.text2.setText(item.description);
            return convertView;
        }

        private class SubjectItem {
            public ImageView image;
            public TextView text1;
            public TextView text2;
        }
    }
}
