/*
 * Hosts a HelpFragment in frame1, passing the intent extras as its arguments, and shows the icon
 * given by the "icon" extra or hides it. The home button and the back key follow one rule: if the
 * web view can go back, it navigates back. Otherwise, when launched with "main" set to true, it
 * brings MainActivity forward, forwarding any "json" extra, and finishes. In any other case it
 * falls back to the base behaviour.
 */
package com.nordebex.wallpaper.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.webkit.WebView;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.fragment.HelpFragment;

@TargetApi(Build.VERSION_CODES.FROYO)
@SuppressLint("SetJavaScriptEnabled")
public class HelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment);
		// Only on first creation; after recreation the fragment manager restores the fragment, so
		// adding it again would duplicate it.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			HelpFragment newFragment = new HelpFragment();
			newFragment.setArguments(getIntent().getExtras());
			ft.replace(R.id.frame1, newFragment);
			ft.commit();
            // Runs the committed transaction immediately instead of leaving it queued on the main
            // thread.
            getSupportFragmentManager().executePendingTransactions();
		}
		int icon = getIntent().getIntExtra("icon", 0);
		// A missing extra gives the default 0, which hides the icon, as does any negative value.
		if(icon > 0) {
			setIconVisibility(View.VISIBLE);
			setIcon(icon);
		} else {
			setIconVisibility(View.GONE);
		}
	}

	@Override
	protected void onHomeClick() {
		// findViewById returns null when no view with this id exists, and that case falls back to
		// the base behaviour.
		PullToRefreshWebView prw = (PullToRefreshWebView) findViewById(R.id.webView);
		if(prw != null) {
			WebView webView = prw.getRefreshableView();
			if (webView != null && webView.canGoBack()) {
	            webView.goBack();
			} else if(getIntent().getBooleanExtra("main", false)) {
				final Intent intent = new Intent(this, MainActivity.class);
				// CLEAR_TOP with SINGLE_TOP finishes the activities above an existing MainActivity
				// and delivers the intent to that instance instead of creating a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				String json = getIntent().getStringExtra("json");
				if(json != null) {
					intent.putExtra("json", json);
				}
				startActivity(intent);
				finish();
			} else {
				super.onHomeClick();
			}
		} else {
			super.onHomeClick();
		}
	}
	
	
	@Override
	public void onBackPressed() {
		PullToRefreshWebView prw = (PullToRefreshWebView) findViewById(R.id.webView);
		if(prw != null) {
			WebView webView = prw.getRefreshableView();
			if (webView != null && webView.canGoBack()) {
	            webView.goBack();
			} else if(getIntent().getBooleanExtra("main", false)) {
				final Intent intent = new Intent(this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				String json = getIntent().getStringExtra("json");
				if(json != null) {
					intent.putExtra("json", json);
				}
				startActivity(intent);
				finish();
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

}
