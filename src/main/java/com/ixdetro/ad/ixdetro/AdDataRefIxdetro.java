/*
 * Adapts one parsed AdDataRef to the DataRef interface used for display. The getters return its
 * name, description, image and logo fields as they are, and isApp compares its type with the apk
 * constant. handleView and handleClick report a show or a click by sending one HTTP GET through
 * Kalle to each tracking URL. When the entity carries no tracking list, the superclass lists are
 * used instead.
 */
package com.ixdetro.ad.ixdetro;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.ixdetro.ad.DataRef;
import com.ixdetro.ad.ixdetro.entity.AdDataRef;
import com.ixdetro.ad.config.StringCallback;
import com.ixdetro.ad.config.Utils;
import com.yanzhenjie.kalle.Kalle;
import com.yanzhenjie.kalle.simple.SimpleResponse;

import java.util.List;

/**
 * 为了隔离不同平台的Bean,把公共的抽出来进行显示
 */
public class AdDataRefIxdetro extends DataRef {
    private final AdDataRef mAdDataRef;
    public static final String AD_TYPE_WEB = "web";
    public static final String AD_TYPE_APK = "apk";
    public static final String AD_TYPE_DISPLAY = "display";

    public AdDataRefIxdetro(@NonNull AdDataRef dataRef) {
        mAdDataRef = dataRef;
    }

    /**
     * 标题
     *
     * @return 标题
     */
    @Override
    @NonNull
    public String getTitle() {
        return mAdDataRef.name;
    }

    /**
     * 详情
     *
     * @return 详情
     */
    @Override
    @NonNull
    public String getSubTitle() {
        return mAdDataRef.desc;
    }

    /**
     * 大图
     *
     * @return 大图
     */
    @Override
    @NonNull
    public String getImgUrl() {
        return mAdDataRef.imgLarge;
    }

    /**
     * logo 小图标
     *
     * @return logo
     */
    @Override
    @NonNull
    public String getLogoUrl() {
        return mAdDataRef.imgLogo;
    }

    @Override
    public boolean isApp() {
        return TextUtils.equals(mAdDataRef.type, AdDataRefIxdetro.AD_TYPE_APK);//是否为app
    }

    public String getType() {
        return mAdDataRef.type;
    }

    /**
     * 展示的上报
     *
     * @param containerView adContainer
     */
    @Override
    public void handleView(@NonNull ViewGroup containerView) {
        // containerView is not used. Each URL is requested once per call, so calling handleView
        // twice reports the show twice.
        List<String> showUrls = getAnalysisShowUrls();
        for (String showUrl : showUrls) {
            request(showUrl);
        }
    }

    /**
     * 点击的上报
     *
     * @param containerView view 没啥用
     */
    @Override
    public void handleClick(@NonNull ViewGroup containerView) {
        // As with shows, the view is ignored and every click URL gets its own GET on each call.
        List<String> clickUrls = getAnalysisClickUrls();
        for (String clickUrl : clickUrls) {
            request(clickUrl);
        }
    }

    public void request(String url) {
        // The callback ignores the response, so reporting is fire-and-forget: a failed request is
        // neither retried nor logged here.
        StringCallback<String> stringHttpCallback = new StringCallback<String>(Utils.getContext()) {
            @Override
            public void onResponse(SimpleResponse<String, String> response) {

            }
        };
        Kalle.get(url).perform(stringHttpCallback);
    }

    /**
     * 本次上传的url
     *
     * @return 上传url
     */
    @Override
    @NonNull
    public List<String> getAnalysisShowUrls() {
        List<String> showEvent = mAdDataRef.showEvent;
        // Only a null list falls back to the superclass; an empty list is returned as is and sends
        // nothing.
        if (showEvent != null) {
            return showEvent;
        }
        return super.getAnalysisShowUrls();
    }

    /**
     * 本次点击上传的url
     *
     * @return 点击上传url
     */
    @Override
    @NonNull
    public List<String> getAnalysisClickUrls() {
        // The same null-only fallback applies to click URLs as to show URLs.
        List<String> clickEvent = mAdDataRef.clickEvent;
        if (clickEvent != null) {
            return clickEvent;
        }
        return super.getAnalysisClickUrls();
    }

    @NonNull
    @Override
    public String getPlatform() {
        return "ixdetro";
    }

}
