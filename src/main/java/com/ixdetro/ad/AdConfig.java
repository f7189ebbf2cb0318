/*
 * Holds static ad constants, a process-wide log level switch and a settable channel name that
 * falls back to a default.
 */
package com.ixdetro.ad;

import android.text.TextUtils;

import com.ixdetro.ad.util.LogUtil;

public class AdConfig {
    public static final String AD_TYPE_WEB = "web";
    public static final String AD_TYPE_APK = "apk";
    public static final String AD_TYPE_DISPLAY = "display";

    public synchronized static void setDebug(boolean debug) {
        LogUtil.setLogLevel(debug ? 3 : 8);
    }

    private static String Channel_Default = "ixdetro";
    protected static String sChannel = Channel_Default;

    public synchronized static String getChannel() {
        // A null or empty channel set through setChannel reads back as the default.
        return TextUtils.isEmpty(sChannel) ? Channel_Default : sChannel;
    }

    public synchronized static void setChannel(String channel) {
        sChannel = channel;
    }

    public static final String native_ad_url = "http://service.ad.ixdetro.com/v3/ad";
    public static final int NATIVE_AD_API_VERSION = 1;
}
