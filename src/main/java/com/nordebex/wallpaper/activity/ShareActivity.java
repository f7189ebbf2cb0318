package com.nordebex.wallpaper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.bitmap.BitmapTask;
import com.nordebex.wallpaper.library.AsyncTaskForBackground;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.HttpEx;
import com.nordebex.wallpaper.oauth.IResult;
import com.nordebex.wallpaper.oauth.OAuth;
import com.nordebex.wallpaper.oauth.SendMethod;

import java.util.TreeMap;

/**
 * 通过已绑定的来源(腾讯微博/新浪微博)分享: 编辑内容后调用服务器指定的分享方法,
 * 未授权或授权过期时先打开该来源的授权页。
 */
public class ShareActivity extends BaseActivity implements View.OnClickListener {
	private static final int REQUEST_OAUTH = 0x6001;

	private SendMethod mMethod;
	private EditText txContent;
	private TextView txCount;
	private int mMax;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMethod = OAuth.current().getMethod(getIntent().getStringExtra("method.key"), getIntent().getIntExtra("method.id", 0));
		if (mMethod == null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_share);
		setTitle(mMethod.name);
		mMax = mMethod.source.sumMaxWordWithUrl(getIntent().getStringExtra("share.url"));
		txContent = (EditText) findViewById(R.id.text1);
		txCount = (TextView) findViewById(R.id.text2);
		txContent.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				txCount.setText(String.valueOf(mMax - s.length()));
			}
		});
		txContent.setText(getIntent().getStringExtra("share.summary"));
		((ImageView) findViewById(R.id.image1)).setImageResource(mMethod.source.getIcon());
		BitmapTask.loadBitmap(getIntent().getStringExtra("share.thumb"), (ImageView) findViewById(R.id.image2), 240, false);
		findViewById(R.id.button1).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		final String content = txContent.getText().toString().trim();
		if (content.length() > mMax) {
			Common.showMessage(this, getString(R.string.share_too_long, mMax));
		} else if (!mMethod.source.available()) {
			OAuth.current().login(this, REQUEST_OAUTH, mMethod.token);
		} else {
			send(content);
		}
	}

	private void send(final String content) {
		final Intent intent = getIntent();
		setBusy(true);
		new AsyncTaskForBackground<Void, Void, IResult>() {
			@Override
			protected IResult doInBackground(Void... params) {
				try {
					IResult result = (IResult) mMethod.method.invoke(mMethod.source, content, intent.getStringExtra("share.pic"), intent.getStringExtra("share.url"));
					String api = intent.getStringExtra("share.api");
					if (result.isSucceeded() && Common.stringHasContent(api)) {
						// 告诉服务器已分享(计数)
						TreeMap<String, String> post = new TreeMap<String, String>();
						post.put("source", mMethod.key);
						post.put("id", String.valueOf(mMethod.id));
						HttpEx.post(api, post);
					}
					return result;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(IResult result) {
				setBusy(false);
				if (result != null && result.isSucceeded()) {
					Common.showMessage(ShareActivity.this, R.string.share_succeeded);
					finish();
				} else if (result != null && result.isTokenExpire()) {
					OAuth.current().login(ShareActivity.this, REQUEST_OAUTH, mMethod.token);
				} else {
					Common.showMessage(ShareActivity.this, result != null && Common.stringHasContent(result.message()) ? result.message() : getString(R.string.share_failed));
				}
			}
		}.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_OAUTH) {
			// 授权后分享方式重建, 取回新的
			SendMethod method = OAuth.current().getMethod(mMethod.key, mMethod.id);
			if (method != null) mMethod = method;
		}
	}
}
