/*
 * Holds the ad SDK's constants (bundle types, bundle positions, ad content types and endpoint
 * URLs) and builds the map of device and app parameters sent with ad requests. Each URL constant
 * joins a shared host, an API version prefix and one path segment. requestParams collects values
 * from CtxUtil, DeviceUtil, GeneralUtil and Android's Build class into a string map.
 */
package com.ixdetro.ad.config;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.ixdetro.AdvSDK.util.CtxUtil;
import com.ixdetro.AdvSDK.util.DeviceUtil;
import com.ixdetro.AdvSDK.util.GeneralUtil;

import java.util.HashMap;

public class ConfigIxdetroAd {
    /**
     * 默认广告
     */
    public static final String BUNDLE_TYPE_DEFAULT = "default";
    /**
     * 特殊渠道
     */
    public static final String BUNDLE_TYPE_SPECIAL = "special";
    /**
     * 引导页位置
     */
    public static final int BUNDLE_POSITION_GUIDE = 1;
    /**
     * 启动屏位置
     */
    public static final int BUNDLE_POSITION_SPLASH = 2;
    /**
     * 应用内位置
     */
    public static final int BUNDLE_POSITION_APP = 3;

    /**
     * web 网页
     */
    public static final String TYPE_WEB = "web";
    /**
     * display 广告
     */
    public static final String TYPE_DISPLAY = "display";
    /**
     * app 广告
     */
    public static final String TYPE_APK = "apk";
    /**
     * Every public endpoint URL below is this host, then API_VERSION, then one path, so changing
     * the host or version moves all four endpoints together.
     */
    private static final String HOST = "http://service.ad-platform.example";
    private static final String API_VERSION = "/v3";
    private static final String AD_LIST = "/ad/list";
    private static final String AD_BUNDLE = "/ad/bundle";
    private static final String AD_APPDETAIL = "/ad/appdetail";
    private static final String AD_SPLASH = "/ad/splash";
    public static final String AD_REQUEST_URL = HOST + API_VERSION + AD_LIST;
    public static final String AD_BUNDLE_URL = HOST + API_VERSION + AD_BUNDLE;
    public static final String AD_APPDETAIL_URL = HOST + API_VERSION + AD_APPDETAIL;
    public static final String AD_SPLASH_URL = HOST + API_VERSION + AD_SPLASH;

    /**
     * Builds a new map on each call; app and ch are stored as given, so a null product id or
     * channel becomes a null value in the map.
     */
    public static HashMap<String, String> requestParams(final Context context, final String app, final String ch) {
        final HashMap<String, String> params = new HashMap<String, String>();
        // No device values can be read without a context, so an empty map is returned instead of
        // null.
        if (context == null) {
            return params;
        }

        // An Exception or Error from any lookup stops filling at that point, and the map is still
        // returned with the keys put before the failure.
        try {
            params.put("app", app);// 产品唯一标识
            params.put("ver", (CtxUtil.getAppVersionCode(context)) + "");// 版本号
            params.put("ch", ch);// 渠道号
            params.put("did", DeviceUtil.getUniqueID(context));// 设备号
            params.put("appPackageName", context.getPackageName());
            // Height comes first, then width: a 1080 by 1920 portrait screen gives "1920*1080".
            params.put("resolution", DeviceUtil.getRealDisplayH(context) + "*" + DeviceUtil.getDisplayW(context));
            params.put("osName", "Android");
            params.put("device_brand", Build.BRAND);
            params.put("osVer", Build.VERSION.SDK);// 系统版本
            params.put("ct", DeviceUtil.getNetworkTypeYD(context) + "");// 联网方式取值集合
            // The dct key is added only when the network type value is 3; otherwise the key is
            // absent.
            if (DeviceUtil.getNetworkTypeYD(context) == 3) {
                params.put("dct", DeviceUtil.getMobleNetworkType(context) + "");// 移动联网方式取值集合
            }
            params.put("dn", DeviceUtil.getDeviceModel()); // 手机型号
            params.put("z", GeneralUtil.getTimeZone()); // 手机时区，如"+0800"
            params.put("o", "p"); // 手机横竖屏 手机竖屏为p
            params.put("sc_a", DeviceUtil.getDisplayDensity(context) + ""); // 屏幕像素密度
            // Each SIM operator field is added only when it is non-empty, so the server sees a
            // missing key rather than a blank value.
            if (!TextUtils.isEmpty(DeviceUtil.getMCC(context))) {
                params.put("mcc", DeviceUtil.getMCC(context)); // 运营商地区编码
            }
            if (!TextUtils.isEmpty(DeviceUtil.getMNC(context))) {
                params.put("mnc", DeviceUtil.getMNC(context)); // 运营商网络编码
            }
            if (!TextUtils.isEmpty(DeviceUtil.getSimCountryIso(context))) {
                params.put("iso", DeviceUtil.getSimCountryIso(context)); // 运营商国家ISO代码
            }
            if (!TextUtils.isEmpty(DeviceUtil.getSimOperatorName(context))) {
                params.put("cn", DeviceUtil.getSimOperatorName(context)); // 运营商名称代码
            }
            // A value of -1 means there is no cell id, and the cid key is then left out.
            if (DeviceUtil.getCid(context) != -1) {
                params.put("cid", DeviceUtil.getCid(context) + ""); // 基站编码
            }

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return params;
    }
}
