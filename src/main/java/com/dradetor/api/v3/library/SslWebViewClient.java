/*
 * Handles WebView certificate errors with a dialog that shows the error text. Every button cancels
 * the load. On API 14 and higher, a third button also opens the failing URL outside the WebView
 * through an app chooser.
 */
package com.dradetor.api.v3.library;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SslWebViewClient extends WebViewClient {

	/**
	 * Final so subclasses keep this prompt. Each button settles the handler with exactly one
	 * cancel call; a page whose certificate fails is never loaded.
	 */
	@Override
	public final void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
		// Because the dialog cannot be cancelled, the user must press a button, so the back key
		// never leaves the handler unsettled.
		AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext())
			.setCancelable(false)
			.setTitle("SSL证书错误");
		// The message is set only when error is non-null and the device runs API 8 or newer;
		// otherwise the dialog shows only its title.
		if (error != null && Build.VERSION.SDK_INT >= 8) {
			builder.setMessage(error.toString());
		}
		builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handler.cancel();
			}
		});
		// This button also calls cancel, exactly like the negative one, so no choice lets the page
		// load.
		builder.setNeutralButton("仍然继续", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handler.cancel();
			}
		});
		if (Build.VERSION.SDK_INT >= 14) {
			builder.setPositiveButton("查看URL", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.cancel();
					if (error != null && Build.VERSION.SDK_INT >= 14) {
						// Opens error.getUrl() with ACTION_VIEW through a chooser.
						// FLAG_ACTIVITY_NEW_TASK lets startActivity work when the WebView's
						// context is not an Activity.
						Intent intent = new Intent(Intent.ACTION_VIEW)
							.setData(Uri.parse(error.getUrl()))
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						view.getContext().startActivity(Intent.createChooser(intent, "SSL"));
					}
				}
			});
		}
		builder.create().show();
	}
}
