/*
 * Preloads banner-style native express ads from the mediation SDK into a queue and renders one
 * into a caller's container on demand. If the SDK config is not loaded yet, loading waits on a
 * registered config callback. showBannerAd moves the first queued ad into mShownAds, wires its
 * dislike, render and video listeners, and calls render. The view is attached to the container
 * only in onRenderSuccess. onResume and onDestroy walk both lists, and onDestroy sets mAds to
 * null, so the instance must not be shown from afterwards.
 */
package com.ixdetro.picasso.gro;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixdetro.picasso.gro.util.UIUtils;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.v2.GMDislikeCallback;
import com.bytedance.msdk.api.v2.GMMediationAdSdk;
import com.bytedance.msdk.api.v2.GMSettingConfigCallback;
import com.bytedance.msdk.api.v2.ad.nativeAd.GMNativeAd;
import com.bytedance.msdk.api.v2.ad.nativeAd.GMNativeAdLoadCallback;
import com.bytedance.msdk.api.v2.ad.nativeAd.GMNativeExpressAdListener;
import com.bytedance.msdk.api.v2.ad.nativeAd.GMUnifiedNativeAd;
import com.bytedance.msdk.api.v2.ad.nativeAd.GMVideoListener;
import com.bytedance.msdk.api.v2.slot.GMAdOptionUtil;
import com.bytedance.msdk.api.v2.slot.GMAdSlotNative;
import com.bytedance.msdk.api.v2.slot.paltform.GMAdSlotGDTOption;

import java.util.ArrayList;
import java.util.List;

public class GroBannerAd implements GroAdLifeCycle {
    private static final String mAdUnitId = "102070471";
    /**
     * Loaded but not yet shown ads, consumed first in first out; null after onDestroy.
     */
    private List<GMNativeAd> mAds = new ArrayList<>();
    /**
     * Shown ads are kept only so that onResume and onDestroy can still reach them.
     */
    private final List<GMNativeAd> mShownAds = new ArrayList<>();
    private final Context mContext;
    /**
     * Registered only when a load happens before the config is ready; unregistered in onDestroy.
     */
    private GMSettingConfigCallback mSettingConfigCallback = new GMSettingConfigCallback() {

        @Override
        public void configLoad() {
            Log.e("Gro", "load ad " + "在config 回调中加载广告");
            // Each config callback starts a new request, which adds up to three more ads to the
            // queue.
            loadListAd();
        }
    };

    public GroBannerAd(Context context) {
        mContext = context;
    }

    public void loadListAdWithCallback() {
        if (GMMediationAdSdk.configLoadSuccess()) {
            Log.e("TTMediationSDK", "load ad " + "当前config配置存在，直接加载广告");
            loadListAd();
        } else {
            Log.e("TTMediationSDK", "load ad " + "当前config配置不存在，正在请求config配置....");
            //设置Config配置拉取监听，配置加载完成后再加载广告
            GMMediationAdSdk.registerConfigCallback(mSettingConfigCallback);
        }
    }

    /**
     * 请求广告
     */
    private void loadListAd() {

        //创建GMUnifiedNativeAd对象
        GMUnifiedNativeAd mNativeAd = new GMUnifiedNativeAd(mContext, mAdUnitId);


        //构造广告请求参数AdSlot
        FrameLayout.LayoutParams adContianerLayout = new FrameLayout.LayoutParams(
                UIUtils.dip2px(mContext.getApplicationContext(), 40),
               UIUtils.dip2px(mContext.getApplicationContext(), 13),
                Gravity.RIGHT | Gravity.TOP);
        // Places the platform logo in the top-right corner at 40 by 13 dp.
        GMAdSlotGDTOption.Builder gdtBuilder = GMAdOptionUtil.getGMAdSlotGDTOption();
        gdtBuilder.setNativeAdLogoParams(adContianerLayout);

        // Asks for up to three banner ads at full screen width in dp; the height of 0 is passed
        // through to the SDK as is.
        GMAdSlotNative adSlot = new GMAdSlotNative.Builder()
                .setGMAdSlotBaiduOption(GMAdOptionUtil.getGMAdSlotBaiduOption().build())
                .setGMAdSlotGDTOption(gdtBuilder.build())
                .setAdmobNativeAdOptions(GMAdOptionUtil.getAdmobNativeAdOptions())
                .setAdStyleType(1)//Banner广告规格
                .setImageAdSize((int) UIUtils.getScreenWidthDp(mContext.getApplicationContext()), 0) //图片尺寸信息，单位dp
                .setAdCount(3) //广告数量
                .build();

        mNativeAd.loadAd(adSlot, new GMNativeAdLoadCallback() {
            @Override
            public void onAdLoaded(List<GMNativeAd> ads) {
                // An empty result leaves the queue unchanged.
                if (ads.isEmpty()) {
                    Log.e("Gro", "on FeedAdLoaded: ad is null!");
                    return;
                }
                // Results that arrive after onDestroy find mAds null and are dropped.
                if (mAds != null) {
                    mAds.addAll(ads);
                }
            }

            // Failures are ignored; the next showBannerAd on an empty queue starts a new load.
            @Override
            public void onAdLoadedFail(AdError adError) {
            }
        });
    }


    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {
        // The shown ads are resumed only while mAds is non-null, so nothing is resumed after
        // onDestroy.
        if (mAds != null) {
            for (GMNativeAd ad : mAds) {
                ad.resume();
            }
            for (GMNativeAd ad : mShownAds) {
                ad.resume();
            }
        }
    }

