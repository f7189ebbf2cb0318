/*
 * Shows a two-tab screen with a grid of categories and a grid of special collections. The
 * categories and the specials URL arrive through start(ApiRoot). The specials are fetched over
 * HTTP when their tab is selected while the list is still empty, then parsed with fastjson into
 * specialData. Each list is handed to its adapter's constructor, and after items are added,
 * notifyDataSetChanged redraws the grid. orientation() swaps in new adapters over the same lists
 * with one or two columns, and taps open either a category list or SpecialActivity.
 */
package com.nordebex.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.nordebex.wallpaper.controls.BitmapActivity;
import com.nordebex.wallpaper.controls.MainActivity;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.HttpHelper;
import com.nordebex.wallpaper.library.ImageBaseAdapter;
import com.nordebex.wallpaper.library.Size;
import com.nordebex.wallpaper.model.ApiRoot;

import java.util.ArrayList;
import java.util.List;

public class CategoryActivity extends BitmapActivity implements MainActivity {
	/**
	 * Set in onCreate and read by both adapters to size item images at inflation time.
	 */
	private Size displaySize = null;
	private ImageAdapter adapter = null;
	/**
	 * Filled only by start(); the category click handler indexes this list by grid position.
	 */
	private List<ApiRoot.CategoryApi> data = null;
	
