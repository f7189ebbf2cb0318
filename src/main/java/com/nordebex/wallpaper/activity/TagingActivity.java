/*
 * Lets the user attach a word tag to one image, passed as JSON in the "item" extra and needing a
 * user part. On start it fetches the item's addtag url: the response's user tags fill gvTags and
 * its image tags fill gvTaging. Tapping a tag in either grid copies its name into the text box.
 * The button or the keyboard send action then POSTs user id, group id and word to the same url,
 * and on success the word is put first in gvTaging.
 */
package com.nordebex.wallpaper.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.controls.BaseAdapter;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Http;
import com.nordebex.wallpaper.library.HttpEx;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.library.Size;
import com.nordebex.wallpaper.model.Api2Item;
import com.nordebex.wallpaper.model.Api2Result;
import com.nordebex.wallpaper.model.Api2Tag;
import com.nordebex.wallpaper.model.Api2Taging;
import com.nordebex.wallpaper.oauth.OAuth;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class TagingActivity extends BaseActivity
		implements View.OnClickListener, Http.OnPostComplete, AdapterView.OnItemClickListener, JsonEx.OnJsonParsedListener<Api2Taging> {
	/**
	 * Its user part supplies the addtag url used both for loading tags and for posting a new one.
	 */
	private Api2Item mItem;

	/**
	 * Filled from the response's user list.
	 */
	private ArrayList<Api2Tag> tagsData;
	private GridView gvTags;
	private TagAdapter tagsAdapter;

	private GridView gvTaging;
	private EditText etTaging;
	private Button btCreate;
	/**
	 * Filled from the response's image list, plus each word added here.
	 */
	private ArrayList<Api2Tag> tagingData;
	private TagAdapter tagingAdapter;

	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		String itemjson = this.getIntent().getStringExtra("item");
		if (itemjson != null) {
			this.mItem = JsonEx.parse(itemjson, Api2Item.class);
		}
		// The screen closes when the extra is missing or unparsable, or when the item has no user.
		if (this.mItem == null) {
			finish();
		} else if (this.mItem.user == null) {
			finish();
		} else {
			this.setContentView(R.layout.activity_taging);
			this.setTitle(R.string.taging);
			gvTags = (GridView) this.findViewById(R.id.gvTags);
			gvTaging = (GridView) this.findViewById(R.id.gvTaging);
			etTaging = (EditText) this.findViewById(R.id.etTaging);
			btCreate = (Button) this.findViewById(R.id.btCreate);
			// Kept hidden until the load shows the item has no tags.
			this.findViewById(R.id.tvTips).setVisibility(View.GONE);
			this.btCreate.setOnClickListener(this);
			this.etTaging.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// The keyboard send action goes through the same path as the button; returning
					// false leaves the key's default handling in place.
					if (actionId == EditorInfo.IME_ACTION_SEND) {
						onClick(null);
					}
					return false;
				}
			});
			tagsData = new ArrayList<>();
			tagsAdapter = new TagAdapter(this, tagsData);

			tagingData = new ArrayList<>();
			tagingAdapter = new TagAdapter(this, tagingData);

			Size disp = Common.getPixels(this);
			// Both grids use 2 columns in portrait and 3 otherwise; onConfigurationChanged repeats
			// this.
			gvTags.setNumColumns(disp.isPortrait() ? 2 : 3);
			gvTaging.setNumColumns(disp.isPortrait() ? 2 : 3);

			gvTags.setAdapter(this.tagsAdapter);
			gvTaging.setAdapter(this.tagingAdapter);

			gvTags.setOnItemClickListener(this);
			gvTaging.setOnItemClickListener(this);

			this.setBusy(true);
			JsonEx.parseUrlAsync(this.mItem.user.addtag, Api2Taging.class, this);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Size disp = Common.getPixels(this);
		gvTags.setNumColumns(disp.isPortrait() ? 2 : 3);
		gvTaging.setNumColumns(disp.isPortrait() ? 2 : 3);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View v) {
		final String word = etTaging.getText().toString();
		// An empty word is not sent; a message is shown and the box takes focus.
		if (Common.stringHasContent(word)) {
			this.setBusy(true);
			TreeMap<String, String> data = new TreeMap<>();
			data.put("user_id", String.valueOf(OAuth.current().oAuth().user_id));
			data.put("group_id", String.valueOf(this.mItem.group_id));
			data.put("word", word);
			// The word is passed as an extra argument and comes back as params[0] in onComplete,
			// so the added tag uses the text that was sent.
			HttpEx.postAsync(this.mItem.user.addtag, data, this, word);
		} else {
			Common.showMessage(this, R.string.taging_wordempty);
			this.etTaging.requestFocus();
		}
	}

	@Override
	public void onComplete(String html, Object... params) {
		this.setBusy(false);
		Api2Result result = JsonEx.parse(html, Api2Result.class);
		if (result != null) {
			if (result.state == 0) {
				Api2Tag taging = new Api2Tag();
				taging.name = (String) params[0];
				// Inserted at index 0 so the newest tag appears first; the tips are hidden since
				// the list is no longer empty.
				this.tagingData.add(0, taging);
				this.tagingAdapter.notifyDataSetChanged();
				this.etTaging.setText(null);
				findViewById(R.id.tvTips).setVisibility(View.GONE);
				Common.showMessage(this, R.string.taging_succeeded);
			} else {
				Common.showMessage(this, result.info);
			}
		} else {
			Common.showMessage(this, R.string.taging_error);
		}
	}

	@Override
	public void OnJsonParsed(String url, Api2Taging result) {
		this.setBusy(false);
		if (result != null) {
			if (result.user != null) {
				// Items are appended, not replacing what the lists already hold.
				for (Api2Tag item : result.user) {
					this.tagsData.add(item);
				}
				this.tagsAdapter.notifyDataSetChanged();
			}
			if (result.image != null) {
				for (Api2Tag item : result.image) {
					this.tagingData.add(item);
				}
				this.tagingAdapter.notifyDataSetChanged();
			}
			// Shows the tips when the image has no tags.
			if (this.tagingData.size() == 0) {
				this.findViewById(R.id.tvTips).setVisibility(View.VISIBLE);
			}
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Serves both grids; it only fills the text box, and the user still has to send.
		Api2Tag item = (Api2Tag) parent.getAdapter().getItem(position);
		if (item != null) {
			this.etTaging.setText(item.name);
		}
	}

	public class TagAdapter extends BaseAdapter<Api2Tag> {
		public TagAdapter(Activity context, List<Api2Tag> data) {
			super(context, data, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tag;
			// A recycled view is reused as is; only a new one gets the text style, background and
			// 10 by 5 pixel padding.
			if (convertView == null) {
				tag = new TextView(mContext);
				tag.setTextSize(TypedValue.COMPLEX_UNIT_PX, TagingActivity.this.getResources().getDimension(
						R.dimen.lw_text_size_subtitle));
				tag.setTextColor(ContextCompat.getColor(TagingActivity.this,
						R.color.summary));
				tag.setPadding(10, 5, 10, 5);
				tag.setBackgroundResource(R.drawable.list_item_tag_background);
				convertView = tag;
			} else {
				tag = (TextView) convertView;
			}
			Api2Tag data = (Api2Tag) this.getItem(position);
			tag.setText(data.name);
			return convertView;
		}
	}
}
