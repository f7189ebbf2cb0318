/*
 * Chooses native ad loaders for an ad position and returns the first ad result any of them
 * supplies. Loaders are shared instances held in static per-position maps keyed by platform, and
 * the static block fills these maps once. The public createNative reads the platform order from
 * online config, re-initialises each matching loader with current keys, then asks the loaders for
 * data in that order.
 */
package com.ixdetro.ad.factory;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixdetro.ad.AbsNativeAd;
import com.ixdetro.ad.ixdetro.NativeAdIxdetro;
import com.ixdetro.ad.config.AdKeyConfig;
import com.ixdetro.ad.config.AdResult;
import com.ixdetro.ad.gdt.ExpressAdGdt;
import com.ixdetro.ad.onlineconfig.IxdetroOnlineConfig;
import com.ixdetro.ad.utils.Logger;
import com.ixdetro.ad.ydt.NativeAdYdt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 原生广告工厂
 */
public class AdNativeFactory {
    private static final Map<String, AbsNativeAd> sAppwallMap = new HashMap<>();
    private static final Map<String, AbsNativeAd> sListRawMap = new HashMap<>();
    private static final Map<String, AbsNativeAd> sListRawVerticalMap = new HashMap<>();
    private static final Map<String, AbsNativeAd> sHomeRectMap = new HashMap<>();
    private static final Map<String, AbsNativeAd> sDetailRawMap = new HashMap<>();
    private static final Map<String, AbsNativeAd> sAppStartPopWindowMap = new HashMap<>();
    private static final Map<String, AbsNativeAd> sFloatMap = new HashMap<>();

    static {
        // The boolean selects the vertical variant, so ListRawVertical and DetailRaw get vertical
        // loaders; each map owns separate instances.
        sListRawMap.put("ydt", new NativeAdYdt(false));
        sListRawMap.put("gdt", new ExpressAdGdt(false));

        sListRawVerticalMap.put("gdt", new ExpressAdGdt(true));
        sListRawVerticalMap.put("ydt", new NativeAdYdt(true));

        sDetailRawMap.put("ydt", new NativeAdYdt(true));

        sFloatMap.put("ixdetro", new NativeAdIxdetro());
    }

    @Nullable
    private static AbsNativeAd createNative(String platform, IxdetroOnlineConfig.PosType posType) {
        // An unknown position, or a map with no entry for the platform, gives null, and the caller
        // then skips that platform.
        if (posType == IxdetroOnlineConfig.PosType.Appwall) {
            return sAppwallMap.get(platform);
        } else if (posType == IxdetroOnlineConfig.PosType.ListRaw) {
            return sListRawMap.get(platform);
        } else if (posType == IxdetroOnlineConfig.PosType.ListRawVertical) {
            return sListRawVerticalMap.get(platform);
        } else if (posType == IxdetroOnlineConfig.PosType.HomeRect) {
            return sHomeRectMap.get(platform);
        } else if (posType == IxdetroOnlineConfig.PosType.DetailRaw) {
            return sDetailRawMap.get(platform);
        } else if (posType == IxdetroOnlineConfig.PosType.AppStartPopWindow) {
            return sAppStartPopWindowMap.get(platform);
        } else if (posType == IxdetroOnlineConfig.PosType.Float) {
            return sFloatMap.get(platform);
        }
        return null;
    }

    @NonNull
    private static List<AbsNativeAd> createNative(IxdetroOnlineConfig.PosType posType) {
        List<String> sort = IxdetroOnlineConfig.getSort(posType);
        List<AbsNativeAd> ads = new ArrayList<>();
        for (String platform : sort) {
            String appKey = IxdetroOnlineConfig.getAppKey(platform);
            // The sub-key map is used without a null check, and a platform absent from it gets a
            // null subKey.
            String subKey = (String) IxdetroOnlineConfig.getSubKeyMap(posType).get(platform);
            AdKeyConfig config = new AdKeyConfig();
            config.appKey = appKey;
            config.subKey = subKey;
            config.platform = platform;
            Logger.e("load " + platform + "," + appKey + "," + subKey);
            AbsNativeAd ad = createNative(platform, posType);
            if (ad != null) {
                // Because loaders are shared, init rewrites the keys of the same instance on every
                // request.
                ad.init(config);
                ads.add(ad);
            }
        }
        return ads;
    }

    @Nullable
    public static AdResult createNative(@NonNull Context context, IxdetroOnlineConfig.PosType posType) {
        List<AbsNativeAd> ads = createNative(posType);
        AdResult result = null;
        if (!ads.isEmpty()) {
            // Returns the first result with a non-null object, so with the order [gdt, ydt] an
            // empty gdt queue falls through to ydt. If none qualifies, the last loader's value is
            // returned, which may be null or hold a null object. With no loaders the result is
            // null.
            for (AbsNativeAd ad : ads) {
                result = ad.getData(context);
                if (result != null && result.object != null) {
                    break;
                }
            }
        }
        return result;
    }
}
