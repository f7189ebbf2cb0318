/*
 * The activity finishes before setting any layout if neither the navigate extra nor the index
 * login address exists. A busy indicator shows while each page loads, and Back steps through the
 * WebView history before it leaves the screen. After OAuth takes the page's JSON, the result is
 * RESULT_OK only when OAuth reports itself available.
 */
package com.nordebex.wallpaper.oauth;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.activity.BaseActivity;

/**
 * 登录页(也用于注册、绑定分享来源和购买): 打开 navigate 或 user.login 网页,
 * 网页通过 LoveWallpaper.login(json) 交回服务器的用户 JSON, 交给 OAuth.update 后返回。
 */
public class OAuthActivity extends BaseActivity {
	private WebView mWeb;

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("navigate");
		// The index may not be loaded yet, so the fallback is tried only when api2Index exists.
		if (url == null && LoveApplication.current().api2Index != null) {
			url = LoveApplication.current().api2Index.user.login;
		}
		if (url == null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_oauth);
		setTitle(R.string.menu_str_login);
		mWeb = (WebView) findViewById(R.id.webView1);
		mWeb.getSettings().setJavaScriptEnabled(true);
		mWeb.addJavascriptInterface(this, "LoveWallpaper");
		mWeb.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				setBusy(true);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				setBusy(false);
			}
		});
		mWeb.loadUrl(url);
	}

	// 网页登录(或购买)完成后调用, json 为用户数据
	@JavascriptInterface
	public void login(final String json) {
		// JavaScript interface calls arrive on a WebView background thread, so the update and
		// finish are posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				OAuth.current().update(json, true);
				setResult(OAuth.current().available() ? RESULT_OK : RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// mWeb stays null when onCreate returned without a URL.
		if (mWeb != null && mWeb.canGoBack()) {
			mWeb.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
