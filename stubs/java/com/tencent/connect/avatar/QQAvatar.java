// Stand-in for the QQ SDK's QQAvatar: has no link to QQ, so setting the avatar reports an error to the listener.
package com.tencent.connect.avatar;

import android.app.Activity;
import android.net.Uri;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class QQAvatar {
	public QQAvatar(QQToken token) {
	}

	public void setAvatar(Activity activity, Uri uri, IUiListener listener, int exitAnim) {
		listener.onError(new UiError());
	}
}
