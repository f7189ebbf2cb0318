// Stand-in for the native-ad SDK's NativeAdManagerMini: loads no ad, reports "failed to load" to the listener.
package com.cmcm.adsdk.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cmcm.baseapi.ads.INativeAd;
import com.cmcm.baseapi.ads.INativeAdLoaderListener;

public class NativeAdManagerMini {
	public static final int NO_AD = 0;

	private INativeAdLoaderListener mListener;

	public NativeAdManagerMini(Context context, String posId) {
	}

	public void setNativeAdListener(INativeAdLoaderListener listener) {
		mListener = listener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (mListener != null) mListener.adFailedToLoad(NO_AD);
			}
		});
	}

	/** No ad is ever loaded. */
	public INativeAd getAd() {
		return null;
	}
}