	private SpecialAdapter specialAdapter = null;
	private List<ApiRoot.SpecialApi> specialData = null;
	/**
	 * Stays null until start() receives a non-null ApiRoot, so selecting the special tab before
	 * then fetches nothing.
	 */
	private String specialUrl = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.category);
		this.displaySize = Common.getPixels(this, true);
		this.getBitmapHelper().setTagWidth(1);
		
		final TabHost tabhost = (TabHost)this.findViewById(android.R.id.tabhost);
		
		tabhost.setup();
		tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			public void onTabChanged(String tabId) {
				// Special list is loaded lazily the first time its tab is shown
				if (tabId != null && tabId.equalsIgnoreCase("special") && CategoryActivity.this.specialUrl != null) {
					// A request starts only while the list is empty, so after a failed or empty
					// response the fetch is tried again the next time the tab is selected.
					if (CategoryActivity.this.specialData.size() == 0) {
						CategoryActivity.this.waitingDialog.show();
						
						AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>(){					
							@Override
							protected String doInBackground(String... params) {
								// Runs off the UI thread; the raw response body is handed to
								// onPostExecute on the UI thread.
								return HttpHelper.requestHtml(CategoryActivity.this, CategoryActivity.this.specialUrl, true);
							}
							
							@Override  
					        protected void onPostExecute(String result){
								// The dialog is closed before parsing, so it disappears even when
								// parsing throws.
								CategoryActivity.this.waitingDialog.cancel();
								
								// A null or malformed response, or a missing data array, throws
								// here and is caught, leaving specialData and the grid unchanged.
								try {
									ApiRoot.Special tag = JSON.parseObject(result, ApiRoot.Special.class);
									
									for (ApiRoot.SpecialApi i : tag.data) {
										CategoryActivity.this.specialData.add(i);
									}
									CategoryActivity.this.specialAdapter.notifyDataSetChanged();
								}
								catch (Exception e) {
									e.printStackTrace();
								}
								
					            super.onPostExecute(result);
					        }
						};
						task.execute();
					}
				}
			}
		});
		
		LinearLayout l1 = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.tab_headercategory, null);
		((TextView)l1.findViewById(R.id.radio1)).setText(R.string.main_tab_category);
		// The tag strings "category" and "special" are what the tab-change listener compares
		// against.
		tabhost.addTab(tabhost.newTabSpec("category").setIndicator(l1).setContent(R.id.listView1));
		LinearLayout l11 = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.tab_headercategory, null);
		((TextView)l11.findViewById(R.id.radio1)).setText(R.string.special);
		tabhost.addTab(tabhost.newTabSpec("special").setIndicator(l11).setContent(R.id.listView2));
		
		// One column when the display is taller than wide and two otherwise: 800x1280 gives 1,
		// 1280x800 gives 2.
		int cols = 1;
		Size dispsize = Common.getPixels(this);
		if (dispsize.x > dispsize.y) {
			cols = 2;
		}
		
		GridView listView1 = (GridView)this.findViewById(R.id.listView1);
		listView1.setNumColumns(cols);
		// Color 0 is fully transparent, so pressed items show no selector highlight.
		listView1.setSelector(new ColorDrawable(0));
		this.data = new ArrayList<ApiRoot.CategoryApi>();
		this.adapter = new ImageAdapter(this, this.data, R.layout.cate_item);		
		listView1.setAdapter(this.adapter);
		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ApiRoot.CategoryApi item = CategoryActivity.this.data.get(position);
				Common.goList(CategoryActivity.this, item.url);
			}
		});
		
		GridView listView2 = (GridView)this.findViewById(R.id.listView2);
		listView2.setNumColumns(cols);
		listView2.setSelector(new ColorDrawable(0));
		this.specialData = new ArrayList<ApiRoot.SpecialApi>();
		this.specialAdapter = new SpecialAdapter(this, this.specialData, R.layout.special_item);		
		listView2.setAdapter(this.specialAdapter);
		listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Unlike the category grid, the item is taken through the adapter rather than from
				// specialData.
				ApiRoot.SpecialApi item = (ApiRoot.SpecialApi)parent.getItemAtPosition(position);
				Intent intent = new Intent(CategoryActivity.this, SpecialActivity.class);
				intent.putExtra("url", item.detail);
				CategoryActivity.this.startActivity(intent);
			}
		});
	}
	
	@Override
	public void start(ApiRoot api) {
		// Only the first ApiRoot that arrives while data is empty is used; later calls change
		// neither the categories nor specialUrl. Its category and special members must be
		// non-null.
		if (api != null && this.data.size() == 0) {
			for (ApiRoot.CategoryApi a : api.category.api) {
				this.data.add(a);
			}
			this.adapter.notifyDataSetChanged();
			
			this.specialUrl = api.special.api;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back skips super.onKeyDown, so the activity's default back handling does not run here,
		// and false reports the key as not handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void orientation(boolean isLandscape) {
		int cols = 1;
		if (isLandscape) {
			cols = 2;
		}
		
		GridView listView1 = (GridView)this.findViewById(R.id.listView1);
		listView1.setNumColumns(cols);
		adapter = new ImageAdapter(this, this.data, R.layout.cate_item);
		listView1.setAdapter(adapter);
		
		GridView listView2 = (GridView)this.findViewById(R.id.listView2);
		listView2.setNumColumns(cols);
		specialAdapter = new SpecialAdapter(this, this.specialData, R.layout.special_item);		
		listView2.setAdapter(specialAdapter);
	}
	
	/**
	 * Binds CategoryApi items using the view-holder pattern: the looked-up child views are stored
	 * in the row's tag so recycled rows skip findViewById.
	 */
	protected class ImageAdapter extends ImageBaseAdapter<ApiRoot.CategoryApi> {

		public ImageAdapter(Activity context, List<ApiRoot.CategoryApi> data,
				int resource) {
			super(context, data, resource);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			Controls ctrls = null;
			
			if (v == null) {
				v = this.mInflater.inflate(resourceId, parent, false);
				ctrls = new Controls();
				ctrls.imageView1 = (ImageView)v.findViewById(R.id.imageView1);
				ctrls.textView1 = (TextView)v.findViewById(R.id.textView1);
				
				v.setTag(ctrls);
				
				// The image is one eighth of the display height high, so 800 gives 100 px. It is
				// set only when a row is inflated, so recycled rows keep their first size.
				ctrls.imageView1.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, CategoryActivity.this.displaySize.y / 8));
			}
			else {
				ctrls = (Controls)v.getTag();
			}
			
			ApiRoot.CategoryApi api = this.listData.get(position);
			ctrls.textView1.setText(api.name);
			ctrls.imageView1.setImageBitmap(this.getBitmap(api.bgimage));
			
			return v;
		}
		
		private class Controls {
			public ImageView imageView1;
			public TextView textView1;
		}
	}
	
	/**
	 * Binds SpecialApi items with the same holder pattern and adds a second text line for the
	 * description.
	 */
	protected class SpecialAdapter extends ImageBaseAdapter<ApiRoot.SpecialApi> {
		
		public SpecialAdapter(Activity context, List<ApiRoot.SpecialApi> data,
				int resource) {
			super(context, data, resource);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			Controls ctrls = null;
			
			if(v == null) {
				v = mInflater.inflate(resourceId, parent, false);
				ctrls = new Controls();
				ctrls.imageView1 = (ImageView)v.findViewById(R.id.imageView1);
				ctrls.textView1 = (TextView)v.findViewById(R.id.textView1);
				ctrls.textView2 = (TextView)v.findViewById(R.id.textView2);
				
				v.setTag(ctrls);
				
				// A square image a quarter of the shorter display side: 480x800 gives 120x120 px,
				// whatever the orientation.
				int w = Math.min(CategoryActivity.this.displaySize.x, CategoryActivity.this.displaySize.y);
				ctrls.imageView1.setLayoutParams(new LinearLayout.LayoutParams(w / 4, w / 4));
			}
			else {
				ctrls = (Controls)v.getTag();
			}
			
			ApiRoot.SpecialApi api = this.listData.get(position);
			ctrls.textView1.setText(api.name);
			ctrls.textView2.setText(api.description);		
			// Specials use the small variant of their image, while categories use bgimage.
			ctrls.imageView1.setImageBitmap(this.getBitmap(api.image.small));
			
			return v;
		}
		
		private class Controls {
			public ImageView imageView1;
			public TextView textView1;
			public TextView textView2;
		}
	}
}
