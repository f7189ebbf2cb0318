// Stand-in for the native-ad SDK's load listener.
package com.cmcm.baseapi.ads;

public interface INativeAdLoaderListener {
	void adLoaded();

	void adFailedToLoad(int errorCode);

	void adClicked(INativeAd ad);
}
