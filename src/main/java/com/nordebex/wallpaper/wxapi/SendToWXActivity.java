/*
 * Passes the share arguments as intent extras to a short-lived activity. That activity builds a
 * WeChat message, sends it through the SDK and finishes at once. onCreate first registers with
 * WeChat and stops with a message if registering fails. It then picks a webpage or an image
 * payload, adds a thumbnail from the file when it can, and sends the message to the timeline or to
 * a chat.
 */
package com.nordebex.wallpaper.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.nordebex.wallpaper.library.Common;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

/**
 * 分享到微信: 有链接时分享网页, 否则分享图片文件。timeline 为 true 时发到朋友圈, 否则发给好友。
 */
public class SendToWXActivity extends Activity {

	public static void share(Context context, String url, String file, String title, String summary, boolean timeline) {
		Intent intent = new Intent(context, SendToWXActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("file", file);
		intent.putExtra("title", title);
		intent.putExtra("summary", summary);
		intent.putExtra("timeline", timeline);
		// Starting an activity from a context that is not an activity needs
		// FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		String file = intent.getStringExtra("file");

		IWXAPI api = Common.getWeixin(this);
		if (!Common.registerWeixin(this)) {
			Common.showMessage(this, "未安装微信");
			finish();
			return;
		}

		WXMediaMessage msg;
		if (Common.stringHasContent(url)) {
			msg = new WXMediaMessage(new WXWebpageObject(url));
		} else {
			WXImageObject image = new WXImageObject();
			image.imagePath = file;
			msg = new WXMediaMessage(image);
		}
		msg.title = intent.getStringExtra("title");
		msg.description = intent.getStringExtra("summary");
		// A failed thumbnail read is only logged, so the message still goes out without thumbData.
		try {
			// 缩略图宽 150
			Bitmap bmp = file != null ? Common.readFile(file, 150) : null;
			if (bmp != null) msg.thumbData = Common.bmpToByteArray(bmp, 150, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds gives each request its own transaction id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = intent.getBooleanExtra("timeline", false) ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		if (!api.sendReq(req)) {
			Common.showMessage(this, "分享到微信失败");
		}
		finish();
	}
}
