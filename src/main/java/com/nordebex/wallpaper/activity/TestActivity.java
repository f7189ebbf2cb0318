/*
 * Demo grid that loads the home feed into an adapter with three headers and two footers and
 * fetches more pages as scrolling stops. A busy flag, set before each fetch and cleared when its
 * reply arrives, keeps only one request in flight. Each reply appends items and moves mUrl to the
 * next link.
 */
package com.nordebex.wallpaper.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.library.ImageRecyclerAdapter;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.model.Api2List;

import java.util.Collections;

public class TestActivity extends BaseActivity implements JsonEx.OnJsonParsedListener<Api2List> {

    GridLayoutManager grid;
    String mUrl;
    /**
     * Cleared in OnJsonParsed even when the result is null, so a failed page can be requested
     * again.
     */
    Boolean busy = false;
    private ImageRecyclerAdapter.HeaderFooterAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView mGridView = new RecyclerView(this);

        mAdapter = new ImageRecyclerAdapter.HeaderFooterAdapter(this) {

            @Override
            protected Intent clickIntent(int position) {
                // Each item click also carries the current next-page url.
                return super.clickIntent(position).putExtra("url", mUrl);
            }

            @Override
            protected ImageRecyclerAdapter.HeaderFooterAdapter.Holder holder(ViewGroup parent,
                                                                             int viewType) {
                // View type 2 gets the red-text holder, and every other type, footers included,
                // gets the plain HeaderHolder.
                return viewType == 2 ? new HeaderHolder2(new FrameLayout(TestActivity.this)) :
                        new HeaderHolder(new FrameLayout(TestActivity.this));
            }
        };

        grid = new GridLayoutManager(this, this.mAdapter.getSpanCount());
        grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return mAdapter.getSpanSizeLookup(position);
            }
        });

        // The second argument is the view type that holder() receives, so "HEADER 02" and "FOOTER
        // 01", both type 2, show in red.
        this.mAdapter.header("HEADER 01", 1);
        this.mAdapter.header("HEADER 02", 2);
        this.mAdapter.header("HEADER 03", 1);

        this.mAdapter.footer("FOOTER 01", 2);
        this.mAdapter.footer("FOOTER 02", 1);

        mGridView.setLayoutManager(grid);
        setContentView(mGridView);
        mGridView.setAdapter(this.mAdapter);
        mGridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Fires only after scrolling stops with the last item in view; for example, 6
                // visible items from position 14 of 20 gives 20 >= 20, so the next page loads.
                if (!busy && mUrl != null && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int visibleItemCount = grid.getChildCount();
                    int totalItemCount = grid.getItemCount();
                    int firstVisibleItem = grid.findFirstVisibleItemPosition();
                    if (visibleItemCount + firstVisibleItem >= totalItemCount) {
                        busy = true;
                        JsonEx.parseUrlAsync(mUrl, Api2List.class, TestActivity.this);
                    }
                }
            }
        });

        // The first page is the home feed from the application's API index.
        this.mUrl = LoveApplication.current().api2Index.home;
        busy = true;
        JsonEx.parseUrlAsync(this.mUrl, Api2List.class, this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        grid.setSpanCount(this.mAdapter.compSpanCount().getSpanCount());
    }

    @Override
    public void OnJsonParsed(String url, Api2List result) {
        if (result != null) {
            Collections.addAll(mAdapter.data(), result.data);
            this.mAdapter.notifyDataSetChanged();
            // The next link becomes the url for the following scroll fetch.
            mUrl = result.link.next;
        }
        busy = false;
    }

    class HeaderHolder extends ImageRecyclerAdapter.HeaderFooterAdapter.Holder<String> {
        protected TextView text;
        public HeaderHolder(View itemView) {
            super(itemView);
            // The text view goes inside the FrameLayout that holder() passed in.
            text = new TextView(itemView.getContext());
            ((ViewGroup)itemView).addView(text);
        }

        @Override
        protected void bind(String item) {
            text.setText(item);
        }
    }

    class HeaderHolder2 extends HeaderHolder {
        public HeaderHolder2(View itemView) {
            super(itemView);
            text.setTextColor(0xFFFF0000);
        }
    }
}
