/*
 * Lists order records fetched from the index's more.diy_info URL, with the layout built in code. A
 * FrameLayout holds a ListView and a centred empty-list label that is revealed only after the
 * response if the adapter has no rows. The busy dialog covers the fetch, and the activity finishes
 * at once when the application index is not loaded.
 */
package com.nordebex.wallpaper.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.controls.BaseAdapter;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.model.Api2DiyOrder;

public class DiyOrderActivity extends BaseActivity implements JsonEx.OnJsonParsedListener<Api2DiyOrder[]> {

    OrderAdapter mAdapter;
    private TextView vEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The rest of setup sits in the else branch, so nothing is built or fetched once finish is
        // called.
        if (LoveApplication.current().api2Index == null) {
            finish();
        } else {
            setTitle("手机壳订单");

            FrameLayout frame = new FrameLayout(this);
            frame.setBackgroundResource(R.color.background_dark);
            setContentView(frame);

            ListView listView = new ListView(this);
            mAdapter = new OrderAdapter(this);
            listView.setAdapter(mAdapter);
            // Zero divider height and a transparent selector leave row spacing and highlighting to
            // the item layout.
            listView.setDividerHeight(0);
            listView.setSelector(R.drawable.drawable_transparent);

            frame.addView(listView);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;

            TextView text = new TextView(this);
            text.setLayoutParams(lp);
            text.setText("当前列表为空。");
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.lw_text_size_subtitle));
            text.setTextColor(ContextCompat.getColor(this, R.color.summary));
            text.setVisibility(View.GONE);

            frame.addView(text);

            // Kept in a field so OnJsonParsed can toggle it after the load.
            vEmpty = text;
            vEmpty.setVisibility(View.GONE);

            setBusy(true);
            JsonEx.parseUrlAsync(LoveApplication.current().api2Index.more.diy_info, Api2DiyOrder[].class, this);
        }
    }

    @Override
    public void OnJsonParsed(String url, Api2DiyOrder[] orders) {
        setBusy(false);
        if (orders != null) {
            mAdapter.add(orders);
            mAdapter.notifyDataSetChanged();
        }

        vEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Extends the app's own BaseAdapter. initView caches the row's TextViews in a Controls tag
     * once per new view, and bindView reuses them for each item.
     */
    private class OrderAdapter extends BaseAdapter<Api2DiyOrder> {

        public OrderAdapter(Activity context) {
            super(context, null, R.layout.diy_order_item);
        }

        @Override
        protected void initView(View view) {
            Controls ctrl = new Controls();
            ctrl.text1 = (TextView) view.findViewById(R.id.text1);
            ctrl.text2 = (TextView) view.findViewById(R.id.text2);
            ctrl.text3 = (TextView) view.findViewById(R.id.text3);
            ctrl.text4 = (TextView) view.findViewById(R.id.text4);
            ctrl.text5 = (TextView) view.findViewById(R.id.text5);
            ctrl.text6 = (TextView) view.findViewById(R.id.text6);
            ctrl.text7 = (TextView) view.findViewById(R.id.text7);
            ctrl.text8 = (TextView) view.findViewById(R.id.text8);
            view.setTag(ctrl);
        }

        @Override
        protected void bindView(View view, Api2DiyOrder item) {
            Controls ctrl = (Controls) view.getTag();
            // Cleared first so a recycled row never keeps the previous order's values. If
            // orderProList is null or empty, the exception skips both assignments, and text2 also
            // stays blank.
            ctrl.text1.setText("");
            ctrl.text2.setText("");
            try {
                ctrl.text1.setText(item.orderProList[0].model);
                // Appends the 元 suffix, so a total of 59 shows "59元".
                ctrl.text2.setText(String.format("%d元", item.orderTotal));
            } catch (Exception e) {
                // ignore
            }

            ctrl.text3.setText(item.consignee);
            ctrl.text4.setText(item.phone);

            ctrl.text5.setText(item.address);

            ctrl.text6.setText(item.payMethod);

            ctrl.text7.setText(item.state);
            ctrl.text8.setText(item.time);
        }

        /**
         * Row holder stored as the view tag, avoiding repeated findViewById calls when rows are
         * rebound.
         */
        private class Controls {
            public TextView text1;
            public TextView text2;
            public TextView text3;
            public TextView text4;
            public TextView text5;
            public TextView text6;
            public TextView text7;
            public TextView text8;
        }

    }

}
