// Stand-in for the ad SDK's splash listener.
package com.qq.e.ads.splash;

public interface SplashADListener {
	void onADDismissed();

	void onNoAD(int errorCode);

	void onADPresent();

	void onADClicked();
}
