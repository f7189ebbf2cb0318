/*
 * Shows the signed-in user's VIP page: name, avatar, a VIP badge, an expiry line for VIP users who
 * have a deadline, and a list of purchasable goods fetched as JSON from the URL in
 * LoveApplication's api2Index. The activity closes itself at once unless OAuth is available and
 * api2Index is loaded, because both supply the data it renders. Tapping the button, or a first
 * visit by a non-VIP user, opens VipAdActivity. Tapping a goods row hands that item's link to
 * OAuth.login.
 */
package com.nordebex.wallpaper.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.bitmap.BitmapTask;
import com.nordebex.wallpaper.controls.BaseAdapter;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.library.LoveConfig;
import com.nordebex.wallpaper.library.Settings;
import com.nordebex.wallpaper.model.Api2Tag;
import com.nordebex.wallpaper.oauth.OAuth;
import com.nordebex.wallpaper.oauth.UserData;

import java.util.ArrayList;
import java.util.List;

public class VipActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,JsonEx.OnJsonParsedListener<Api2Tag[]> {
    private AdAdapter adapter;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both checks run before setContentView, so an early finish never inflates the layout or
		// reads the user data below.
		if(!OAuth.current().available()){
			finish();return;
		}
		if(LoveApplication.current().api2Index == null){
			finish();return;
		}
        setContentView(R.layout.activity_vip);
		UserData oAuth = OAuth.current().oAuth();
		((TextView)findViewById(R.id.text1)).setText(oAuth.name);
        // The expiry line needs all three of VIP status, a vip_info object and a non-empty
        // deadline. Otherwise the view is removed from the layout with GONE rather than left
        // blank.
        if(OAuth.current().isVip() && oAuth.vip_info != null  && Common.stringHasContent(oAuth.vip_info.deadline)){
            ((TextView)findViewById(R.id.text2)).setText(String.format("到期时间：%s", oAuth.vip_info.deadline));
        }else{
			findViewById(R.id.text2).setVisibility(View.GONE);
        }
        BitmapTask.loadBitmap(oAuth.face, (ImageView) findViewById(R.id.image1), 240, false);
        findViewById(R.id.check1).setVisibility(OAuth.current().isVip() ? View.VISIBLE : View.GONE);
        findViewById(R.id.button1).setOnClickListener(this);
        ListView list = (ListView) findViewById(R.id.list1);
        // The adapter starts empty and is filled later by OnJsonParsed, so the list shows no rows
        // until the goods request answers.
        adapter = new AdAdapter(this, new ArrayList<Api2Tag>());
        list.setAdapter(adapter);
        list.setSelector(R.drawable.drawable_transparent);
        list.setDividerHeight(0);
        list.setOnItemClickListener(this);
        String url = LoveApplication.current().api2Index.user.goods;
        // Parsing runs asynchronously and reports back to this activity through OnJsonParsed.
        JsonEx.parseUrlAsync(url, Api2Tag[].class ,this);
        if(!OAuth.current().isVip()){
            LoveConfig config = Settings.configHelper(this);
            // The flag defaults to true and is cleared and saved before the intro opens. A non-VIP
            // user therefore gets VipAdActivity automatically only on the first visit for this
            // config; later visits reach it only through button1.
            if(config.get("vip.slider", boolean.class, true)){
                config.set("vip.slider", false).save();
                Intent intent = new Intent(this, VipAdActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(this, VipAdActivity.class);
        startActivity(intent);
    }

    public class AdAdapter extends BaseAdapter<Api2Tag> {
        public AdAdapter(Activity context, List<Api2Tag> items) {
            super(context, items, R.layout.vipad_item);
        }

        @Override
        protected void bindView(View convertView, Api2Tag item) {
            ((TextView)convertView.findViewById(R.id.text1)).setText(item.title);
            ((TextView)convertView.findViewById(R.id.text2)).setText(item.price);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Api2Tag api = adapter.getItem((int) id);
        OAuth.current().login(this, 4097, api.link);
    }

    @Override
    public void OnJsonParsed(String url, Api2Tag[] json) {
        // A null result leaves the list unchanged. Otherwise the parsed items are appended after
        // those already held and the list is told to redraw.
        if(json != null) {
            adapter.add(json);
            adapter.notifyDataSetChanged();
        }
    }
}
