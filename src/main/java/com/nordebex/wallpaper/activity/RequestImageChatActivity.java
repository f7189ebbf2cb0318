/*
 * Shows the conversation of one custom-image request as a paged list and lets the user post
 * replies or send a support vote. onCreate parses the request from the "data" intent extra, closes
 * if it is missing, and starts loading from its posts URL. Each parsed page sets mUrl to the next
 * link, and the scroll listener asks for another page once the last row is visible. BaseActivity's
 * busy flag keeps page loads and reply posts from overlapping. A successful reply is appended
 * locally from the current OAuth user instead of reloading, and the adapter draws message rows
 * plus one strip of thumbnails built from the first page's tops.
 */
package com.nordebex.wallpaper.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.bitmap.BitmapTask;
import com.nordebex.wallpaper.controls.BaseAdapter;
import com.nordebex.wallpaper.controls.RowLayout;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Http;
import com.nordebex.wallpaper.library.HttpEx;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.model.Api2RequestImage;
import com.nordebex.wallpaper.model.Api2RequestImageChat;
import com.nordebex.wallpaper.model.Api2Result;
import com.nordebex.wallpaper.oauth.OAuth;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * 定制流程对话
 */
public class RequestImageChatActivity extends BaseActivity implements View.OnClickListener, Http.OnPostComplete,
		JsonEx.OnJsonParsedListener<Api2RequestImageChat> {
	/**
	 * Parsed from the "data" extra; its posts URL is the first chat page, and its top URL receives
	 * both replies and support votes.
	 */
	private Api2RequestImage mImage;//定制信息

	/**
	 * Rows in display order: messages from each loaded page, plus one synthetic row that carries
	 * only tops, inserted at index 1 on the first page.
	 */
	private List<Api2RequestImage> mData;
	private RequestChatAdapter mAdapter;
	/**
	 * URL of the next page to load; it becomes null once a page comes back without a next link,
	 * and that stops further loading.
	 */
	private String mUrl;

	private EditText etContent;//回复内容

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String json = getIntent().getStringExtra("data");
		if (Common.stringHasContent(json))
			mImage = JsonEx.parse(json, Api2RequestImage.class);
		// Without a parsed request there is nothing to show, so the activity closes before any
		// layout is set.
		if (mImage == null) {
			finish();
		} else {
			setContentView(R.layout.fragment_request_image_chat);
			setTitle(R.string.request_chat);
			//主体列表
			ListView list = (ListView) findViewById(R.id.listView1);
			//配置变量
			mData = new ArrayList<Api2RequestImage>();
			mUrl = mImage.posts;
			mAdapter = new RequestChatAdapter(this, mData);
			list.setOnScrollListener(mScrollListener);
			list.setAdapter(mAdapter);
			etContent = (EditText) findViewById(R.id.etContent);
			findViewById(R.id.btCreate).setOnClickListener(this);
			// The keyboard Send action runs the same path as the send button, and returning false
			// leaves the default IME handling in place.
			etContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_SEND)
                        onClick(null);
					return false;
				}
			});
			request();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//刷新
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 0x1001, 0, R.string.refresh),
				MenuItem.SHOW_AS_ACTION_NEVER);
		//支持
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 0x1002, 0, R.string.support),
				MenuItem.SHOW_AS_ACTION_NEVER);
		//菜单展示
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh is ignored while a load or post is running. Otherwise the list is emptied and
		// paging restarts from the posts URL, so the next page counts as a first load again and
		// gets its thumbnail row.
		if (item.getItemId() == 0x1001 && !isBusy()) {//刷新
			mData.clear();
			mUrl = mImage.posts;
			mAdapter.notifyDataSetChanged();
			request();
		}
		else if (item.getItemId() == 0x1002) {//支持
			// The support vote is posted as top=1 to the same top URL used for replies, and its
			// result goes to onComplete.
			TreeMap<String, String> params = new TreeMap<String, String>();
			params.put("top", String.valueOf(1));
			HttpEx.postAsync(mImage.top, params, this);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		// Replies are sent only when not busy and the request has a top URL; otherwise the button
		// does nothing.
		if (!isBusy() && Common.stringIsEmpty(mImage.top) == false) {//是否支持操作
			String content = etContent.getText().toString();
			if (Common.stringIsEmpty(content)) {
				Common.showMessage(this, "内容不能为空.");
				etContent.requestFocus();
			} else {//提交内容
				final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(etContent.getWindowToken(), 0);
				// Busy stays set until postContent finishes, which also blocks page loads in the
				// meantime.
				setBusy(true);
				//参数封装
			    TreeMap<String, String> params = new TreeMap<String, String>();
			    params.put("content", content.trim());
			    HttpEx.postAsync(mImage.top, params, postContent);
			}
		}
	}

	/**
	 * Handles the support-vote response. When Common.showEcho returns false, the server's info
	 * text is shown, or, if that is empty, a generic success or failure text chosen by state 0
	 * versus any other state. A response that cannot be parsed shows failure.
	 */
	@Override
	public void onComplete(String url, Object... params) {
		//解析赋值
		Api2Result echo = JsonEx.parse(url, Api2Result.class);
		if (echo != null) {
			if (Common.showEcho(this, echo) == false) {
				if (Common.stringIsEmpty(echo.info)) {
					if (echo.state == 0)
						Common.showMessage(this, "成功");
					else
						Common.showMessage(this, "失败");
				}
				else 
					Common.showMessage(this, echo.info);
			}
		}
		else//解析失败
			Common.showMessage(this, "失败");
	}

	/**
	 * 定制回复
	 */
	private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// An empty list is skipped. Example: with 10 rows, the first visible at 6 and 4
			// visible, 6 + 4 >= 10, so the next page is requested. Repeated scroll callbacks are
			// absorbed by request()'s busy and mUrl checks.
			if (totalItemCount > 0)
				if (firstVisibleItem + visibleItemCount >= totalItemCount) {//准备加载
					request();
				}
		}
	};

