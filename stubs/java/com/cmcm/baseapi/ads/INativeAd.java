// Stand-in for the native-ad SDK's ad interface.
package com.cmcm.baseapi.ads;

import android.view.View;

public interface INativeAd {
	String getAdIconUrl();

	String getAdCoverImageUrl();

	String getAdTitle();

	String getAdSocialContext();

	String getAdBody();

	String getAdCallToAction();

	void registerViewForInteraction(View view);

	void unregisterView();
}
