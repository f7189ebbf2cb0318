/*
 * Lazily created singleton that owns one instance of each ad format and forwards lifecycle calls
 * to all of them. bindActivity must run first, because the lifecycle methods and the load methods
 * use adConfig and the ad objects without checking for null. Each load method checks
 * GroAdConfig.checkHasAd with the format's code (1 native, 2 banner, 3 reward, 4 interstitial) and
 * returns quietly when that format is off.
 */
package com.ixdetro.picasso.gro;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.ixdetro.picasso.ad.AdPlayListener;
import com.ixdetro.picasso.gro.config.GroAdConfig;

public class GroManager {
    private static GroManager groManager;
    private GroInterstitialAd groInterstitialAd;
    private GroNativeAd groNativeAd;
    private GroBannerAd groBannerAd;
    private GroRewardAd groRewardAd;
    public  static final String mSplashId = "102070469";

    /**
     * Not synchronized; concurrent first calls could create two managers.
     */
    public static GroManager getInstance() {
        if (groManager == null) {
            groManager = new GroManager();
        }
        return groManager;
    }

    private GroAdConfig adConfig;

    /**
     * Replaces every ad object without destroying the earlier ones; the new interstitial starts
     * loading at once in its constructor.
     */
    public  synchronized  void bindActivity(Activity activity) {
        adConfig = new GroAdConfig();
        groInterstitialAd = new GroInterstitialAd(activity);
        groNativeAd = new GroNativeAd(activity);
        groBannerAd = new GroBannerAd(activity);
        groRewardAd = new GroRewardAd(activity);
    }

    /**
     * Throws NullPointerException if called before bindActivity.
     */
    public  synchronized void onResume() {
        groInterstitialAd.onResume();
        groNativeAd.onResume();
        groBannerAd.onResume();
        groRewardAd.onResume();
    }

    public synchronized void onDestroy() {
        groInterstitialAd.onDestroy();
        groNativeAd.onDestroy();
        groBannerAd.onDestroy();
        groRewardAd.onDestroy();
    }

    public synchronized void onPause() {
        groInterstitialAd.onPause();
        groNativeAd.onPause();
        groBannerAd.onPause();
        groRewardAd.onPause();
    }

    /**
     * 预加载广告
     */
    public void preLoadAds() {
        // Null checks make this a no-op before bindActivity; the interstitial is rebuilt rather
        // than only reloaded.
        if (groInterstitialAd != null) {
            groInterstitialAd.initInterstitialAd();
        }
        if (groBannerAd != null) {
            groBannerAd.loadListAdWithCallback();
        }
        if (groNativeAd != null) {
            groNativeAd.loadListAdWithCallback();
        }
        if (groRewardAd != null) {
            groRewardAd.initRewardVideo();
        }
    }

    /**
     * 插页广告
     *
     * @param activity 展示广告的activity
     */
    public void loadInterstitialAd(Activity activity) {
        // Also throws if adConfig is still null because bindActivity has not run.
        if(!adConfig.checkHasAd(4)){
            return;
        }
        if (groInterstitialAd != null) {
            groInterstitialAd.loadInterstitialAd(activity);
        }

    }


    /**
     * 横幅
     *
     * @param adContainerLl 广告容器
     */
    public void loadBannerView(Context context, ViewGroup adContainerLl) {
        if(!adConfig.checkHasAd(2)){
            return;
        }
        if (groBannerAd != null ) {
            // The cast requires the context to be an Activity; any other Context throws
            // ClassCastException.
            groBannerAd.showBannerAd((Activity) context, adContainerLl);
        }

    }

    /**
     * 激励
     * @param activity 展示广告的activity
     */
    public void loadRewardAd(Activity activity,AdPlayListener callback) {
        if(!adConfig.checkHasAd(3)){
            return;
        }
        if (groRewardAd != null) {
            groRewardAd.showRewardAd(activity,callback);
        }
    }

    /**
     * 原生广告
     * @param context 上下文
     * @param frameLayout Native广告容器
     */
    public void loadNativeView(Context context, ViewGroup frameLayout) {
        if(!adConfig.checkHasAd(1)){
            return;
        }
        if (context != null && frameLayout != null) {
            // Unlike the other formats, groNativeAd itself is not null-checked here.
            groNativeAd.showNativeAd((Activity) context, frameLayout);
        }

    }

    public boolean hasNativeAd() {
        // Reads GroNativeAd's queue field directly; true means at least one preloaded native ad is
        // waiting.
        return groNativeAd.mAds.size() > 0;
    }
}
