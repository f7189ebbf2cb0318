/*
 * Shows a list of recommended apps fetched as JSON from the URL in the launching intent's "url"
 * extra, and lets the user open each app's download link. onCreate binds RecommendAdapter to an
 * empty list. request fills that same list in the HTTP callback and then notifies the adapter, so
 * the list and the adapter must stay the same objects. Tapping a row opens a detail dialog built
 * by createdialog. The dialog's button and each row's second image both pass the item's download
 * string to download, which asks the system to view it.
 */
package com.nordebex.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.nordebex.wallpaper.controls.BitmapActivity;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.HttpHelper;
import com.nordebex.wallpaper.library.ImageBaseAdapter;
import com.nordebex.wallpaper.library.MessageDialog;
import com.nordebex.wallpaper.model.ApiRecommend;

import java.util.ArrayList;
import java.util.List;

public class RecommendApp extends BitmapActivity {
	private String url;
	private List<ApiRecommend.Recommend> recommendData = null;
	private RecommendAdapter recommendAdapter;
	private MessageDialog md;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommendappcore);
		// Precondition: the launching intent must carry extras, because getExtras() is
		// dereferenced directly.
		url = getIntent().getExtras().getString("url");
		ListView listView1 = (ListView) findViewById(R.id.listView1);
		recommendData = new ArrayList<ApiRecommend.Recommend>();
		recommendAdapter = new RecommendAdapter(this, recommendData, R.layout.recommendapp_item);
		listView1.setAdapter(recommendAdapter);

		// 获取数据
		request(url);

		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
				createdialog(position);
			}
		});
	}

	/**
	 * A null url makes this a no-op, so the list stays empty and no waiting dialog appears.
	 * Otherwise the inherited waitingDialog stays up until the callback, which cancels it before
	 * looking at the response.
	 */
	private void request(String url) {
		if (url != null) {
			// 获取数据
			waitingDialog.show();
			HttpHelper.requestAsync(this, url, true, new HttpHelper.OnComplateRequest() {
				public void onComplate(String html) {
					waitingDialog.cancel();
					// Any exception while parsing or binding is caught and reported with the
					// jsonfail message, including a JSON body without a data field. A null html is
					// ignored and leaves the list unchanged.
					try {
						if (html != null) {
							ApiRecommend ard = JSON.parseObject(html, ApiRecommend.class);
							TextView title = (TextView) findViewById(R.id.coreofre);
							title.setText(ard.name);
							// Items are appended, not replaced, so a second successful request
							// would add its rows after those already shown.
							for (ApiRecommend.Recommend item : ard.data) {
								recommendData.add(item);
							}
							recommendAdapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Common.showMessage(RecommendApp.this, R.string.jsonfail);
					}
				}
			});
		}
	}

	/**
	 * Builds a one-off detail dialog for the row at position, which must be a valid index into
	 * recommendData. The md field is overwritten on each call, and the button's listener cancels
	 * whichever dialog md holds when it is clicked.
	 */
	protected void createdialog(int position){

		LinearLayout radiogrouplayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.dialogofrecapp, null);
		ImageView image = (ImageView) radiogrouplayout.findViewById(R.id.imgofdialog);
		TextView text = (TextView) radiogrouplayout.findViewById(R.id.textView1ofdialog);
		TextView text1 = (TextView) radiogrouplayout.findViewById(R.id.textView2ofdialog);
		TextView text2 = (TextView) radiogrouplayout.findViewById(R.id.textView3ofdialog);
		ImageView image1 = (ImageView) radiogrouplayout.findViewById(R.id.img2ofdialog);
		ApiRecommend.Recommend recom = recommendData.get(position);
		put(image,recom.image);
		text.setText(recom.name);
		// The label is the size resource text followed directly by appsize, with no separator
		// added; for example, an appsize of "4.2MB" is appended right after the label text.
		text1.setText(new StringBuilder(String.valueOf(getResources().getString(R.string.size))).append(recom.appsize).toString()); 
		text2.setText(recom.description);
		md = new MessageDialog(this);
		// -1 and -2 equal Android's MATCH_PARENT and WRAP_CONTENT values.
		md.setLayoutParams( -1, -2);
		md.setContentView(radiogrouplayout);
		md.show();
		final String downloadurl = recom.download;
			image1.setOnClickListener(new View.OnClickListener() {                  

				public void onClick(View v) {
					download(downloadurl);
					md.cancel();
				}
			});

	}

	/**
	 * Hands the string to whichever app handles ACTION_VIEW for that URI, so an http link normally
	 * opens in a browser.
	 */
	protected void download(String s) {
		Uri uri = Uri.parse(s);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(it);
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	protected class RecommendAdapter extends ImageBaseAdapter<ApiRecommend.Recommend> {

		public RecommendAdapter(Activity context, List<ApiRecommend.Recommend> data, int resource) {
			super(context, data, resource);
		}
	
		/**
		 * The child views are looked up again on every call, even when convertView is recycled. A
		 * new listener is attached on every bind and captures this row's download string, so a
		 * recycled row never keeps the previous item's link.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final String downloadurl;

			ImageView image = null, image1 = null;
			TextView text = null, text1 = null;
			if (convertView == null) {
				convertView = mInflater.inflate(resourceId, parent, false);
				image = (ImageView) convertView.findViewById(R.id.img);
				image1 = (ImageView) convertView.findViewById(R.id.img2);
				text = (TextView) convertView.findViewById(R.id.textView1);
				text1 = (TextView) convertView.findViewById(R.id.textView2);

			} else {
				image = (ImageView) convertView.findViewById(R.id.img);
				text = (TextView) convertView.findViewById(R.id.textView1);
				text1 = (TextView) convertView.findViewById(R.id.textView2);
				image1 = (ImageView) convertView.findViewById(R.id.img2);

			}
			ApiRecommend.Recommend recom = listData.get(position);
			image.setImageBitmap(getBitmap(recom.image));
			text.setText(recom.name);
			text1.setText(recom.description);
			downloadurl =recom.download;
			image1.setOnClickListener(new View.OnClickListener() {                  

				public void onClick(View v) {
					download(downloadurl);
				}
			});

			return convertView;
		}

	}
}
