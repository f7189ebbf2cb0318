/*
 * Shows a three-column grid of tag names loaded page by page from the JSON address in the intent's
 * "url" extra, and opens TagActivity for a tapped tag. onCreate builds the grid and asks for the
 * first page. The scroll listener asks for the next page when the last cell comes into view.
 * request lets only one reply be pending at a time, and OnJsonParsed appends the page and keeps
 * the next-page link in mUrl, so a missing link ends paging. When the public static refresh flag
 * is set at onResume, the list is emptied and reloaded from the first page, and mGeneration makes
 * late replies to older requests be ignored.
 */
package com.nordebex.wallpaper.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.controls.BaseAdapter;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.model.Api2UserInfo;

public class UserFollowTagActivity extends BaseActivity implements
        JsonEx.OnJsonParsedListener<Api2UserInfo.Api2UserFollowTag>,
            AdapterView.OnItemClickListener {
	TagAdapter mAdapter;
	public static boolean refresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clears a flag left over from before this instance, so the first onResume does not reload
		// the list that onCreate has just requested.
		refresh = false;
		mUrl = getIntent().getStringExtra("url");
		if (Common.stringIsEmpty(mUrl)) {
			finish();
		} else {
			setTitle(getIntent().getStringExtra("name"));
			listView = new GridView(this);
			setContentView(listView);
			listView.setSelector(R.drawable.drawable_transparent);
			listView.setNumColumns(3);
			// The same dip5 size is used for the padding and for both spacings, so the gaps
			// between cells match the edges.
			int i = (int)getResources().getDimension(R.dimen.dip5);
			listView.setPadding(i, i, i, i);
			listView.setHorizontalSpacing(i);
			listView.setVerticalSpacing(i);
            listView.setOnItemClickListener(this);
			listView.setOnScrollListener(new AbsListView.OnScrollListener(){
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {}

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // This also fires on the first layout and on every later scroll callback.
                    // request drops the call while a reply is pending, or once mUrl is empty after
                    // the last page. For example, first 6, visible 9, total 15 gives 15 >= 15 and
                    // triggers a fetch.
                    if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                        request(mUrl);
                    }
                }
            });
			// Tag labels here take two lines. UserInfoActivity uses the same adapter with one
			// line.
			mAdapter = new TagAdapter(this, 2);
			listView.setAdapter(mAdapter);
			request(mUrl);
		}
	}

	@Override
	protected void onResume() {
		if (refresh) {
			refresh = false;
			// Replies to requests made before this point belong to the old list and are dropped.
			mGeneration++;
			// The busy flag is cleared so the reload below is not blocked by a request whose reply
			// will now be discarded.
			setBusy(false);
			mAdapter.clear();
			mAdapter.notifyDataSetChanged();
			// The reload starts from the intent's address, not mUrl, which may point at a later
			// page or be null.
			request(getIntent().getStringExtra("url"));
		}
		super.onResume();
	}

	String mUrl;
	private GridView listView;
	private int mGeneration;

	private void request(String url) {
		if (!Common.stringIsEmpty(url)) {
			if (isBusy())
				return;
			setBusy(true);
			// Captured per request. The reply is applied only if no reload has raised mGeneration
			// since.
			final int generation = mGeneration;
			JsonEx.parseUrlAsync(url, Api2UserInfo.Api2UserFollowTag.class,
					new JsonEx.OnJsonParsedListener<Api2UserInfo.Api2UserFollowTag>() {
				@Override
				public void OnJsonParsed(String u, Api2UserInfo.Api2UserFollowTag result) {
					if (generation == mGeneration)
						UserFollowTagActivity.this.OnJsonParsed(u, result);
				}
			});
		}
	}

	@Override
	public void OnJsonParsed(String url, Api2UserInfo.Api2UserFollowTag result) {
		// Busy is cleared even on a null result, so the next scroll retries the same mUrl.
		setBusy(false);
		if (result != null) {
			mAdapter.add(result.data);
			mAdapter.notifyDataSetChanged();
			// A null link or next value leaves mUrl empty, which stops request from fetching
			// again.
			mUrl = (result.link != null) ? result.link.next : null;
		}
	}

	/**
	 * Renders each followed tag as a centred TextView with the tag background, with the line count
	 * fixed when the adapter is constructed.
	 */
	public static class TagAdapter extends BaseAdapter<Api2UserInfo.Api2UserFollowTagInfo> {

		private int mLines = 1;

		public TagAdapter(Activity context, int lines) {
			super(context, null, 0);
			mLines = lines;
		}

		@Override
		protected View genView(ViewGroup vg) {
			return new TextView(mContext);
		}

		@Override
		protected void initView(View v) {
			v.setBackgroundResource(R.drawable.list_item_tag_background);
			((TextView) v).setLines(mLines);
			((TextView) v).setTextColor(ContextCompat.getColor(mContext, R.color.title));
			float textSize = mContext.getResources().getDimension(R.dimen.lw_text_size_content);
			((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            ((TextView) v).setGravity(Gravity.CENTER);
		}

		@Override
		protected void bindView(View v, Api2UserInfo.Api2UserFollowTagInfo item) {
			((TextView) v).setText(item.name);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item is read from the adapter by grid position and opens TagActivity with the tag's
		// own address and name.
		Api2UserInfo.Api2UserFollowTagInfo hitem = mAdapter.getItem(position);
        startActivity(new Intent(this, TagActivity.class).putExtra("url", hitem.url).putExtra("name", hitem.name));
    }

}
