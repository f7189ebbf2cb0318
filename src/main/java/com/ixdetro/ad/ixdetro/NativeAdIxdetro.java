/*
 * Fetches native ads over HTTP through Kalle and serves them from the queue inherited from
 * AbsNativeAd. getData takes one pooled ad and, when the throttle allows and fewer than three
 * remain, asks loadData for enough ads to refill the pool to three. loadData builds the request
 * from default params plus the sub key and limit, parses the "ads" array and hands the result to
 * handleSuccess.
 */
package com.ixdetro.ad.ixdetro;

import android.content.Context;
import android.support.annotation.Nullable;

import com.ixdetro.ad.AbsNativeAd;
import com.ixdetro.ad.ixdetro.entity.AdDataRef;
import com.ixdetro.ad.config.AdResult;
import com.ixdetro.ad.config.StringCallback;
import com.ixdetro.ad.config.Utils;
import com.ixdetro.ad.nativead.request.UrlParseUtil;
import com.ixdetro.ad.utils.Logger;
import com.yanzhenjie.kalle.Kalle;
import com.yanzhenjie.kalle.simple.SimpleResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * adesk原生广告
 */

public class NativeAdIxdetro extends AbsNativeAd {

    @Override
    public void loadData(@Nullable Context context, int onceMax) {

        HashMap<String, String> defaultParams = UrlParseUtil.createDefaultParams(context);
        if (defaultParams != null) {
            // mConfig comes from init, which must run before loading; its subKey is sent as posid.
            defaultParams.put("posid", mConfig.subKey);//封装子平台广告位
            defaultParams.put("limit", "" + onceMax);
        }
        String finalUrl = UrlParseUtil.parseURL("http://service.ad.ixdetro.com/v3/ad", defaultParams);
        StringCallback<String> stringHttpCallback = new StringCallback<String>(Utils.getContext()) {
            @Override
            public void onResponse(SimpleResponse<String, String> response) {
                List<AdDataRef> dataRefs = new ArrayList<>();
                if (response.isSucceed()) {
                    String s = response.succeed();
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        JSONArray arr = jsonObject.optJSONArray("ads");
                        // Entries for which parseData returns null are skipped. An exception ends
                        // parsing but keeps the ads already collected.
                        for (int i = 0; i < arr.length(); i++) {

                            JSONObject json = arr.optJSONObject(i);
                            AdDataRef dataRef = AdDataRef.parseData(json.toString());
                            if (dataRef != null) {
                                dataRefs.add(dataRef);
                            }
                        }

                    } catch (Exception e) {
                        Logger.e("ixdetro广告数据解析失败: " + e);
                    }
                }
                // A failed response also ends here with an empty list, which resets the shared
                // interval to 500 ms and logs that no ads came back.
                handleSuccess(mConfig.platform, dataRefs);
            }
        };
        Kalle.get(finalUrl).perform(stringHttpCallback);
    }


    @Nullable
    @Override
    public AdResult getData(@Nullable Context context) {
        if (context == null) {
            Logger.e("gdt取出广告被终止,当前上下文已被销毁");
            return null;
        }
        //如果池中有，直接取出并返回
        AdResult result = linkedQueue.poll();

        //如果池中不足3条,并且过久没请求数据了,那就请求数据
        if (!isFast() && linkedQueue.size() < 3) {
            loadData(context, 3 - linkedQueue.size());
        }
        return result;
    }
}
