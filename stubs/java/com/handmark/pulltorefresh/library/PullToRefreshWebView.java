// Stand-in for the pull-to-refresh library's PullToRefreshWebView (plus the app's destory()): a WebView under the pull header; pulling reloads the page.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class PullToRefreshWebView extends PullToRefreshBase<WebView> {

	private static final OnRefreshListener<WebView> RELOAD = new OnRefreshListener<WebView>() {
		public void onRefresh(PullToRefreshBase<WebView> refreshView) {
			refreshView.getRefreshableView().reload();
		}
	};

	/** Ends the pull refresh once the page has loaded. */
	public static class PullToRefreshWebChromeClient extends WebChromeClient {
		private final PullToRefreshWebView mView;

		public PullToRefreshWebChromeClient(PullToRefreshWebView view) {
			mView = view;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress == 100) mView.onRefreshComplete();
		}
	}

	public PullToRefreshWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnRefreshListener(RELOAD);
	}

	@Override
	protected WebView createRefreshableView(Context context) {
		return new WebView(context);
	}

	/** Stops loading and drops the refresh listener when the page goes away. */
	public void destory() {
		getRefreshableView().stopLoading();
		setOnRefreshListener(null);
	}
}
