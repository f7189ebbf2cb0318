/*
 * Static entry point for the app's ads: it holds the pending splash ad, downloads the splash app's
 * APK, and hands out start, home, float and comment ads. Each of these getters first asks the
 * online config whether ads are off for this channel and version, and that check also updates the
 * global HAS_AD flag. Start, home and comment ads come from AdNativeManager's per-position pools,
 * which initAd sets up. The float ad is built straight from the ad factories. The synchronized
 * static methods all lock the AdManager class, so they run one at a time.
 */
package com.ixdetro.picasso.model.manager;

import android.content.Context;

import com.ixdetro.ad.DataRef;
import com.ixdetro.ad.bean.ixdetro.AdSplashBean;
import com.ixdetro.ad.factory.AdDataRefFactory;
import com.ixdetro.ad.factory.AdNativeFactory;
import com.ixdetro.ad.onlineconfig.IxdetroOnlineConfig;
import com.ixdetro.picasso.Const;
import com.ixdetro.picasso.model.bean.AdCommentBean;
import com.ixdetro.picasso.model.bean.AppBean;
import com.ixdetro.picasso.model.bean.ad.AdParseBean;
import com.ixdetro.picasso.util.AnalysisUtil;
import com.ixdetro.util.ApkDownUtil;
import com.ixdetro.util.CtxUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class AdManager {

	/**
	 * Splash ad waiting to be downloaded; splashAdApk clears it after starting the download.
	 */
	private AdSplashBean mAdSplashBean;

	/**
	 * The holder class creates the single AdManager the first time getInstance reads it.
	 */
	private static class AdManagerHolder {
		public static final AdManager INSTANCE = new AdManager();
	}

	private static AdManager getInstance() {
		return AdManagerHolder.INSTANCE;
	}

	public synchronized static AdSplashBean getSplashAdBean() {
		return getInstance().getAdSplashBean();
	}

	public synchronized static void setSplashAdBean(AdSplashBean adSplashBean) {
		getInstance().setAdSplashBean(adSplashBean);
	}

	public synchronized static void splashAdApk(final Context context) {
		try {
			AdSplashBean adSplashBean = getInstance().getAdSplashBean();
			if (adSplashBean == null) {
				return;
			}
			final AppBean appBean = new AppBean();
			appBean.apkURL = adSplashBean.getTarget();
			appBean.name = adSplashBean.getAppname();
			appBean.id = adSplashBean.getId();
			// Any earlier file at this id's APK path is deleted before the download starts.
			File file = new File(String.format(Const.Dir.AD_APK_PATH,
					appBean.id));
			if (file.exists()) {
				file.delete();
			}

			appBean.installType = "splash_app_installed";

			ApkDownUtil.downApkWithNotification(context, appBean, false, true,
					new ApkDownUtil.DownloadApkListener() {

						@Override
						public void onStartDownload() {
							// The download start is reported both to the event URL tracker and to
							// Umeng, under the same event name.
							AnalysisUtil
									.eventHasEventURL(
											"splash_app_start_download",
											appBean.apkURL);
							MobclickAgent
									.onEvent(
											context,
											"splash_app_start_download");
						}

						@Override
						public void onLocalExistInstall() {
						}

						@Override
						public void onDownloadSuccess() {
							AnalysisUtil.eventHasEventURL(
									"splash_app_start_success",
									appBean.apkURL);
							MobclickAgent.onEvent(context,
									"splash_app_start_success");
						}

						@Override
						public void onDownloadStop() {
						}

						@Override
						public void onDownloadError() {
						}
					});
			// Clearing the bean makes a second call do nothing until a new splash ad is set; an
			// exception thrown before this line leaves the bean in place.
			getInstance().setAdSplashBean(null);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public synchronized static void initAd(Context context) {
		AdNativeManager.init(context);
	}

	public synchronized static void clear() {
		AdNativeManager.clear();
	}

	public synchronized static AdParseBean getAppStartAd(Context context) {
		if (isDisable(context)) {
			return null;
		}
		return AdNativeManager.getAd(context,
				IxdetroOnlineConfig.PosType.AppStartPopWindow);
	}

	/**
	 * Builds an ad for any position straight from the factories, without the AdNativeManager
	 * pools.
	 */
	private static AdParseBean getAd(Context context, IxdetroOnlineConfig.PosType type) {
		DataRef dataAndroid = AdDataRefFactory
				.createData(context,
						AdNativeFactory.createNative(context, type), type);
		return new AdParseBean(dataAndroid);
	}

	public synchronized static AdParseBean getFloatAd(Context context) {
		if (isDisable(context)) {
			return null;
		}
		// The float ad skips the pooled path and is built fresh from the factories on each call.
		DataRef dataAndroid = AdDataRefFactory.createData(context,
				AdNativeFactory.createNative(context,
						IxdetroOnlineConfig.PosType.Float),
				IxdetroOnlineConfig.PosType.Float);
		return new AdParseBean(dataAndroid);
	}

	public synchronized static AdParseBean getHomeAd(Context context) {
		if (isDisable(context)) {
			return null;
		}
		return AdNativeManager.getAd(context,
				IxdetroOnlineConfig.PosType.HomeRect);
	}

	public synchronized static AdCommentBean getCommentAd(Context context) {
		if (isDisable(context)) {
			return null;
		}
		// May return null even when ads are enabled, because the comment pool may have no eligible
		// ad yet.
		return AdNativeManager.getCommentAd(context);
	}

	public synchronized static void showCommentAd(AdCommentBean adBean) {
		AdNativeManager.showCommentAd(adBean);
	}

	public synchronized static void clickCommentAd(AdCommentBean adBean) {
		AdNativeManager.clickCommentAd(adBean);
	}

	public static boolean isDisable(Context context) {
		String channel = CtxUtil.getUmengChannel(context);
		String version = CtxUtil.getVersionName(context);
		boolean result = IxdetroOnlineConfig.isDisable(channel, version);
		// Runs on every check: HAS_AD becomes false when ads are disabled, and otherwise it is the
		// inverse of IS_VIP.
		Const.PARAMS.HAS_AD = result ? false : (!Const.PARAMS.IS_VIP);
		return result;
	}

	public AdSplashBean getAdSplashBean() {
		return mAdSplashBean;
	}

	public void setAdSplashBean(AdSplashBean mAdSplashBean) {
		this.mAdSplashBean = mAdSplashBean;
	}

}
