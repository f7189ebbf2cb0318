/*
 * Decides whether optional SDK features are enabled, using the remote config map from
 * ConfigMapLoader. isDisable matches the app's exact version name and channel against configured
 * disable values. isLSYEnable combines that check with a "true" flag. The other feature checks
 * return false without reading config. getList turns a JSON array string into non-empty strings
 * for the channel match.
 */
package com.ixdetro.util;

import android.content.Context;
import android.text.TextUtils;

import com.ark.dict.ConfigMapLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class SdkUtils {
    /**
     * Holder's field is created the first time getInstance touches Holder, giving a lazy singleton
     * without locking.
     */
    private static class Holder {
        private static SdkUtils instance = new SdkUtils();
    }

    private static final String KEY_DISABLE_CHANNEL = "disable_channel";
    private static final String KEY_DISABLE_VERSION = "disable_version";
    private static final String KEY_ENABLE_LAHUO = "lahuo_sdk_enable";
    private static final String KEY_ENABLE_LZY = "lzy_sdk_enable";
    private static final String KEY_ENABLE_TRANSFER = "transfer_enable";
    private static final String KEY_ENABLE_SIMILAR = "similarweb_enable";
    private static final String KEY_ENABLE_IPIP = "ipip_service_enable";

    /**
     * Parses a JSON array such as ["a","","b"] into [a, b], skipping empty entries. Null input, or
     * text that is not a JSON array, yields an empty list, and the failure is only logged.
     */
    public static ArrayList<String> getList(String str) {
        ArrayList<String> list = new ArrayList<>();
        if (str != null) {
            try {
                JSONArray jsonArray = new JSONArray(str);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String key = jsonArray.optString(i);
                    if (!TextUtils.isEmpty(key)) {
                        list.add(key);
                    }
                }
            } catch (Exception e) {
                LogUtil.i("logger", e.getLocalizedMessage() + ",str=" + str);
            }
        }
        return list;
    }

    public static boolean isDisable(Context context) {
        String umChannel = CtxUtil.getUmengChannel(context);
        String appVersion = CtxUtil.getVersionName(context);

        Map<String, String> map = ConfigMapLoader.getInstance().getResponseMap();
        String disableChannel = map.get(KEY_DISABLE_CHANNEL);
        String disableVersion = map.get(KEY_DISABLE_VERSION);
        List<String> channels = getList(disableChannel);
        // Version and channel must both match. With disable_version "2.1" and disable_channel
        // ["x","y"], channel "y" on 2.1 is disabled while 2.2 is not. A plain non-JSON value such
        // as "x" still matches through the direct string comparison.
        boolean b = TextUtils.equals(disableVersion, appVersion) && (TextUtils.equals(umChannel, disableChannel)
                || channels.contains(umChannel));
        LogUtil.i("logger", "isDisable:" + b);
        return b;
    }

    public static boolean isLaHuoEnable(Context context) {
        return false;
    }

    public static boolean isLSYEnable(Context context) {
        Map<String, String> map = ConfigMapLoader.getInstance().getResponseMap();
        // The flag must be exactly "true"; a missing key or "TRUE" leaves the SDK off.
        boolean b = !isDisable(context) && TextUtils.equals(map.get(KEY_ENABLE_LZY), "true");
        LogUtil.i("logger", "isLSYEnable:" + b);
        return b;
    }

    public static boolean isTransferEnable(Context context) {
        return false;
    }

    public static boolean isSimilarWebEnable(Context context) {
        return false;
    }

    public static boolean isIpipEnable(Context context) {
        return false;
    }

    /**
     * The instance holds no state; every method above is static.
     */
    public static SdkUtils getInstance() {
        return Holder.instance;
    }

}
