/*
 * Reads the ad-dialog settings once, at construction, from the remote config map and the
 * last-shown time from shared preferences. isShow allows the dialog at most once per day, and
 * rewriteTime records a showing both in memory and on disk. getNextLink cycles through the
 * comma-separated links, keeping its position in a multi-process MMKV store so that it persists
 * across instances and processes.
 */
package com.ixdetro.picasso;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ark.dict.ConfigMapLoader;
import com.tencent.mmkv.MMKV;

import java.util.Date;
import java.util.Map;

//广告dialog弹窗展示配置
public class DialogConfig {
    private boolean enable;//配置是否可以展示广告弹窗
    private boolean show;//是否展示广告弹窗
    private long time;//上次展示广告弹窗时间
    private String img;
    private String[] links;

    public DialogConfig(Context context) {
        Map<String, String> map = ConfigMapLoader.getInstance().getResponseMap();
        // A missing key gives null, which Boolean.parseBoolean turns into false.
        enable = Boolean.parseBoolean(map.get("ad_dialog_enable"));
        show = Boolean.parseBoolean(map.get("ad_dialog_show"));

        SharedPreferences sp = context.getSharedPreferences("dialog_config", Context.MODE_PRIVATE);
        time = sp.getLong("ad_dialog_date", 0);

        img = map.get("ad_dialog_img");

        String links = map.get("ad_dialog_links");
        // Splitting a string made only of commas, such as ",,", yields an empty array, so the
        // whole raw string is kept as the single link. A null or empty value becomes {""}. Either
        // way links is never empty.
        if (!TextUtils.isEmpty(links)) {
            this.links = links.split(",");
            if(this.links.length == 0){
                this.links = new String[]{links};
            }
        } else {
            this.links = new String[]{""};
        }
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isShow() {
        if (enable) {
            // A zero timestamp means the dialog was never shown, and then this returns true even
            // when the show flag is false.
            if (time == 0) {
                return true;
            } else {
                long now = new Date().getTime();

                long days1 = getDaysOfTime(now);
                long days2 = getDaysOfTime(time);

                // Whole-day numbers must differ, so showing at 23:59 and checking at 00:01 the
                // next UTC day passes.
                boolean a = days1 > days2;

                if (a) {
                    return show;
                }
            }
        }
        return false;
    }

    public void rewriteTime(Context context){
        time = new Date().getTime();
        context.getSharedPreferences("dialog_config", Context.MODE_PRIVATE)
                .edit()
                .putLong("ad_dialog_date", time)
                .apply();
    }

    private long getDaysOfTime(long time) {
        // Integer division by 86,400,000 ms gives the UTC day since the epoch, e.g. 90,000,000 →
        // day 1.
        return time / (60 * 60 * 24 * 1000);
    }

    public String getImg() {
        return img == null ? "" : img;
    }

    //链接循环，此方法会切换下一个
    public String getNextLink(Context context) {
        MMKV mmkv = MMKV.mmkvWithID("dialog_config", MMKV.MULTI_PROCESS_MODE);
        // The stored index defaults to -1, so the first call yields 0. With 3 links a stored 2
        // wraps to 0, and a stale index left from a longer list also resets to 0.
        int linkId = mmkv.decodeInt("ad_link_id", -1) + 1;

        if (linkId >= links.length) {
            linkId = 0;
        }

        mmkv.encode("ad_link_id", linkId);

        if (links.length > linkId) {
            return links[linkId];
        } else {
            return "";
        }
    }
}