/**
 * Starts one asynchronous page load of mUrl; the result arrives in OnJsonParsed, which clears the
 * busy flag.
 */
private void request() {
	if (!isBusy() && Common.stringIsEmpty(mUrl) == false) {
		setBusy(true);
		JsonEx.parseUrlAsync(mUrl, Api2RequestImageChat.class, this);
	}
}

	@Override
	public void OnJsonParsed(String url, Api2RequestImageChat json) {
		setBusy(false);
		if (json != null) {
			// mUrl is cleared first, so a page with no link or no next value ends paging.
			mUrl = null;
			if (json.link != null)
				mUrl = json.link.next;
			// Checked before appending, so only the first non-empty page adds the thumbnail row.
			boolean firstLoad = mData.size() == 0;
			if (json.data != null && json.data.length > 0) {
				Collections.addAll(mData, json.data);
				if (firstLoad) {//是否需要图片列表
					if (json.tops != null && json.tops.length > 0) {
						Api2RequestImage temp = new Api2RequestImage();
						temp.tops = json.tops;
						// Index 1 puts the thumbnails right after the first message; for example,
						// a first page of 5 messages becomes 6 rows with tops at position 1.
						mData.add(1, temp);
					}
				}
			}
			
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 询问内容回复
	 */
	private Http.OnPostComplete postContent = new Http.OnPostComplete() {
		// Handles the reply response and clears busy only after the list and messages are updated;
		// message selection follows the same rules as onComplete above.
		@Override
		public void onComplete(String url, Object... params) {
			//解析赋值
			Api2Result echo = JsonEx.parse(url, Api2Result.class);
			if (echo != null) {
				if (echo.state == 0) {
					// On state 0 the reply is added locally as the current user's message, stamped
					// with device time as MM/dd HH:mm; the text is read again from etContent as it
					// stands when the response arrives.
					Api2RequestImage temp = new Api2RequestImage();
					temp.face = OAuth.current().oAuth().face;
					temp.nick_name = OAuth.current().oAuth().name;
					temp.content = etContent.getText().toString().trim();
					SimpleDateFormat format = new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault());
					temp.created = format.format(new Date());
					mData.add(temp);
					mAdapter.notifyDataSetChanged();
					etContent.setText(null);
				}
				
				if (Common.showEcho(RequestImageChatActivity.this, echo) == false) {
					if (Common.stringIsEmpty(echo.info)) {
						if (echo.state == 0)
							Common.showMessage(RequestImageChatActivity.this, "成功");
						else
							Common.showMessage(RequestImageChatActivity.this, "失败");
					}
					else 
						Common.showMessage(RequestImageChatActivity.this, echo.info);
				}
			}
			else//解析失败
				Common.showMessage(RequestImageChatActivity.this, "失败");
			setBusy(false);
		}
	};
	
/**
 * Uses two row types: 0 for messages and 1 for the thumbnail row, chosen by whether the item's
 * tops is null.
 */
private class RequestChatAdapter extends BaseAdapter<Api2RequestImage> {
	//大小限定
	private final int dip80 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
			getResources().getDisplayMetrics());
		
	//构造函数
	public RequestChatAdapter(Activity context, List<Api2RequestImage> listData) {
		super(context, listData, 0);
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		return ((Api2RequestImage) getItem(position)).tops == null ? 0 : 1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == 1) {
			RowLayout layout;
			if (convertView == null) {
				// Image children are added whenever the row has fewer than tops.length. On reuse,
				// only the first tops.length children are shown and the rest are GONE.
				layout = new RowLayout(mContext, null);
				int dip5 = (int)getResources().getDimension(R.dimen.dip5);
				layout.setPadding(dip5, 0, dip5, 0);
				convertView = layout;
			} else 
				layout = (RowLayout) convertView;
			// Each thumbnail is a square of dip80 pixels, computed from 60 dp and the display
			// density.
			android.view.ViewGroup.LayoutParams ip = new ViewGroup
					.LayoutParams(dip80, dip80);
			int len = ((Api2RequestImage) getItem(position)).tops.length;
			for (int i = layout.getChildCount(); i < len; i++) {
				ImageView image = new ImageView(mContext);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				image.setLayoutParams(ip);
				image.setBackgroundResource(R.drawable.image_bg);
				layout.addView(image);
			}
			for (int i = 0; i < layout.getChildCount(); i++) {
				ImageView image = (ImageView) layout.getChildAt(i);
				if (i < ((Api2RequestImage) getItem(position)).tops.length) {
					image.setVisibility(View.VISIBLE);
					BitmapTask.loadBitmap(((Api2RequestImage) getItem(position)).tops[i].face, image, dip80, false);
				} else
					image.setVisibility(View.GONE);
			}
		} else {
			Controls ctrl;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.request_image_chat_item, parent, false);
				ctrl = new Controls();
				convertView.setTag(ctrl);
				ctrl.tvUser = (TextView) convertView.findViewById(R.id.tvUser);
				ctrl.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
				ctrl.tvCreate = (TextView) convertView.findViewById(R.id.tvCreate);
				ctrl.ivFace = (ImageView) convertView.findViewById(R.id.ivFace);
			} else
				ctrl = (Controls) convertView.getTag();
			//赋值操作
			Api2RequestImage item = listData.get(position);
			ctrl.tvUser.setText(item.nick_name);
			ctrl.tvContent.setText(item.content);
			ctrl.tvCreate.setText(item.created);
			BitmapTask.loadBitmap(item.face, ctrl.ivFace, 100);
		}
		return convertView;
	}
	
	//优化选项
	private class Controls {
		/**
		 * View holder kept as the row's tag, so reused rows skip the findViewById lookups.
		 */
		public TextView tvUser;
		public TextView tvContent;
		public TextView tvCreate;
		public ImageView ivFace;
	}
}
}
