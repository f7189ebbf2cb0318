/*
 * Returns the shared splash loader registered for the key "ydt" or "gdt". The same instance comes
 * back on each call, and any other key gives null.
 */
package com.ixdetro.ad.factory;

import com.ixdetro.ad.AbsSplashAd;
import com.ixdetro.ad.gdt.SplashAdGdt;
import com.ixdetro.ad.ydt.SplashAdYdt;

import java.util.HashMap;
import java.util.Map;

/**
 * 开屏广告工厂
 */
public class AdSplashFactory {
    private static final Map<String, AbsSplashAd> sSplashMap = new HashMap<>();

    static {
        sSplashMap.put("ydt", new SplashAdYdt());
        sSplashMap.put("gdt", new SplashAdGdt());
    }

    public static AbsSplashAd createSplash(String platform) {
        return sSplashMap.get(platform);
    }
}
