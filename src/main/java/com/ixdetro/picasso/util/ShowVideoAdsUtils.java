/*
 * Decides when to show interstitial and reward-video ads from remote config in ConfigMapLoader and
 * timestamps and counters kept in PrefUtil. VIP users get neither kind. showRewardVideo combines
 * the counter check with a 500 ms double-click guard and then shows a VwpResDialog whose buttons
 * map onto AdDialogListener.
 */
package com.ixdetro.picasso.util;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.ixdetro.picasso.Const;
import com.ixdetro.picasso.dialog.VwpResDialog;
import com.ixdetro.util.PrefUtil;
import com.ark.dict.ConfigMapLoader;

import java.lang.ref.WeakReference;
import java.util.Map;

public class ShowVideoAdsUtils {

    private static final String AD_REWARD_VIDEO = "pos_ad_rewardvideo_android";
    private static final String ForcerewardvideoCount = "pod_ad_rewardvideo_force_android";//控制强制看rewardvideo
    private static final String RewardVideoText = "pos_ad_rewardvideo_text_android";//激励视频的对话框提示文本
    private static final String OncreateVideoKey = "OncreateVideoKey";

    private static final String RewardVideoDuration = "rewardvideoduration";//激励视频的点击保护时间
    private static final String FirstShowInterVideo = "pf_first_show_intervideo";
    private static final String AD_FULL_VIDEO = "pos_ad_interstitial_android";
    private static final String ShowVideoKey = "ShowVideoAdsUtilsKey";

    /**
     * 获取云控中激励视频的对话框提示文本
     */
    public static String getRewardVideoDialogText() {
        String mRewardVideoDialogText = ConfigMapLoader.getInstance().getResponseMap().get(RewardVideoText);
        return mRewardVideoDialogText;
    }

    /**
     * parseBoolean yields true only for "true" in any case; a missing key gives false.
     */
    public static boolean isForceRewardDialog() {
        boolean mIsForceRewardDialog;
        String mForceRewardDialog = ConfigMapLoader.getInstance().getResponseMap().get(ForcerewardvideoCount);
        mIsForceRewardDialog = Boolean.parseBoolean(mForceRewardDialog);
        return mIsForceRewardDialog;
    }

    /**
     * The first allowed call records the time and returns true; afterwards true only once more
     * than the configured number of seconds has passed, each time resetting the stored time. With
     * a duration of "60" and the last show 61 s ago this returns true.
     */
    public static boolean isShowInterVideo(Context context) {

        if (Const.PARAMS.IS_VIP) {
            return false;
        }

        //插屏广告是否开启
        String isInterDialogShow = ConfigMapLoader.getInstance().getResponseMap().get("pos_ad_interstitial_enable_android");
        //插屏广告时间间隔（秒）
        String interDialogShowDurationTime = ConfigMapLoader.getInstance().getResponseMap().get("pos_ad_interstitial_duration_android");

        boolean mIsInterDialogShow = Boolean.valueOf(isInterDialogShow);

        if (mIsInterDialogShow == false) {
            return false;
        }
        long mShowVideoTime = PrefUtil.getLong(context, ShowVideoKey, 0);
        long mCurrentTime = System.currentTimeMillis();

        if (mShowVideoTime == 0) {
            PrefUtil.putLong(context, ShowVideoKey, mCurrentTime);
            return true;
        }

        // Without a duration value, only the very first call can ever return true.
        if (interDialogShowDurationTime != null && mCurrentTime - mShowVideoTime > Integer.parseInt(interDialogShowDurationTime) * 1000L) {
            PrefUtil.putLong(context, ShowVideoKey, mCurrentTime);
            return true;
        }
        return false;
    }


    /**
     * Counts calls and returns true once the counter reaches the configured count, then starts
     * over. With count 2 the calls go: unset→0 false, 1 false, 2 false, then reset true, so after
     * the first call every third returns true; with count 0 every call after the first returns
     * true.
     */
    private static boolean isShowRewardVideo(Context context) {
        if (Const.PARAMS.IS_VIP) {
            return false;
        }
        String rewardVideoCount = ConfigMapLoader.getInstance().getResponseMap().get("pos_ad_rewardvideo_count_android");
        if (rewardVideoCount == null) {
            return false;
        } else {
            int mRewardVideoCount = Integer.parseInt(rewardVideoCount);

            int mBtnOnclickCount = PrefUtil.getInt(context, OncreateVideoKey, -1);
            if (mBtnOnclickCount == -1) {
                PrefUtil.putInt(context, OncreateVideoKey, 0);
                return false;
            } else if (mBtnOnclickCount < mRewardVideoCount) {
                PrefUtil.putInt(context, OncreateVideoKey, ++mBtnOnclickCount);
                return false;
            } else {
                PrefUtil.putInt(context, OncreateVideoKey, 0);
                return true;
            }

        }
    }

    /**
     * onClose fires whenever no video is to be shown or the dialog is dismissed; onShowVideo fires
     * when the user chooses to watch.
     */
    public interface AdDialogListener {
        void onClose();

        void onShowVideo();
    }

    public static Map<String, String> getConfig() {
        return ConfigMapLoader.getInstance().getResponseMap();
    }


    /**
     * The listener always gets exactly one of its callbacks: onClose directly when the counter
     * says no or the click comes too soon, otherwise from the dialog.
     */
    public static void showRewardVideo(final FragmentActivity context, final AdDialogListener adDialogListener) {

        boolean mIsShowRewardVideo = isShowRewardVideo(context);
        if (mIsShowRewardVideo == false) {
            adDialogListener.onClose();
            return;

        } else {//两次点击间隔不超过500毫秒时忽略

            // The stored time is only updated for calls that pass the counter, so the 500 ms
            // window is measured between shown dialogs, not raw clicks.
            long mRewardVideoDuration = PrefUtil.getLong(context, RewardVideoDuration, 0L);
            long clickStartTime = System.currentTimeMillis();

            if (mRewardVideoDuration != 0) {

                if (clickStartTime - mRewardVideoDuration <= 500) {
                    adDialogListener.onClose();
                    return;
                } else {
                    PrefUtil.putLong(context, RewardVideoDuration, clickStartTime);
                }
            } else {
                PrefUtil.putLong(context, RewardVideoDuration, clickStartTime);
            }
        }

        final WeakReference<FragmentActivity> activityWeakReference = new WeakReference<>(context);
        VwpResDialog lockDialog = new VwpResDialog();
        lockDialog.setVwpUnlockListener(new VwpResDialog.VwpUnlockListener() {
            @Override
            public void unClick() {
                adDialogListener.onShowVideo();
                AnalysisUtil.event("reward_watch_vedio");
            }

            @Override
            public void close() {
                adDialogListener.onClose();
                AnalysisUtil.event("reward_cancle");
            }
        });
        AnalysisUtil.event("reward_pageview");
        // The weak reference is read right away while the caller's activity is still in use.
        lockDialog.show(activityWeakReference.get().getSupportFragmentManager(), "showDialog");


    }

}
