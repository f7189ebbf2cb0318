/*
 * Sends native ad requests through a shared Volley queue. requestNativeAds builds the request with
 * NativeAdsRequest for the configured native ad URL, and request attaches the retry policy and
 * queues it. When there is no request or no queue, request calls the listener's onFailed instead.
 */
package com.ixdetro.ad;

import android.content.Context;

import com.ixdetro.ad.http.HttpManager;
import com.ixdetro.ad.http.OnHttpResponseListener;
import com.ixdetro.ad.nativead.request.NativeAdsRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * 广告请求管理
 */
public class IxdetroAdRequest {


    public static final int DEFAULT_TIMEOUT_MS = 2500;
    public static final int DEFAULT_MAX_RETRIES = 3;
    public static final float DEFAULT_BACKOFF_MULT = 1f;

    private IxdetroAdRequest() {

    }


    /**
     * @param context
     * @param posid
     * @param num           广告个数
     * @param onHttpResponseListener
     */
    public static void requestNativeAds(Context context, String posid, int num,
                                        OnHttpResponseListener onHttpResponseListener) {
        request(context, NativeAdsRequest.requestAds
                (context, AdConfig.native_ad_url, posid, num, onHttpResponseListener),
                onHttpResponseListener);

    }


    private static void request(Context context, Request request,
                                OnHttpResponseListener onHttpResponseListener) {

        // Failures here are reported synchronously and only when a listener was given; otherwise
        // the call ends silently.
        if (request == null) {
            if (onHttpResponseListener != null) {
                onHttpResponseListener.onFailed();
            }
            return;
        }

        RequestQueue requestQueue = HttpManager.getRequestQueue(context);
        if (requestQueue == null) {
            if (onHttpResponseListener != null) {
                onHttpResponseListener.onFailed();
            }
            return;
        }

        // With Volley's DefaultRetryPolicy a multiplier of 1 doubles the timeout on each retry:
        // 2500, 5000, 10000, then 20000 ms over up to four attempts.
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES,
                DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

}
