/*
 * Shows one subject: a header with the subject's description, image and a tappable list of ad
 * links, then the inherited item list, then a footer button that leads back to the subject grid.
 * addHolder registers the shared hdata triple as the header using only the intent's "desc" text.
 * onFirstLoaded later fills in description, image and ad entries on that same object and notifies
 * the adapter, so HHolder.bind redraws the header. View types 16 and 17 tie the registered header
 * and footer to the holders genHolder builds.
 */
package com.nordebex.wallpaper.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.bitmap.BitmapTask;
import com.nordebex.wallpaper.controls.BaseAdapter;
import com.nordebex.wallpaper.library.AdsData;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.ImageRecyclerAdapter;
import com.nordebex.wallpaper.library.Triple;
import com.nordebex.wallpaper.model.Api2Clickto;
import com.nordebex.wallpaper.model.Api2ClicktoApps;
import com.nordebex.wallpaper.model.Api2List;

import java.util.ArrayList;
import java.util.List;

public class SubjectActivity extends TagActivity {

    /**
     * Header data held as one mutable object: first is description text, second is image URL,
     * thrid is the ad entries. The adapter keeps this same instance, so changing its fields and
     * notifying is enough to update the header.
     */
    private Triple<String, String, ArrayList<AdsData>> hdata = new Triple<String, String, ArrayList<AdsData>>("", "", new ArrayList<AdsData>());

    @Override
    protected void onFirstLoaded(Api2List list) {
        // The loaded description replaces the intent's "desc" text that addHolder placed here.
        hdata.first = list.description;
        hdata.second = list.image;

        if (list.clickto != null && list.clickto.length > 0) {
            // Each clickto can add up to two app entries plus one entry per URL with a link. For
            // example, an app with both store and app links and two URLs, one with an empty link,
            // adds three entries.
            for (Api2Clickto click : list.clickto) {
                if (click.apps != null) {
                    String title;
                    if (Common.stringHasContent(click.apps.android_store)) {
                        title = click.apps.title;
                        // With no title, a label built from the app name is used instead.
                        if (Common.stringIsEmpty(title))
                            title = getResources().getString(R.string.ad_open_with_store, click.apps.name);
                        hdata.thrid.add(new AdsData(title, "android_store", click.apps.android_store, click.analyze, click.apps.from, click.apps.name));
                    }
                    if (Common.stringHasContent(click.apps.android_app)) {
                        title = click.apps.title;
                        if (Common.stringIsEmpty(title))
                            title = getResources().getString(R.string.ad_open_with_browser, click.apps.name);
                        hdata.thrid.add(new AdsData(title, "android_app", click.apps.android_app, click.analyze, click.apps.from, click.apps.name));
                    }
                }
                if (click.urls != null) {
                    for (Api2ClicktoApps u : click.urls) {
                        if (Common.stringHasContent(u.link)) {
                            // URL entries take their label from u.name and carry no app name,
                            // unlike the app entries above.
                            hdata.thrid.add(new AdsData(u.name, u.key, u.link, click.analyze, u.from, null));
                        }
                    }
                }
            }
        }

        // Entries are only appended to hdata.thrid, which is already registered as the header, so
        // this notify is what makes HHolder.bind run again with the new data.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected ImageRecyclerAdapter.HeaderFooterAdapter.Holder genHolder(ViewGroup parent, int viewType) {
        // These cases must match the view types addHolder registers; any other type falls through
        // to TagActivity's holders.
        switch (viewType) {
            case 16:
                return new HHolder(getLayoutInflater().inflate(R.layout.subject_header, parent, false));
            case 17:
                return new FHolder(new TextView(this));
        }
        return super.genHolder(parent, viewType);
    }

    @Override
    protected void addHolder(ImageRecyclerAdapter.HeaderFooterAdapter adapter) {
        // Fills in the description from the launching intent so the header has text before
        // onFirstLoaded runs.
        hdata.first = getIntent().getStringExtra("desc");
        adapter.header(hdata, 16);
        // The footer needs no data: FHolder builds its whole view in its constructor.
        adapter.footer(null, 17);
    }

    class HHolder extends ImageRecyclerAdapter.HeaderFooterAdapter.Holder<Triple<String, String, List<AdsData>>> {
        TextView text1;
        ImageView image;
        ListView list;
        private AdsAdapter adapter;

        public HHolder(View v) {
            super(v);
            text1 = (TextView) v.findViewById(R.id.text1);
            image = (ImageView) v.findViewById(R.id.image1);
            list = (ListView) v.findViewById(R.id.list1);
            // One ad adapter per holder, created empty; bind refills it, so a rebound header never
            // shows stale entries.
            adapter = new AdsAdapter(SubjectActivity.this, new ArrayList<AdsData>());
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The clicked entry is handed to Common.clickto, which acts on the AdsData
                    // built in onFirstLoaded.
                    Common.clickto(SubjectActivity.this, (AdsData) adapter.getItem(position));
                }
            });
        }

        @Override
        protected void bind(Triple<String, String, List<AdsData>> item) {
            text1.setText(item.first);
            // The image is requested at a quarter of Common.getMinPixels; for a value of 1080 that
            // is 270.
            BitmapTask.loadBitmap(item.second, image, Common.getMinPixels(SubjectActivity.this) / 4, false);

            // Clear before adding so a second bind after onFirstLoaded replaces the list rather
            // than doubling it.
            adapter.clear();
            adapter.add(item.thrid);
        }
    }

    public class AdsAdapter extends BaseAdapter<AdsData> {
        public AdsAdapter(Activity context, List<AdsData> data) {
            super(context, data, R.layout.ad_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TextView ctrl;
            TextView from;
            if (convertView == null) {
                convertView = mInflater.inflate(resourceId, parent, false);
                ctrl = (TextView) convertView.findViewById(R.id.txTag);
                from = (TextView) convertView.findViewById(R.id.txFrom);
                convertView.setTag(ctrl);
            } else {
                ctrl = (TextView) convertView.findViewById(R.id.txTag);
                from = (TextView) convertView.findViewById(R.id.txFrom);
            }

            // listData, mInflater and resourceId come from BaseAdapter; resourceId is the ad_item
            // layout set in the constructor.
            AdsData ads = listData.get(position);
            ctrl.setText(ads.name);
            from.setText(ads.from);

            return convertView;
        }
    }

    class FHolder extends ImageRecyclerAdapter.HeaderFooterAdapter.Holder<String> {
        public FHolder(View v) {
            super(v);

            final TextView button = (TextView) v;

            button.setBackgroundResource(R.drawable.button_shadow);
            button.setText("查看更多专题");
            button.setGravity(Gravity.CENTER);
            int padding = (int) getResources().getDimension(R.dimen.dip20);
            button.setPadding(0, padding, 0, padding);
            button.setTextColor(ContextCompat.getColor(SubjectActivity.this, R.color.title));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.lw_text_size_subtitle));

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(SubjectActivity.this, SubjectsActivity.class);
                    // With CLEAR_TOP, when a SubjectsActivity is already in the task, the
                    // activities above it, this one included, are finished and it is reused rather
                    // than stacked again.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }
    }
}
