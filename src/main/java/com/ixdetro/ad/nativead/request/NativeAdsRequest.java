/*
 * Builds a Volley GET request for a batch of native ads and sends its outcome to an
 * OnHttpResponseListener. The query string comes from the shared default parameters plus the
 * position id and ad count. The response body is parsed into IxdetroNativeAd items. The request is
 * only built and returned here, so the caller must add it to a queue.
 */
package com.ixdetro.ad.nativead.request;

import android.content.Context;
import android.text.TextUtils;

import com.ixdetro.ad.JSONParseManager;
import com.ixdetro.ad.http.OnHttpResponseListener;
import com.ixdetro.ad.nativead.model.IxdetroNativeAd;
import com.ixdetro.ad.util.LogUtil;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.List;

public class NativeAdsRequest {

	private static final String tag = "NativeAdsRequest";

	public static Request requestAds(Context context, String url, String posId, int adCount, final OnHttpResponseListener<IxdetroNativeAd> listener) {

		HashMap<String, String> map = UrlParseUtil.createDefaultParams(context);
		if (map != null) {
			// These puts go into the map that UrlParseUtil caches. The posid and limit from the
			// last call therefore stay in it for later callers.
			map.put("posid", posId);
			map.put("limit", "" + adCount);
		}

		String realUrl = UrlParseUtil.parseURL(url, map);
		
		LogUtil.i(tag, "request url = " + realUrl);

		// parseURL returns null only for an empty base URL. In that case the failure is reported
		// at once and null is returned instead of a request.
		if (TextUtils.isEmpty(realUrl)) {
			if (listener != null) {
				listener.onFailed();
			}
			return null;
		}

		StringRequest req = new StringRequest(realUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				LogUtil.i(tag, "response = " + response);
				if (listener == null)
					return;

				// An empty body counts as a failure. Any other body goes to JSONParseManager, and
				// its list is passed on unchanged.
				if (TextUtils.isEmpty(response)) {
					listener.onFailed();
				} else {
					List result = JSONParseManager.getAdsItems(IxdetroNativeAd.class, response);

					listener.onSuccessed(result);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error != null)
					error.printStackTrace();

				if (listener != null)
					listener.onFailed();
			}
		}) {
		};

		return req;
	}

	private NativeAdsRequest() {

	}
}
