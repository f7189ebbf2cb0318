/*
 * Reads ad settings from the server config map held by ConfigMapLoader. Each accessor picks a key
 * in that map and decodes its JSON string through JsonUtils. The result is an appkey map, a
 * sort-order list per ad position, or a sub-key map per position. isDisable decides blocking from
 * the disable_channel and disable_version entries. Nothing is cached here, so every call reads the
 * loader's current map.
 */
package com.ixdetro.ad.onlineconfig;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ixdetro.ad.config.ConfigMapLoader;
import com.ixdetro.ad.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class IxdetroOnlineConfig implements AdConst {

    private IxdetroOnlineConfig(){

    }

    /**
     * Comment has no sort key or sub-key, so getSort and getSubKeyMap give empty results for it.
     */
    public enum PosType {
        Splash, Appwall, ListRaw,HomeRect,DetailRaw,Comment,AppStartPopWindow,Float,ListRawVertical
    }


    public static Map<String, String> getAppKey() {
        return JsonUtils.getKeyMap(getConfig().get("appkey"));
    }

    /**
     * 获取appkey
     *
     * @param key
     * @return 当key为空时，返回空
     */
    public static String getAppKey(String key) {
        // A null key returns null before the config map is read.
        if (key == null) {
            return null;
        }
        return (String) JsonUtils.getKeyMap(getConfig().get("appkey")).get(key);
    }

    @NonNull
    public static ArrayList<String> getSort(PosType type) {

        // Maps each position to its config key with a _sort suffix. A null type or Comment leaves
        // the key null.
        String adcodeJson = null;

        if (type == PosType.Splash) {
            adcodeJson = "pos_splash_sort";
        } else if (type == PosType.Appwall) {
            adcodeJson = "pos_appwall_sort";
        } else if (type == PosType.ListRaw) {
            adcodeJson = "pos_list_raw_sort";
        } else if(type == PosType.ListRawVertical){
            adcodeJson = "pos_list_raw_vertical_sort";
        } else if (type == PosType.HomeRect) {
            adcodeJson = "pos_home_rect_sort";
        } else if (type == PosType.DetailRaw) {
            adcodeJson = "pos_detail_raw_sort";
        } else if (type == PosType.AppStartPopWindow) {
            adcodeJson = "pos_appstart_sort";
        }else if(type == PosType.Float){
            adcodeJson = "pos_floatwindow_sort";

        }

        // Returns a new empty list rather than null, so the @NonNull contract holds for unmapped
        // positions.
        if(adcodeJson==null){
            return new ArrayList<String>();
        }

        return JsonUtils.getList(getConfig().get(adcodeJson));
    }


    public static HashMap<String, String> getSubKeyMap(PosType type) {
        String adcodeJson = null;

        if (type == PosType.Splash) {
            adcodeJson = "pos_splash";
        } else if (type == PosType.Appwall) {
            adcodeJson = "pos_appwall";
        } else if (type == PosType.ListRaw) {
            adcodeJson = "pos_list_raw";
        } else if(type == PosType.ListRawVertical){
            adcodeJson = "pos_list_raw_vertical";
        } else if (type == PosType.HomeRect) {
            adcodeJson = "pos_home_rect";
        } else if (type == PosType.DetailRaw) {
            adcodeJson = "pos_detail_raw";
        } else if (type == PosType.AppStartPopWindow) {
            adcodeJson = "pos_appstart";
        } else if(type == PosType.Float){
            adcodeJson = "pos_floatwindow";
        }

        // Unmapped positions get a new empty map. Mapped ones decode their key's JSON string
        // through JsonUtils.
        if (adcodeJson == null) {
            return new HashMap<>();
        }
        Map<String, String> map = getConfig();
        return JsonUtils.getKeyMap(map.get(adcodeJson));
    }

    @NonNull
    public static Map<String, String> getConfig() {
        return ConfigMapLoader.getInstance().getResponseMap();
    }

    /**
     * 是否屏蔽，以屏蔽区域为标准
     *
     * @param curChannel
     * @param curVersion
     * @return
     */
    public static boolean isDisable(String curChannel, String curVersion) {

        String chans = getConfig().get("disable_channel");
        String vers = getConfig().get("disable_version");
        List cs = JsonUtils.getList(chans);

        // Blocks only when the version matches exactly and the channel either equals the whole
        // disable_channel string or is an element of its decoded list. With disable_version "2.1"
        // and disable_channel ["a","b"], channel "b" is blocked on 2.1 but not on 2.2. When
        // disable_version is missing, only a null curVersion passes the version test.
        boolean needBlock = TextUtils.equals(vers, curVersion) && (TextUtils.equals(curChannel, chans) || cs.contains(curChannel));
        return needBlock;
    }

}
