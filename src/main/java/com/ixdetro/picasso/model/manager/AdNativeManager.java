/*
 * Gives each ad position its own manager object, created lazily through one holder class per
 * position, and routes ad calls to that position's generator. Six positions use an
 * AdIxdetroGenerator whose position id comes from the online config, while the comment position
 * uses an AdCommentGenerator instead. For a native position, getAd walks the configured platform
 * order, returns the first ad found and asks the generator for more. clear empties five of the six
 * native pools and leaves HomeRect and the comment pool as they are.
 */
package com.ixdetro.picasso.model.manager;

import android.content.Context;
import android.text.TextUtils;

import com.ixdetro.ad.nativead.model.IxdetroNativeAd;
import com.ixdetro.ad.onlineconfig.IxdetroOnlineConfig;
import com.ixdetro.picasso.model.bean.AdCommentBean;
import com.ixdetro.picasso.model.bean.ad.AdParseBean;
import com.ixdetro.picasso.model.generator.AdIxdetroGenerator;
import com.ixdetro.picasso.model.generator.AdCommentGenerator;
import com.ixdetro.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class AdNativeManager {

	/**
	 * The position this manager serves; it is used to look up the position id in the online
	 * config.
	 */
	private IxdetroOnlineConfig.PosType mType;
	/**
	 * Set only by initPrivate, so it stays null for the comment instance.
	 */
	private AdIxdetroGenerator mGeneorIxdetro;
	/**
	 * Set only for the comment instance, by initCommentPrivate.
	 */
	private AdCommentGenerator mGeneorComment;
	private final static String tag = "AdNativeManager";

	private AdNativeManager(IxdetroOnlineConfig.PosType type) {
		mType = type;
	}

	/**
	 * Each holder builds its manager the first time it is read, so each listed position has one
	 * manager.
	 */
	private static class AdNativeListRawHolder {
		public static final AdNativeManager INSTANCE = new AdNativeManager(
				IxdetroOnlineConfig.PosType.ListRaw);
	}

	private static class AdNativeListRawVerticalHolder {
		public static final AdNativeManager INSTANCE = new AdNativeManager(
				IxdetroOnlineConfig.PosType.ListRawVertical);
	}

	private static class AdNativeDetailRawHolder {
		public static final AdNativeManager INSTANCE = new AdNativeManager(
				IxdetroOnlineConfig.PosType.DetailRaw);
	}

	private static class AdNativeHomeRectHolder {
		public static final AdNativeManager INSTANCE = new AdNativeManager(
				IxdetroOnlineConfig.PosType.HomeRect);
	}

	private static class AdNativeAppStartHolder {
		public static final AdNativeManager INSTANCE = new AdNativeManager(
				IxdetroOnlineConfig.PosType.AppStartPopWindow);
	}

	private static class AdNativeFloatHolder {
		public static final AdNativeManager INSTANCE = new AdNativeManager(
				IxdetroOnlineConfig.PosType.Float);
	}

	private static class AdNativeCommentHolder {
		public static final AdNativeManager INSTANCE = new AdNativeManager(
				IxdetroOnlineConfig.PosType.Comment);
	}

	/**
	 * Must run before any getAd or refill, since those paths use mGeneorIxdetro without a null
	 * check. The comment position only gets a generator here; its pool is first requested by
	 * getCommentAd.
	 */
	public static void init(Context context) {
		getInstanceListRaw().initPrivate(context);
		getInstanceDetailRaw().initPrivate(context);
		getInstanceHomeRect().initPrivate(context);
		getInstanceComment().initCommentPrivate(context);
		getInstanceAppStart().initPrivate(context);
		getInstanceFloat().initPrivate(context);
		getInstanceListRawVertical().initPrivate(context);
	}

	public static AdParseBean getAd(Context context,
			IxdetroOnlineConfig.PosType type) {
		// The platform order comes from the online config for this position.
		return getAd(context, type, IxdetroOnlineConfig.getSort(type));
	}

	public static boolean hasAdListRawVertical() {
		if (getInstanceListRawVertical() == null) {
			return false;
		}
		// Reports whether the vertical list pool holds any ad; it is false before init.
		return getInstanceListRawVertical().internalhasAd();
	}

	public static AdParseBean getAd(Context context,
			IxdetroOnlineConfig.PosType type, ArrayList<String> sort) {
		// The comment position is served through getCommentAd; it and any unlisted type reach the
		// last branch and get null.
		if (type == IxdetroOnlineConfig.PosType.ListRaw) {
			return getAd(context, getInstanceListRaw(), sort);
		} else if (type == IxdetroOnlineConfig.PosType.ListRawVertical) {
			return getAd(context, getInstanceListRawVertical(), sort);
		} else if (type == IxdetroOnlineConfig.PosType.DetailRaw) {
			return getAd(context, getInstanceDetailRaw(), sort);
		} else if (type == IxdetroOnlineConfig.PosType.HomeRect) {
			return getAd(context, getInstanceHomeRect(), sort);
		} else if (type == IxdetroOnlineConfig.PosType.AppStartPopWindow) {
			return getAd(context, getInstanceAppStart(), sort);
		} else if (type == IxdetroOnlineConfig.PosType.Float) {
			return getAd(context, getInstanceFloat(), sort);
		} else {
			LogUtil.e(tag, "not support type = " + type);
			return null;
		}
	}

	public static AdCommentBean getCommentAd(Context context) {
		if (getInstanceComment() != null) {
			return getInstanceComment().getCommentAdPrivate(context);
		}
		return null;
	}

	public static void showCommentAd(AdCommentBean adBean) {
		if (getInstanceComment() != null) {
			getInstanceComment().showCommentAdPrivate(adBean);
		}
	}

	public static void clickCommentAd(AdCommentBean adBean) {
		if (getInstanceComment() != null) {
			getInstanceComment().clickCommentAdPrivate(adBean);
		}
	}

	private static AdParseBean getAd(Context context,
			AdNativeManager adNativeManager, ArrayList<String> sort) {
		if (adNativeManager == null) {
			return null;
		}
		// A missing or empty platform order returns null and makes no request.
		if (sort == null || sort.isEmpty()) {
			return null;
		}

		String platform = "";
		AdParseBean ad = null;
		// try each platform in configured order, refilling the pool as we go
		for (int i = 0; i < sort.size(); i++) {
			platform = sort.get(i);
			ad = adNativeManager.getAdPrivate(context, platform,
					adNativeManager == getInstanceDetailRaw());
			LogUtil.i(tag, "getAd platform = " + platform + " ad = " + ad);
			if (ad != null) {
				// A hit asks for one replacement, and a miss asks twice. With sort ["ixdetro"] and
				// an empty pool, the call returns null after two single-ad requests, and those ads
				// only reach a later call.
				adNativeManager.requestAdPrivate(context, platform);
				break;
			}
			adNativeManager.requestAdPrivate(context, platform);
			adNativeManager.requestAdPrivate(context, platform);
		}
		return ad;
	}

	public static void clear() {
		// HomeRect and the comment pool are not in this list, so their ads remain after clear.
		getInstanceListRaw().clearPrivate();
		getInstanceDetailRaw().clearPrivate();
		getInstanceAppStart().clearPrivate();
		getInstanceFloat().clearPrivate();
		getInstanceListRawVertical().clearPrivate();
	}

	private static AdNativeManager getInstanceListRaw() {
		return AdNativeListRawHolder.INSTANCE;
	}

	private static AdNativeManager getInstanceListRawVertical() {
		return AdNativeListRawVerticalHolder.INSTANCE;
	}

	private static AdNativeManager getInstanceDetailRaw() {
		return AdNativeDetailRawHolder.INSTANCE;
	}

	private static AdNativeManager getInstanceHomeRect() {
		return AdNativeHomeRectHolder.INSTANCE;
	}

	private static AdNativeManager getInstanceAppStart() {
		return AdNativeAppStartHolder.INSTANCE;
	}

	private static AdNativeManager getInstanceFloat() {
		return AdNativeFloatHolder.INSTANCE;
	}
	
	private static AdNativeManager getInstanceComment() {
		return AdNativeCommentHolder.INSTANCE;
	}

	private void initPrivate(Context context) {
		// Only the ixdetro position id is read, and the generator is created and asked for three
		// ads whatever id comes back.
		String posIdIxdetro = getPosId(mType, "ixdetro");
		LogUtil.i(tag, "type = " + mType + " posiIxdetro == " + posIdIxdetro);
		mGeneorIxdetro = AdIxdetroGenerator.getInstance(posIdIxdetro);
		mGeneorIxdetro.init(context);
	}

	private void initCommentPrivate(Context context) {
		mGeneorComment = AdCommentGenerator.getInstance();
	}

	private String getPosId(IxdetroOnlineConfig.PosType type, String platform) {
		// Returns null when the map has no entry for the platform, and an empty string when there
		// is no map or the platform is empty.
		HashMap<String, String> hashMap = IxdetroOnlineConfig.getSubKeyMap(type);
		if (hashMap != null && !TextUtils.isEmpty(platform)) {
			return hashMap.get(platform);
		}
		return "";
	}

	private void requestAdPrivate(Context context, String platform) {
		requestAdPrivate(context, platform, 1);
	}

	private void requestAdPrivate(Context context, String platform, int length) {
		// Only "ixdetro" is served, matched case-insensitively; other platforms are just logged.
		if ("ixdetro".equalsIgnoreCase(platform)) {
			mGeneorIxdetro.requestAd(context);
		} else {
			LogUtil.e(tag, "not support platform = " + platform);
		}
	}

	private AdParseBean getAdPrivate(Context context, String platform,
			boolean isDetail) {

		AdParseBean parseBean = null;
		if ("ixdetro".equalsIgnoreCase(platform)) {

			// The generator advances its cursor even when it returns null, so repeated calls move
			// on to other slots.
			IxdetroNativeAd ad = mGeneorIxdetro.getAd();

			if (ad != null) {
				// Wraps the native ad in the same AdParseBean type that AdManager's factory path
				// returns.
				parseBean = new AdParseBean(ad);
			}
		} else {
			LogUtil.e(tag, "not support platform = " + platform);
			parseBean = null;
		}

		return parseBean;
	}

	private AdCommentBean getCommentAdPrivate(Context context) {
		if (mGeneorComment != null) {
			// The comment generator may start its own fetch here when its pool is empty or nearly
			// used up.
			return mGeneorComment.getAd(context);
			
		}
		return null;
	}

	private void showCommentAdPrivate(AdCommentBean adBean) {
		if (mGeneorComment != null) {
			mGeneorComment.showAd(adBean);
		}
	}

	private void clickCommentAdPrivate(AdCommentBean adBean) {
		if (mGeneorComment != null) {
			mGeneorComment.clickAd(adBean);
		}
	}

	public boolean internalhasAd() {
		// False before init, because the generator is created there.
		return mGeneorIxdetro != null && mGeneorIxdetro.hasAd();
	}

	private void clearPrivate() {
		if (mGeneorIxdetro != null) {
			mGeneorIxdetro.clear();
		}
	}

}
