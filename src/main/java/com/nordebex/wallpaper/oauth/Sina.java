/*
 * Posts a text status to the share endpoint with the bound access token and maps the reply into
 * QQ.Result. An error_code of 0 means success. A reply that cannot be read gives a failed,
 * non-expired result.
 */
package com.nordebex.wallpaper.oauth;

import com.alibaba.fastjson.JSONObject;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.library.HttpEx;
import com.nordebex.wallpaper.library.JsonEx;

import java.util.TreeMap;

/**
 * 新浪微博分享来源(key: weibo)。
 */
public class Sina extends ISend {
	private static final String API_SHARE = "https://api.weibo.com/2/statuses/share.json";

	public Sina() {
		mIcon = R.drawable.share_sina;
	}

	@Override
	public int sumMaxWordWithUrl(String url) {
		// 链接会被转为短链接, 约占 11 字
		return 140 - (url != null ? 11 : 0);
	}

	@Override
	public int getIcon() {
		return mIcon;
	}

	@Override
	public String getKey() {
		return "weibo";
	}

	// 发一条微博(正文需带链接); 服务器的 share.call 指向此方法
	public IResult send(String content, String pic, String url) {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("access_token", mAuth.access_token);
		params.put("status", url != null ? content + " " + url : content);
		JSONObject json = JsonEx.parse(HttpEx.post(API_SHARE, params), JSONObject.class);
		if (json == null) return new QQ.Result(false, false, null);
		// getIntValue gives 0 when error_code is absent, so a reply without that field counts as a
		// success.
		int code = json.getIntValue("error_code");
		// 21314~21332 为 token 相关错误
		return new QQ.Result(code == 0, code >= 21314 && code <= 21332, json.getString("error"));
	}
}
