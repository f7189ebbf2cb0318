/*
 * Shows one paged collection of images: it reads a "url" extra, loads JSON from it, fills a header
 * (name, description, square cover image) and an image grid, and loads the next page each time the
 * grid is scrolled to its end. onCreate wires the grid and a scroll listener that calls request
 * whenever the last item is visible and no request is running. request appends each page to the
 * shared data list and replaces baseUrl with the next-page link. A missing link or an empty page
 * sets baseUrl to null, which stops paging. On rotation a new adapter wraps the same list, so
 * loaded items are kept.
 */
package com.nordebex.wallpaper;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.nordebex.wallpaper.controls.BusyHelper;
import com.nordebex.wallpaper.controls.ImageAdapter;
import com.nordebex.wallpaper.controls.ListBaseActivity;
import com.nordebex.wallpaper.controls.ListOnItemLongClickListener;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.HttpHelper;
import com.nordebex.wallpaper.library.Size;
import com.nordebex.wallpaper.model.Api2Item;
import com.nordebex.wallpaper.model.ApiList;
import com.nordebex.wallpaper.model.ApiSpecial;

import java.util.ArrayList;
import java.util.List;

public class SpecialActivity extends ListBaseActivity {

	private ImageAdapter adapter = null;
	private List<Api2Item> data = null;
	private String baseUrl = null;
	private String imageUrl = null;
	private BusyHelper busy = null;
	private Size displayPixels;
	private AbsListView.OnScrollListener listener = null;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.special);
		
		Bundle extras = getIntent().getExtras();
		if( extras != null ){
			baseUrl = extras.getString("url");
		}
		// Without a url the activity finishes, and the else branch skips all view setup.
		if( baseUrl == null ){
			finish();
		}else{
			busy = new BusyHelper(findViewById(R.id.busyLayout));
			displayPixels = Common.getPixels(this);
			ImageView image = (ImageView)findViewById(R.id.imageView1);
			// The cover image is a square one fifth of the display width, e.g. 1080 px wide gives
			// 216 x 216.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					displayPixels.x/5, displayPixels.x/5);
			image.setLayoutParams(lp);
			
			// Two columns when the screen is taller than wide, four when the width from
			// getPixels(this, false) is larger.
			int cols = 2;
			Size size = Common.getPixels(this, false);
			if( size.x > size.y ){
				cols = 4;
			}
			
			final GridView grid1 = (GridView)findViewById(R.id.gridView1);
			grid1.setNumColumns(cols);
			data = new ArrayList<Api2Item>();
			adapter = new ImageAdapter(this, data);
			adapter.setNumColumns(cols);
			grid1.setAdapter(adapter);
			grid1.setSelector(new ColorDrawable(Color.TRANSPARENT));
			grid1.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> adapter, View view,
						int position, long id) { //当某个item点击时调用
					ApiList.Item item = (ApiList.Item)adapter.getItemAtPosition(position);
					// The clicked item's big image, detail and small thumbnail go to
					// DetailActivity as the "url", "detail" and "thumb" extras.
					startActivity(new Intent(SpecialActivity.this, DetailActivity.class).putExtra("url", item.image.big)
							.putExtra("detail", item.detail).putExtra("thumb", item.image.small));
				}}
			);
			AdapterView.OnItemLongClickListener longClickListener = new ListOnItemLongClickListener(this);
			grid1.setOnItemLongClickListener(longClickListener);
			
			listener = new AbsListView.OnScrollListener(){

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					
					// The end is reached when first + visible covers the total, e.g. 10 + 6 >= 16.
					// With an empty grid 0 + 0 >= 0 also holds, and no other call starts the first
					// request. The busy check keeps one request at a time.
					if (firstVisibleItem + visibleItemCount >= totalItemCount)
					{
						if (!busy.isBusy()) {
							request();
						}
						
					}
					
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {}
				
			};
			grid1.setOnScrollListener(listener);
		}
	}
	
	private void request(){
		// A null or blank baseUrl means no more pages, so later scroll callbacks do nothing.
		if( baseUrl == null || baseUrl.trim().length() == 0 ){return;}
		// The blocking waitingDialog is shown only while nothing is loaded yet. Later pages skip
		// it and the setShow(false) call.
		if( data.size() == 0 ){
			busy.setShow(false);
			this.waitingDialog.show();
		}
		// The busy flag is set before the async call and cleared at the end of every completion,
		// including null html and parse failures.
		busy.setBusy(true);
		HttpHelper.requestAsync(this,baseUrl,true,new HttpHelper.OnComplateRequest(){

			@Override
			public void onComplate(String html) {
				// The dialog is cancelled on every completion, whether or not it was shown.
				waitingDialog.cancel();
				if( html != null ){
					try{
						ApiSpecial jobj = JSON.parseObject(html,ApiSpecial.class);
						
						// The header is rewritten from each page's name and description.
						final TextView text1 = (TextView)findViewById(R.id.textView1);
						final TextView text2 = (TextView)findViewById(R.id.textView2);
						text1.setText(jobj.name);
						text2.setText(jobj.description);
						
						View view = findViewById(R.id.linearLayout1);
						view.setClickable(true);
						
						// Tapping the header switches the description between truncated at the end
						// and shown in full.
						view.setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View arg0) {
								TextView text2 = (TextView)findViewById(R.id.textView2);
								if( text2.getEllipsize() == null ){
									text2.setEllipsize(TextUtils.TruncateAt.END);
								}else{
									text2.setEllipsize(null);
								}
							}});
						imageUrl = jobj.image.big;
						put((ImageView)findViewById(R.id.imageView1),imageUrl);
						
						// Items are appended, so earlier pages stay in the grid.
						for(int i=0,count=jobj.data.size();i<count;i++){
							data.add(jobj.data.get(i));
						}
						
						adapter.notifyDataSetChanged();
						// If link is absent the access throws, and baseUrl becomes null, which
						// ends paging.
						try{
							baseUrl = jobj.link.next;
						}catch(Exception e){
							baseUrl = null;
							e.printStackTrace();
						}
						// An empty page also ends paging, even when a next link was given.
						if( jobj.data.size() == 0 ){
							baseUrl = null;
						}
						
					}catch(Exception e){
						e.printStackTrace();
						// On a parse failure baseUrl is unchanged, so the next scroll to the end
						// retries the same url.
						Common.showMessage(SpecialActivity.this, R.string.jsonfail);
					}
				}
				
				busy.setBusy(false);
			}
			
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Columns follow the new orientation. A new adapter over the same data list is attached
		// and the scroll listener is set again.
		int cols = 2;
		if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ){
			cols = 4;
		}
		
		final GridView grid1 = (GridView)findViewById(R.id.gridView1);
		grid1.setNumColumns(cols);
		adapter = new ImageAdapter(this, data);
		adapter.setNumColumns(cols);
		grid1.setOnScrollListener(listener);
		grid1.setAdapter(adapter);
	}

}
