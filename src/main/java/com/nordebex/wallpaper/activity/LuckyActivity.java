/*
 * Reuses TagActivity's list and replaces its bottom bar with one button that empties the list and
 * requests the starting url again.
 */
package com.nordebex.wallpaper.activity;

import android.view.View;
import android.widget.TextView;

import com.nordebex.wallpaper.R;

public class LuckyActivity extends TagActivity implements View.OnClickListener {

    protected int getBottomButtonTitle() {
        return R.string.lucky_lucky_retry;
    }

    @Override
    protected View onCreateBottomBar(View customView) {
        View view = getLayoutInflater().inflate(R.layout.bottom_bar, null);
        if (view != null) {
            TextView button = (TextView) view.findViewById(R.id.text1);
            button.setText(getBottomButtonTitle());
            button.setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        onActionBarClick(); //回到第一项再刷新
        // Emptying and redrawing before the request keeps old items from showing while the new
        // ones load.
        this.mData.clear();
        this.mAdapter.notifyDataSetChanged();
        request(getIntent().getStringExtra("url"));
    }

}
