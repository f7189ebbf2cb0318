/*
 * Loads feed express ads through the SDK loader and serves them one at a time from the inherited
 * queue. getData takes the queue head and, when refilling is allowed, calls loadData to request
 * enough ads to bring the queue back to five. Results arrive asynchronously through the listener,
 * which passes loaded views or errors to the base class. Both loadData and the listener read
 * mConfig, so init must set it first.
 */
package com.ixdetro.ad.gdt;

import android.content.Context;
import android.support.annotation.Nullable;

import com.ixdetro.ad.AbsNativeAd;
import com.ixdetro.ad.config.AdResult;
import com.ixdetro.ad.utils.Logger;
import com.ixdetro.picasso.model.bean.wallpaper.portrait.PortraitWpBean;
import com.ixdetro.util.DeviceUtil;
import com.qq.e.ads.cfg.BrowserType;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 信息流原生广告
 */
public class ExpressAdGdt extends AbsNativeAd {
    /**
     * Held weakly and compared with the incoming context to decide whether the cached loader must
     * be rebuilt.
     */
    private WeakReference<Context> contextRef;
    private NativeExpressAD mNativeAd;
    private final boolean vertical;
    private NativeExpressAD.NativeExpressADListener listener = new NativeExpressAD.NativeExpressADListener() {
        @Override
        public void onNoAD(AdError e) {
            // A null error or list is ignored, so that callback leaves the queue unchanged.
            if (e != null) {
                handleFailure(mConfig.platform, e.getErrorCode(), e.getErrorMsg());
            }
        }

        @Override
        public void onADLoaded(List<NativeExpressADView> list) {
            if (list != null) {
                handleSuccess(mConfig.platform, list);
            }
        }

        @Override
        public void onRenderSuccess(NativeExpressADView nativeExpressADView) {

        }

        @Override
        public void onRenderFail(NativeExpressADView nativeExpressADView) {

        }

        @Override
        public void onADExposure(NativeExpressADView nativeExpressADView) {

        }

        @Override
        public void onADClicked(NativeExpressADView nativeExpressADView) {

        }

        @Override
        public void onADClosed(NativeExpressADView nativeExpressADView) {

        }

        @Override
        public void onADLeftApplication(NativeExpressADView nativeExpressADView) {

        }

        @Override
        public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {

        }

        @Override
        public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {

        }
    };

    public ExpressAdGdt(boolean vertical) {
        this.vertical = vertical;
    }

    @Override
    public void loadData(@Nullable Context context, int size) {
        //屏幕宽度
        int displayW = DeviceUtil.getDisplayW(context);
        int viewWidth = DeviceUtil.px2dip(context, displayW);
        Logger.i("viewWidth == " + viewWidth);

        // Sizes are in dp after px2dip. With a viewWidth of 360, the default height is 360 * 0.75
        // = 270.
        int viewHeight = (int) (viewWidth * 0.75f);
        ADSize adSize = new ADSize(viewWidth, viewHeight);
        if (vertical) {
            // A vertical ad takes a third of the width left after six paddings, and its height
            // comes from the portrait aspect ratio. For example, width 360 and padding 4 give (360
            // - 24) / 3 = 112, and an aspect ratio of 0.5 gives a height of 224.
            double piece = viewWidth - PortraitWpBean.getMetaInfo().padding * 6;
            piece /= 3;
            viewWidth = (int) piece;
            viewHeight = (int) (viewWidth / PortraitWpBean.getMetaInfo().aspectRatio);
            adSize = new ADSize(viewWidth, viewHeight);
        }
        Logger.e(mConfig.appKey + "," + mConfig.subKey);
        try {
            // A changed or collected context forces a new loader, since each loader is built with
            // the context it was given.
            if (contextRef != null) {
                Context context_ = contextRef.get();
                if (context_ == null || context_ != context) {
                    Logger.i("gdt上下文变化,重新初始化");
                    mNativeAd = new NativeExpressAD(context, adSize, mConfig.appKey, mConfig.subKey, listener);
                }
            }
            contextRef = new WeakReference<>(context);
            // Covers the first load and the cases where an error or onCleared dropped the loader.
            // adSize only takes effect when a loader is built, so a reused loader keeps its
            // earlier size.
            if (mNativeAd == null) {
                Logger.i("gdt初始化广告");
                mNativeAd = new NativeExpressAD(context, adSize, mConfig.appKey, mConfig.subKey, listener);
            }
            mNativeAd.setBrowserType(BrowserType.Inner);
            mNativeAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.NOConfirm);
            mNativeAd.loadAD(size);
            Logger.i("gdt拉取广告中......");
        } catch (Exception e) {
            // Dropping the loader makes the next call build a fresh one, and nothing is requested
            // for this attempt.
            mNativeAd = null;
            Logger.e("gdt拉取广告时出错{" + e.getLocalizedMessage() + "}");
        }
    }

    @Nullable
    @Override
    public AdResult getData(@Nullable Context context) {
        if (context == null) {
            Logger.e("gdt取出广告被终止,当前上下文已被销毁");
            return null;
        } else {
            AdResult result = linkedQueue.poll();
            // The refill tops the queue up to five after the poll, so if two ads remain, three
            // more are requested.
            if (!isFast() && linkedQueue.size() < 5) {
                loadData(context, 5 - linkedQueue.size());
            }
            return result;
        }
    }

    @Override
    public void onCleared() {
        super.onCleared();
        // Forces loadData to build a new loader on its next call.
        mNativeAd = null;
    }
}