    @Override
    public void onDestroy() {
        //解注册Config配置拉取监听
        GMMediationAdSdk.unregisterConfigCallback(mSettingConfigCallback);
        if (mAds != null) {
            for (GMNativeAd ad : mAds) {
                ad.destroy();
            }
        }
        for (GMNativeAd ad : mShownAds) {
            ad.destroy();
        }
        mShownAds.clear();
        // After this, calling showBannerAd throws NullPointerException at the size check.
        mAds = null;
    }


    /**
     * 渲染并且展示广告
     *
     * @param activity      广告所在的activity
     * @param adContianerLl container容器
     */
    public void showBannerAd(final Activity activity, ViewGroup adContianerLl) {
        // With an empty queue this starts a load and returns without showing anything; the caller
        // must call again once ads have arrived.
        if (mAds.size() <= 0) {
            loadListAdWithCallback();
            return;
        }
        // The ad leaves the queue before rendering, so an ad whose render fails is not retried but
        // is still destroyed in onDestroy.
        final GMNativeAd ad = mAds.remove(0);
        mShownAds.add(ad);

        if (ad.hasDislike()) {
            ad.setDislikeCallback(activity, new GMDislikeCallback() {
                @Override
                public void onShow() {

                }

                @Override
                public void onSelected(int position, String value) {
                    //用户选择不喜欢原因后，移除广告展示
                    adContianerLl.removeAllViews();
                }

                @Override
                public void onCancel() {
                    Log.d("Gro", "dislike 点击了取消");
                }

                @Override
                public void onRefuse() {

                }
            });
        }



        ad.setNativeAdListener(new GMNativeExpressAdListener() {
            @Override
            public void onAdShow() {
                Log.d("Gro", "onAdShow_模板广告");
            }

            @Override
            public void onAdClick() {
                Log.d("Gro", "onAdClick");
            }

            @Override
            public void onRenderSuccess(float width, float height) {
                Log.d("Gro", "onRenderSuccess");
                View adView = ad.getExpressView();

                //按屏幕宽度等比计算广告尺寸
                ViewGroup.LayoutParams lp;
                int widthItem;
                int heightItem;
                // -1 and -2 match the MATCH_PARENT and WRAP_CONTENT constants, so they are used
                // directly.
                if (width == -1 && height == -2) {
                    widthItem = ViewGroup.LayoutParams.MATCH_PARENT;
                    heightItem = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    widthItem = UIUtils.getScreenWidth(mContext);
                    // Keeps the reported aspect ratio at screen width; for example, width 600 and
                    // height 150 on a 1080-pixel screen give a height of 270.
                    heightItem = (int) (widthItem * height / width);
                }
                if (adView != null) {
                    // A view can have only one parent, so it is detached from any earlier
                    // container before being added here.
                    UIUtils.removeFromParent(adView);
                    lp = new FrameLayout.LayoutParams(widthItem, heightItem);
                    //将要展示banner的container清空
                    adContianerLl.removeAllViews();
                    //将banner加入容器中
                    adContianerLl.addView(adView, lp);
                }
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                Log.d("Gro", "onRenderFail" + "   code=" + code + ",msg=" + msg);
            }
        });
        ad.setVideoListener(new GMVideoListener() {
            @Override
            public void onVideoStart() {
                Log.d("Gro", "onVideoStart");

            }

            @Override
            public void onVideoPause() {
                Log.d("Gro", "onVideoPause");
            }

            @Override
            public void onVideoResume() {
                Log.d("Gro", "onVideoResume");
            }

            @Override
            public void onVideoCompleted() {
                Log.d("Gro", "onVideoCompleted");

            }

            @Override
            public void onVideoError(AdError adError) {
                Log.d("Gro", "onVideoError");

            }
        });

        // Rendering is asynchronous; the view is attached in onRenderSuccess, and on failure the
        // container is left unchanged.
        ad.render();
    }
}
