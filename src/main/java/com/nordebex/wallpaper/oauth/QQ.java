/*
 * Posts a microblog with an image through the add_pic_url API, using the token and openid held in
 * mAuth. send posts a sorted parameter map and turns the JSON reply into a Result. A reply that
 * cannot be read gives a failed, non-expired Result with no message. Sina returns the same Result
 * type.
 */
package com.nordebex.wallpaper.oauth;

import com.alibaba.fastjson.JSONObject;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.library.HttpEx;
import com.nordebex.wallpaper.library.JsonEx;

import java.util.TreeMap;

/**
 * 腾讯微博分享来源(key: tencent)。
 */
public class QQ extends ISend {
	private static final String API_ADD_PIC_URL = "https://open.t.qq.com/api/t/add_pic_url";

	public QQ() {
		mIcon = R.drawable.preview_menu_qq;
	}

	@Override
	public int sumMaxWordWithUrl(String url) {
		// 链接占用的字数从 140 字中扣除
		return 140 - (url != null ? url.length() + 1 : 0);
	}

	@Override
	public int getIcon() {
		return mIcon;
	}

	@Override
	public String getKey() {
		return "tencent";
	}

	// 发一条带图片的微博; 服务器的 share.call 指向此方法
	public IResult send(String content, String pic, String url) {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("oauth_consumer_key", "YOUR_QQ_APP_ID");
		params.put("access_token", mAuth.access_token);
		params.put("openid", mAuth.openid);
		params.put("oauth_version", "2.a");
		params.put("format", "json");
		// The URL follows a space, which matches the count in sumMaxWordWithUrl.
		params.put("content", url != null ? content + " " + url : content);
		if (pic != null) params.put("pic_url", pic);
		JSONObject json = JsonEx.parse(HttpEx.post(API_ADD_PIC_URL, params), JSONObject.class);
		if (json == null) return new Result(false, false, null);
		// ret 0 成功, ret 3 为授权失效
		return new Result(json.getIntValue("ret") == 0, json.getIntValue("ret") == 3, json.getString("msg"));
	}

	/**
	 * Fixed outcome of one send: whether it succeeded, whether the token has expired, and the
	 * server message, which may be null.
	 */
	static class Result implements IResult {
		private final boolean succeeded;
		private final boolean expire;
		private final String message;

		Result(boolean succeeded, boolean expire, String message) {
			this.succeeded = succeeded;
			this.expire = expire;
			this.message = message;
		}

		public boolean isSucceeded() {
			return succeeded;
		}

		public boolean isTokenExpire() {
			return expire;
		}

		public String message() {
			return message;
		}
	}
}
