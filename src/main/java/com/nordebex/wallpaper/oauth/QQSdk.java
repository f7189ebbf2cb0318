/*
 * Shares to the QQ app by handing a plain-text ACTION_SEND intent to its package, and sets a QQ
 * avatar through the Tencent SDK. The item overload prefers the item's share picture, link and
 * text and falls back to its small image. supportQQSdk lets callers check that the app is
 * installed before they offer these actions.
 */
package com.nordebex.wallpaper.oauth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.model.Api2Item;
import com.tencent.connect.avatar.QQAvatar;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/**
 * 通过手机 QQ 分享, 以及设置 QQ 头像。
 */
public class QQSdk {
	private static final String QQ_PACKAGE = "com.tencent.mobileqq";

	public static boolean supportQQSdk() {
		return Common.isInstalledPackage(LoveApplication.current(), QQ_PACKAGE);
	}

	public void shareToQQ(Activity act, String title, String pic, String url, String summary) {
		StringBuilder text = new StringBuilder();
		// Joins title, summary and the URL with newlines, or the picture address when there is no
		// URL, and skips empty parts. For example, a null summary gives "title\nurl".
		for (String s : new String[]{title, summary, url != null ? url : pic}) {
			if (Common.stringHasContent(s)) text.append(text.length() > 0 ? "\n" : "").append(s);
		}
		Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(QQ_PACKAGE)
				.putExtra(Intent.EXTRA_TEXT, text.toString());
		// startActivity throws when nothing in the QQ package handles the intent, for example when
		// QQ is not installed, so a message is shown instead.
		try {
			act.startActivity(intent);
		} catch (Exception e) {
			Common.showMessage(act, "未能打开QQ");
		}
	}

	public void shareToQQ(Activity act, Api2Item item) {
		if (item.share != null) {
			shareToQQ(act, item.name, item.share.pic, item.share.url, item.share.content);
		} else {
			shareToQQ(act, item.name, item.image.small, null, null);
		}
	}

	// 需要已绑定的腾讯授权(access_token、openid)
	public void setAvatar(final Activity act, Uri uri) {
		Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", act, "com.nordebex.wallpaper.fileprovider");
		ISend qq = OAuth.current().get("tencent");
		// Without an available tencent binding, no token or openid is set before the avatar call.
		if (qq != null && qq.available()) {
			tencent.setAccessToken(qq.mAuth.access_token, "0");
			tencent.setOpenId(qq.mAuth.openid);
		}
		new QQAvatar(tencent.getQQToken()).setAvatar(act, uri, new IUiListener() {
			@Override
			public void onComplete(Object o) {
				Common.showMessage(act, "QQ头像设置成功");
			}

			@Override
			public void onError(UiError uiError) {
				Common.showMessage(act, "QQ头像设置失败");
			}

			@Override
			public void onCancel() {
			}
		}, 0);
	}
}
