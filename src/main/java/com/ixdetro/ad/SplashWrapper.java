/*
 * Shows one splash ad by trying platforms in the order set by online configuration until one
 * succeeds. getConfig keeps only the "gdt" and "ydt" entries of the splash order and adds the
 * enable flag and keys. loadSplash stores weak references, resets the index and starts
 * loadOneByOne. Each platform model comes from AdSplashFactory, is initialised and loaded on the
 * UI thread, and has its callbacks forwarded to the caller; only a failure advances to the next
 * platform. The index field is the cursor shared along this chain.
 */
package com.ixdetro.ad;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.ixdetro.ad.config.AdKeyConfig;
import com.ixdetro.ad.factory.AdSplashFactory;
import com.ixdetro.ad.onlineconfig.IxdetroOnlineConfig;
import com.ixdetro.ad.utils.Logger;
import com.ixdetro.util.CtxUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 按在线参数的顺序逐个加载开屏广告
 */
public class SplashWrapper {

    /**
     * 默认获取开屏广告的在线参数
     *
     * @param context
     * @return
     */
    @NonNull
    public final com.ixdetro.ad.config.AdConfig getConfig(Context context) {
        // The returned order is kept; the filter below drops every other platform name without
        // reordering the rest.
        List<String> platformList = IxdetroOnlineConfig.getSort(IxdetroOnlineConfig.PosType.Splash);//获取开屏的平台
        List<String> newList = new ArrayList<>();
        for (String item : platformList) {//此时顺序已排好
            if (TextUtils.equals(item, "gdt") || TextUtils.equals(item, "ydt")) {
                newList.add(item);
            }
        }
        // hasAD is false when online config disables ads for this app's channel and version name.
        com.ixdetro.ad.config.AdConfig config = new com.ixdetro.ad.config.AdConfig()
                .setHasAD(!IxdetroOnlineConfig.isDisable(CtxUtil.getUmengChannel(context), CtxUtil.getVersionName(context)))//渠道过滤
                .setPlatformList(newList)//广告顺序
                .setAppKey(IxdetroOnlineConfig.getAppKey())//appKey
                .setSubKey(IxdetroOnlineConfig.getSubKeyMap(IxdetroOnlineConfig.PosType.Splash));//子平台的广告位
        return config;
    }

    /**
     * 开屏广告
     *
     * @param activity  你的Activity
     * @param container 开屏广告容器
     */
    public void loadSplash(@NonNull Activity activity, @NonNull ViewGroup container, @NonNull OnSplashImpl onSplashImpl) {
        // Only weak references are kept, so a pending chain does not hold a closed activity or its
        // container; each step re-checks them.
        mActivityRef = new WeakReference<>(activity);
        mContainerRef = new WeakReference<>(container);
        loadSplashWithPermissions(activity, onSplashImpl);
    }

    private int index = 0;
    private WeakReference<Activity> mActivityRef;
    private WeakReference<ViewGroup> mContainerRef;

    /**
     * 带权限的广告
     */
    private void loadSplashWithPermissions(@NonNull final Activity activity, @NonNull final OnSplashImpl onSplashImpl) {
        final com.ixdetro.ad.config.AdConfig mADConfig = getConfig(activity);
        // There are two exits with onAdDisable: ads are turned off, which also logs an error, or
        // the config reports no platforms after filtering.
        if (!mADConfig.hasAD()) {
            Logger.e("开屏广告已被禁用,请检查在线配置");
            onSplashImpl.onAdDisable();
            return;
        }
        if (mADConfig.size() == 0) {
            onSplashImpl.onAdDisable();
            return;
        }
        index = 0;//重置index
        loadOneByOne(mADConfig, onSplashImpl);
    }

    private Activity getValidActivity() {
        Activity activity = null;
        if (mActivityRef != null) {
            activity = mActivityRef.get();
        }
        // A finishing activity counts as gone, which ends the chain.
        return activity != null && !activity.isFinishing() ? activity : null;
    }

    private ViewGroup getValidViewGroup() {
        return mContainerRef == null ? null : mContainerRef.get();
    }

