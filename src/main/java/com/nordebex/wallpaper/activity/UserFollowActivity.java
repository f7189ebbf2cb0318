/*
 * Shows a paged grid of users loaded from a follow-list URL and lets the user follow or unfollow
 * each one. Each response appends its users to the adapter and replaces mUrl with the next-page
 * link, so scrolling to the end keeps loading pages until that link is null. The static refresh
 * flag, set by the follow toggle, makes onResume clear the grid and reload from the original URL.
 * A follow change first requires login through OAuth, then posts user_id, and on success stores
 * the server's returned state in the item.
 */
package com.nordebex.wallpaper.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.bitmap.BitmapTask;
import com.nordebex.wallpaper.controls.BaseAdapter;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.model.Api2User;
import com.nordebex.wallpaper.model.Api2UserInfo;
import com.nordebex.wallpaper.oauth.OAuth;

public class UserFollowActivity extends BaseActivity implements JsonEx.OnJsonParsedListener<Api2UserInfo.Api2UserFollow>, AdapterView.OnItemClickListener {

	UserAdapter mAdapter;
	private GridView listView;
	/**
	 * When true, the next onResume clears the grid and reloads from the start; onCreate resets it.
	 */
	public static boolean refresh;
	/**
	 * URL of the next page to load; null once the last page has been reached.
	 */
	String mUrl;
	private boolean mLoading;
	/**
	 * Incremented for each request; a response whose captured id no longer matches is dropped.
	 */
	private int mRequestId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// reset
		refresh = false;
		// url
		mUrl = getIntent().getStringExtra("url");
		// A missing url closes the activity without building the grid.
		if (Common.stringIsEmpty(mUrl))
			finish();
		else {
			setTitle(getIntent().getStringExtra("name"));
			listView = new GridView(this);
			setContentView(listView);
			int cols = getResources().getInteger(R.integer.user_follow_cols);
			listView.setNumColumns(cols);
			listView.setSelector(R.drawable.drawable_transparent);
			listView.setOnItemClickListener(this);
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Fires whenever the last item is visible. mLoading and a null mUrl keep it from
					// issuing duplicate or extra requests.
					if (firstVisibleItem + visibleItemCount >= totalItemCount) {
						request(mUrl);
					}
				}
			});
			mAdapter = new UserAdapter(this);
			listView.setAdapter(mAdapter);
			request(mUrl);
		}
	}
	
	@Override
	protected void onResume() {
		// Clearing the adapter and resetting mLoading lets the reload start even while an older
		// request is in flight; that request's response is then discarded because request bumps
		// mRequestId.
		if (refresh) {
			refresh = false;
			mAdapter.clear();
			mAdapter.notifyDataSetChanged();
			mLoading = false;
			request(getIntent().getStringExtra("url"));
		}
		else {
			// Without a refresh, the visible rows are only rebound, with no reload.
			mAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}
	
	private void request(String url) {
		if (Common.stringIsEmpty(url))
			return;
		// Only one request runs at a time; OnJsonParsed clears the flag.
		if (mLoading)
			return;
		mLoading = true;
		setBusy(true);
		final int id = ++mRequestId;
		JsonEx.parseUrlAsync(url, Api2UserInfo.Api2UserFollow.class, new JsonEx.OnJsonParsedListener<Api2UserInfo.Api2UserFollow>() {
			@Override
			public void OnJsonParsed(String url, Api2UserInfo.Api2UserFollow follows) {
				if (id == mRequestId)
					UserFollowActivity.this.OnJsonParsed(url, follows);
			}
		});
	}

	@Override
	public void OnJsonParsed(String url, Api2UserInfo.Api2UserFollow follows) {
		// A null result from a failed load clears the busy state but keeps mUrl, so the next
		// scroll to the end retries the same page.
		mLoading = false;
		setBusy(false);
		if (follows != null) {
			mAdapter.add(follows.data);
			mAdapter.notifyDataSetChanged();
			// A missing link or next value ends paging.
			mUrl = follows.link != null ? follows.link.next : null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Api2UserInfo.Api2UserFollowInfo item = mAdapter.getItem(position);
		// FLAG_ACTIVITY_CLEAR_TOP reuses a UserInfoActivity already in the back stack instead of
		// stacking another one.
		startActivity(new Intent(this, UserInfoActivity.class)
			.putExtra("url", item.info_url)
			.putExtra("name", item.name)
			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
			);
	}
	
	/**
	 * adapter
	 */
	public class UserAdapter extends BaseAdapter<Api2UserInfo.Api2UserFollowInfo> implements View.OnClickListener {

		public UserAdapter(Activity context) {
			super(context, null, R.layout.user_follow_item);
		}
		
		@Override
		public void onClick(View v) {
			final Api2UserInfo.Api2UserFollowInfo mInfo = (Api2UserInfo.Api2UserFollowInfo) v.getTag();
			if (mInfo != null) {
				// Continues only when loginAsk returns true.
				if (OAuth.current().loginAsk(UserFollowActivity.this, 12289, "关注用户")) {
					final String op;
					String url;
					// followed > 0 (1 or 2 in setFollowState) makes the tap an unfollow; any other
					// value makes it a follow.
					if (mInfo.followed > 0) {
						op = "取消关注";
						url = LoveApplication.current().api2Index.user.follow.user.remove;
					}
					else {
						op = "关注";
						url = LoveApplication.current().api2Index.user.follow.user.create;
					}
					String post = "user_id=" + mInfo.user_id;
					UserFollowActivity.this.setBusy(true);
					JsonEx.parseUrlByPostAsync(url, post, Api2User.Api2UserResult.class, new JsonEx.OnJsonParsedListener<Api2User.Api2UserResult>() {
						@Override
						public void OnJsonParsed(String url, Api2User.Api2UserResult result) {
							UserFollowActivity.this.setBusy(false);
							// On success, the item takes the server's new followed value, and both
							// this screen and UserInfoActivity are flagged to reload on their next
							// resume.
							if (Common.handleApiReuslt(UserFollowActivity.this, result, String.format("%s成功", op), String.format("%s失败", op))) {
								mInfo.followed = result.data;
								UserInfoActivity.refresh = true;
								UserFollowActivity.refresh = true;
								notifyDataSetChanged();
							}
						}
					});
				}
			}
		}
		
		protected class Controls {
			public ImageView image;
			public TextView title;
			public TextView button;
			public TextView text3;
			public TextView text4;
			public TextView text5;
			public TextView text6;

			/**
			 * 1 and 2 get their own labels; any other value shows the default follow label.
			 */
			public void setFollowState(int state){
				switch(state){
				case 1:
					button.setText("已关注");
					break;
				case 2:
					button.setText("相互关注");
					break;
				default:
					button.setText("关注");
					break;
				}
			};
			
		}

		@Override
		protected void initView(View view) {
			// Controls are cached on the row view's tag, so the view lookups and the click
			// listener setup run once per row view.
			Controls ctrls = (Controls) view.getTag();
			if (ctrls == null) {
				ctrls = new Controls();
				ctrls.image = (ImageView) view.findViewById(R.id.image1);
				ctrls.title = (TextView) view.findViewById(R.id.text1);
				ctrls.button = (TextView) view.findViewById(R.id.text2);
				ctrls.text3 = (TextView) view.findViewById(R.id.text3);
				ctrls.text4 = (TextView) view.findViewById(R.id.text4);
				ctrls.text5 = (TextView) view.findViewById(R.id.text5);
				ctrls.text6 = (TextView) view.findViewById(R.id.text6);
				ctrls.button.setOnClickListener(this);
				view.setTag(ctrls);
			}
		}

		@Override
		protected void bindView(View convertView, Api2UserInfo.Api2UserFollowInfo tag) {
			Controls ctrls = (Controls) convertView.getTag();
			BitmapTask.loadBitmap(tag.face, ctrls.image, 100);
			ctrls.title.setText(tag.name);
			ctrls.setFollowState(tag.followed);
			// The button's tag carries the item, so onClick knows which user to follow or
			// unfollow.
			ctrls.button.setTag(tag);
			if (tag.counter != null) {
				ctrls.text3.setText(String.format("下载：%s", tag.counter.download.count));
				ctrls.text4.setText(String.format("收藏：%s", tag.counter.loved.count));
				ctrls.text5.setText(String.format("分享：%s", tag.counter.share.count));
				ctrls.text6.setText(String.format("上传：%s", tag.counter.upload.count));
			}
			else {
				// Cleared when counters are missing, since a recycled row could otherwise still
				// show another user's counts.
				ctrls.text3.setText(null);
				ctrls.text4.setText(null);
				ctrls.text5.setText(null);
				ctrls.text6.setText(null);
			}
		}
	}
}
