/*
 * Keeps one full-screen interstitial ad loaded through AdInterstitialFullManager and tracks its
 * readiness in mLoadSuccess. The constructor starts the first load. A show request displays the ad
 * only when the flag is set and the SDK reports the ad ready; when the flag is not set, it starts
 * a new load. Once an ad is shown, the show listener starts loading the next one, so one ad is
 * usually waiting.
 */
package com.ixdetro.picasso.gro;

import android.app.Activity;

import com.ixdetro.picasso.gro.manager.AdInterstitialFullManager;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.reward.RewardItem;
import com.bytedance.msdk.api.v2.ad.interstitialFull.GMInterstitialFullAdListener;
import com.bytedance.msdk.api.v2.ad.interstitialFull.GMInterstitialFullAdLoadCallback;

public class GroInterstitialAd implements GroAdLifeCycle {

    private final Activity mActivity;
    private GMInterstitialFullAdListener mGMInterstitialFullAdListener;
    private AdInterstitialFullManager mAdInterstitialFullManager;
    /**
     * Set by the loaded and cached callbacks; cleared by load failure, by a show, and by show
     * failure.
     */
    private boolean mLoadSuccess;
    private static final String mAdUnitId= "102075959";

    public GroInterstitialAd(Activity activity) {
        this.mActivity = activity;
        initInterstitialAd();
    }

    public void initInterstitialAd() {
        // Calling this again, as preLoadAds does, builds a new listener and manager and starts
        // another load.
        mGMInterstitialFullAdListener = new GMInterstitialFullAdListener() {

            @Override
            public void onInterstitialFullShow() {
                mLoadSuccess = false;
                // Loads the next ad as soon as this one is on screen, so a later call has one
                // ready.
                mAdInterstitialFullManager.loadAdWithCallback(mAdUnitId);
            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onInterstitialFullClick() {

            }

            @Override
            public void onInterstitialFullShowFail(AdError adError) {
                mLoadSuccess = false;
            }

            @Override
            public void onInterstitialFullClosed() {
            }

            @Override
            public void onVideoError() {

            }

            @Override
            public void onVideoComplete() {

            }

            @Override
            public void onRewardVerify(RewardItem rewardItem) {

            }

            @Override
            public void onSkippedVideo() {

            }
        };
        // Load results only update the flag; nothing is shown from these callbacks.
        mAdInterstitialFullManager = new AdInterstitialFullManager(mActivity, new GMInterstitialFullAdLoadCallback() {
            @Override
            public void onInterstitialFullLoadFail(AdError adError) {
                mLoadSuccess = false;
                mAdInterstitialFullManager.printLoadFailAdnInfo();
            }

            @Override
            public void onInterstitialFullAdLoad() {
                mLoadSuccess = true;
                mAdInterstitialFullManager.printLoadAdInfo();
                mAdInterstitialFullManager.printLoadFailAdnInfo();
            }

            @Override
            public void onInterstitialFullCached() {
                mLoadSuccess = true;
            }
        });
        mAdInterstitialFullManager.loadAdWithCallback(mAdUnitId);
    }

    /**
     * The activity argument is not used; the ad is shown in the activity passed to the
     * constructor.
     */
    public void loadInterstitialAd(Activity activity) {
        showInterFullAd();
    }

    private void showInterFullAd() {
        // If the flag is set but the ad is not ready, nothing is shown and no new load is started.
        if (mLoadSuccess && mAdInterstitialFullManager != null) {
            if (mAdInterstitialFullManager.getGMInterstitialFullAd() != null) {
                    //判断广告是否ready
                    if (mAdInterstitialFullManager.getGMInterstitialFullAd().isReady()) {
                        // The listener is attached just before each show because the manager's ad
                        // object changes with each load.
                        mAdInterstitialFullManager.getGMInterstitialFullAd().setAdInterstitialFullListener(mGMInterstitialFullAdListener);
                        mAdInterstitialFullManager.getGMInterstitialFullAd().showAd(mActivity);
                        // Cleared at once so that a second call before the show callback does not
                        // show the same ad again.
                        mLoadSuccess = false;
                    }
            }
        } else {
            if (mAdInterstitialFullManager != null) {
                // Taken whenever the flag is false, so repeated calls while a load is running each
                // start another load.
                mAdInterstitialFullManager.loadAdWithCallback(mAdUnitId);
            }

        }
    }


    @Override
    public void onDestroy() {
        if (mAdInterstitialFullManager != null) {
            mAdInterstitialFullManager.destroy();
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

}