    /**
     * 一个接一个的加载開屏廣告
     *
     * @param mADConfig
     * @param onSplashImpl
     */
    private void loadOneByOne(@NonNull final com.ixdetro.ad.config.AdConfig mADConfig, @NonNull final OnSplashImpl onSplashImpl) {
        final Activity activity = getValidActivity();
        final ViewGroup viewGroup = getValidViewGroup();
        // No callback is made here, so the caller hears nothing once the page is gone.
        if (activity == null || viewGroup == null) {
            //页面没了,那就不要了
            return;
        }
        // Example with [gdt, ydt]: if gdt fails, index is 1 and ydt is tried; if ydt fails too,
        // index 2 reaches the size and onAdDisable is called.
        if (index >= mADConfig.size()) {
            //循环完了 同没数据
            onSplashImpl.onAdDisable();
            return;
        }
        final String platform = (String) mADConfig.getSortList().get(index);//获取名称
        // The index advances before loading, so every later call, whether from a skip or a failure
        // callback, moves on to the next entry.
        index++;//指针移动
        // Empty names are skipped by recursing at once, without going through the UI thread.
        if (TextUtils.isEmpty(platform)) {
            //获取到平台为空空字符串的时候
            loadOneByOne(mADConfig, onSplashImpl);
        } else {
            final AdKeyConfig adKeyConfig = new AdKeyConfig();
            adKeyConfig.appKey = mADConfig.getAppKey(platform);
            adKeyConfig.subKey = mADConfig.getSubKey(platform);
            adKeyConfig.platform = platform;
            final AbsSplashAd AdSplashModel = AdSplashFactory.createSplash(platform);
            // No model exists for this name, so the next platform is tried through runOnUiThread.
            // That runs at once when already on the UI thread and is posted otherwise.
            if (AdSplashModel == null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadOneByOne(mADConfig, onSplashImpl);
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        splashModelLoad(AdSplashModel, activity, viewGroup, adKeyConfig, mADConfig, onSplashImpl);
                    }
                });
            }
        }
    }

    /**
     * @param model        model层的一个实例
     * @param adKeyConfig  配置文件
     * @param mADConfig    广告全局配置
     * @param onSplashImpl 开屏回调
     */
    private void splashModelLoad(@NonNull final AbsSplashAd model, @NonNull final Activity activity, @NonNull final ViewGroup viewGroup,
                                 @NonNull final AdKeyConfig adKeyConfig, @NonNull final com.ixdetro.ad.config.AdConfig mADConfig,
                                 @NonNull final OnSplashImpl onSplashImpl) {
        //初始化广告参数
        model.initModel(adKeyConfig);
        // Every callback is forwarded unchanged. An onAdDisable from the model is passed on
        // without trying further platforms.
        model.loadSplashAD(activity, viewGroup, new OnSplashImpl() {
            @Override
            public void onAdDisable() {
                onSplashImpl.onAdDisable();
            }

            @Override
            public void onAdTimeTick(long timeCount) {
                onSplashImpl.onAdTimeTick(timeCount);
            }

            @Override
            public void onAdWillLoad(@NonNull String platform) {
                onSplashImpl.onAdWillLoad(platform);
            }

            @Override
            public void onAdDisplay(@NonNull String platform, boolean containerIsFinish) {
                onSplashImpl.onAdDisplay(platform, containerIsFinish);
            }

            @Override
            public void onAdClicked(@NonNull String platform) {
                onSplashImpl.onAdClicked(platform);
            }

            @Override
            public void onAdClosed(@NonNull String platform) {
                onSplashImpl.onAdClosed(platform);
            }

            @Override
            public void onAdShouldLaunch() {
                onSplashImpl.onAdShouldLaunch();
            }

            @Override
            public void onAdFailed(@NonNull String platformKey, int errorCode, @NonNull String errorMessage) {
                onSplashImpl.onAdFailed(platformKey, errorCode, errorMessage);
                // Reports the failure first, then tries the next platform with the same config and
                // caller callback.
                loadOneByOne(mADConfig, onSplashImpl);
            }
        });
    }
}
