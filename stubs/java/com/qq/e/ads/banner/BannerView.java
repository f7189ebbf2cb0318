// Stand-in for the ad SDK's BannerView: an empty view that loads no ad and reports "no ad" to the listener.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
	public static final int NO_AD = 0;

	private AbstractBannerADListener mListener;

	public BannerView(Activity activity, ADSize size, String appId, String posId) {
		super(activity);
	}

	public void setRefresh(int seconds) {
		// no ad is shown, so there is nothing to refresh
	}

	public void setADListener(AbstractBannerADListener listener) {
		mListener = listener;
	}

	public void loadAD() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (mListener != null) mListener.onNoAD(NO_AD);
			}
		});
	}
}
