/*
 * Shows the message thread of one feedback entry and lets the user reply to it or close it. The
 * entry arrives through the application dictionary under "feed", and the activity finishes at once
 * without it. The thread is loaded from the entry's posts address. That reply also supplies the
 * address for new messages (mUrl) and the feedback id (mId) used when closing. A sent message is
 * appended locally once the server answers with state 0. Closing or deleting posts a status value
 * and then finishes, and both paths set result code 24577.
 */
package com.nordebex.wallpaper.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.bitmap.BitmapTask;
import com.nordebex.wallpaper.controls.BaseAdapter;
import com.nordebex.wallpaper.controls.ContentDialog;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Http;
import com.nordebex.wallpaper.library.HttpEx;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.model.Api2FeedChat;
import com.nordebex.wallpaper.model.Api2Feedback;
import com.nordebex.wallpaper.model.Api2More;
import com.nordebex.wallpaper.model.Api2Result;
import com.nordebex.wallpaper.oauth.OAuth;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class FeedChatActivity extends BaseActivity 
	implements Http.OnPostComplete, AdapterView.OnItemClickListener, View.OnClickListener, JsonEx.OnJsonParsedListener<Api2FeedChat> {
	
	/**
	 * Statuses 6 and 7 are both treated as closed throughout; 8 is what a delete submits.
	 */
	public static final int STATUS_CLOSE = 6;
	public static final int STATUS_REMOVE = 8;
	
	private ChatAdapter adapter;
	
	private Api2Feedback mFeed;
	
	/**
	 * Reply address and feedback id come from the last parsed thread, so they stay unset until
	 * OnJsonParsed has run with a non-null reply.
	 */
	private String mUrl;

	private int mId;

	private ArrayList<Api2Feedback> data;

	private EditText etContent;
	
	@Override
	protected void onSaveInstanceState(Bundle outstate) {		
		super.onSaveInstanceState(outstate);
		
		// Writing the entry back under "feed" lets onCreate read it again when the activity is
		// recreated.
		if (mFeed != null)
			LoveApplication.current().putDictionary("feed", mFeed);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mFeed = (Api2Feedback)LoveApplication.current().pullDictionary("feed");
		if (mFeed == null) 
			finish();
		else {
			setContentView(R.layout.activity_feedchat);
			setTitle(R.string.feedback_history);
			
			// 输入框
			etContent = (EditText)findViewById(R.id.etContent);
			// The IME send action submits the same way as the send button; onClick ignores its
			// view argument, so null is passed. Returning false leaves the editor's default
			// handling in place.
			etContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_SEND)
						onClick(null);
					
					return false;
				}
			});
			
			// 如果已经关闭
			if (mFeed.status == STATUS_CLOSE || mFeed.status == 7) {
				// 隐藏输入框
				findViewById(R.id.linear1).setVisibility(View.GONE);
			}
			
			// 发送按钮点击
			findViewById(R.id.btCreate).setOnClickListener(this);
				
			// data is shared with the adapter, so every change to it is followed by
			// notifyDataSetChanged.
			data = new ArrayList<Api2Feedback>();
			adapter = new ChatAdapter(this, data);
			
			ListView list = (ListView)findViewById(R.id.listView1);
			list.setAdapter(adapter);
			list.setOnItemClickListener(this);
			
			setBusy(true);
			JsonEx.parseUrlAsync(mFeed.posts, Api2FeedChat.class, this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int text = R.string.feedback_complete;
		int id = 8193;
		
		// 已经关闭
		if (mFeed.status == STATUS_CLOSE || mFeed.status == 7) {
			// A closed entry offers delete (8194) instead of resolve (8193); only one of the two
			// is ever added.
			text = R.string.feedback_delete;
			// 删除按钮
			id = 8194;
		}		
		MenuItemCompat.setShowAsAction(menu.add(0, id, 0, text), MenuItem.SHOW_AS_ACTION_NEVER);
		
		MenuItemCompat.setShowAsAction(menu.add(0, 8195, 0, R.string.refresh), MenuItem.SHOW_AS_ACTION_NEVER);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case 8193:
			// 问题解决了
			closeChat(mFeed.status == STATUS_CLOSE || mFeed.status == 7);
			break;
		case 8194:
			// 删除
			closeChat(mFeed.status == STATUS_CLOSE || mFeed.status == 7);
			break;
		case 8195:
			// Refresh empties the list and reloads the whole thread through OnJsonParsed.
			data.clear();
			adapter.notifyDataSetChanged();
			setBusy(true);
			JsonEx.parseUrlAsync(mFeed.posts, Api2FeedChat.class, this);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	// 结束聊天
	private void closeChat(boolean delete) {
		ContentDialog dialog = new ContentDialog(this);
		dialog.setTitle(delete ? "删除此反馈" : "问题解决了?");
		
		// 选项
		final CheckBox checkbox = new CheckBox(this);
		checkbox.setButtonDrawable(R.drawable.checkofauto);
		checkbox.setText("删除此反馈");
		// For delete the box is forced checked and hidden, so the submitted status is always 8.
		if (delete) {
			checkbox.setChecked(true);
			checkbox.setVisibility(View.GONE);
		}
		dialog.addView(checkbox, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// 底部
		dialog.addButton(R.string.cancel, false, null);
		dialog.addButton(R.string.sure, true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 要提交的URL		
				String url = Api2More.current().feedback_close;
				// 提交的参数
				TreeMap<String, String> map = new TreeMap<String, String>();
				// 状态
				final int status = (checkbox.isChecked()) ? STATUS_REMOVE : STATUS_CLOSE;
				map.put("status", String.valueOf(status));
				// ID
				map.put("feedback", String.valueOf(mId));
				// 开始提交
				setBusy(true);
				// status goes after the listener as extra data, and closeComplete reads it back as
				// datas[0] to update mFeed.
				HttpEx.postAsync(url, map, closeComplete, status);
			}
		});
		dialog.show();	
	}
	
	@Override
	public void OnJsonParsed(String url, Api2FeedChat chat) {
		setBusy(false);
		
		if (chat != null) {
			if (chat.data != null) {
				// Messages are appended rather than replaced, which is why refresh clears data
				// first.
				data.addAll(Arrays.asList(chat.data));
				adapter.notifyDataSetChanged();
			}
			
			// mUrl and mId are overwritten only when a reply arrives; a null reply leaves them
			// unchanged.
			mUrl = chat.api;
			mId = chat.feedback;
		}	
	}
	
	@Override
	public void onClick(View v) {
		String word = etContent.getText().toString();
		// Blank input shows a notice and focuses the box instead of posting.
		if (Common.stringHasContent(word)) {
			setBusy(true);
			TreeMap<String, String> data = new TreeMap<String, String>();
			data.put("content", word); // 反馈内容
			// The word is passed as extra data, but onComplete builds the new entry from the box's
			// current trimmed text, not from datas.
			HttpEx.postAsync(mUrl, data, this, word);
		} else {
			Common.showMessage(this, R.string.feedback_wordempty);
			etContent.requestFocus();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping a message copies its text into the input box.
		final Api2Feedback feed = this.data.get(position);
		etContent.setText(feed.content);
	}
	
	@Override
	public void onComplete(String html, Object ...datas) {
		setBusy(false);
		
		// A null parse result skips all of this and only shows a failure notice.
		Api2Result result = JsonEx.parse(html, Api2Result.class);
		if (result != null) {
			// Only state 0 does three things. It appends a local entry dated now as "MM/dd HH:mm".
			// It gives that entry the signed-in user's id, so the adapter draws it as an own
			// message. It sets the result code.
			if (result.state == 0) {
				// 添加内容
				Api2Feedback feed = new Api2Feedback();
				feed.content = etContent.getText().toString().trim();
				SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault());
				feed.created = dateFormat.format(new Date());
				feed.user_id = OAuth.current().oAuth().user_id;
				// 添加到列表
				data.add(feed);
				// 刷新
				adapter.notifyDataSetChanged();
				// 通知列表刷新
				setResult(24577);
			}
			
			// When showEcho returns false, the message is chosen here: result.info if present,
			// otherwise a success or failure text by state.
			if (!Common.showEcho(this, result)) {
				if (Common.stringIsEmpty(result.info)) {
					if (result.state == 0)
						Common.showMessage(this, "成功");
					else
						Common.showMessage(this, "失败");
				} else
					Common.showMessage(this, result.info);
			}
		} else
			Common.showMessage(this, "失败");		
	}
	
	// 反馈完成
	private Http.OnPostComplete closeComplete = new Http.OnPostComplete() {
		@Override
		public void onComplete(String html, Object... datas) {
			setBusy(false);
			Api2Result result = JsonEx.parse(html, Api2Result.class);
			if (result != null) {
				if (!Common.showEcho(FeedChatActivity.this, result)) {
					if (Common.stringIsEmpty(result.info)) {
						if (result.state == 0)
							Common.showMessage(FeedChatActivity.this, "成功");
						else
							Common.showMessage(FeedChatActivity.this, "失败");
					} else
						Common.showMessage(FeedChatActivity.this, result.info);
				}
				
				// 变更状态
				if (result.state == 0)
					mFeed.status = (Integer)datas[0];
				
				// The result code is set and the screen finishes whatever the state; mFeed.status
				// changes only on state 0.
				setResult(24577);
				finish();
			} else
				Common.showMessage(FeedChatActivity.this, "失败");
		}
	};
	
	private class ChatAdapter extends BaseAdapter<Api2Feedback> {
		
		public ChatAdapter(Activity context, List<Api2Feedback> data) {
			super(context, data, 0);
		}
		
		@Override
		public int getItemViewType(int position) {		
			// Type 0 is the signed-in user's own message and type 1 anything else. Since
			// getViewTypeCount returns 2, recycled views are reused only for rows of the same
			// type, so the tag's Controls always match the layout.
			if (OAuth.current().oAuth().user_id == ((Api2Feedback) getItem(position)).user_id)
				return 0;
			else
				return 1;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Controls ctrl;
			final int model = position;
			if (convertView == null) {
				ctrl = new Controls();
				// Type 1 rows use the feedback_chat_item_re layout, and own rows use
				// feedback_chat_item.
				if (getItemViewType(position) == 1)
					convertView = mInflater.inflate(R.layout.feedback_chat_item_re, parent, false);
				else
					convertView = mInflater.inflate(R.layout.feedback_chat_item, parent, false);
				
				// 储存控件访问对象
				convertView.setTag(ctrl);
				// Looked up once per inflated view and kept in the tag, so recycled rows skip
				// findViewById.
				ctrl.tvContent = (TextView)convertView.findViewById(R.id.tvContent);
				ctrl.tvTime = (TextView)convertView.findViewById(R.id.tvTime);
				ctrl.image1 = (ImageView)convertView.findViewById(R.id.image1);
			} else {
				// 直接读取控件对象
				ctrl = (Controls)convertView.getTag();
			}
			
			Api2Feedback feed = listData.get(model);
			
			ctrl.tvContent.setText(feed.content);
			ctrl.tvTime.setText(feed.created);
			
			// 是否是自己的
			if (feed.user_id == OAuth.current().oAuth().user_id) {
				// 用户头像
				BitmapTask.loadBitmap(OAuth.current().oAuth().face, ctrl.image1, 120);
			} else
				// 官方回复
				ctrl.image1.setImageResource(R.drawable.logo);
			
			return convertView;
		}

		// 控件
		private class Controls {
			public TextView tvContent;			
			public TextView tvTime;			
			public ImageView image1;
		}
	}
}
