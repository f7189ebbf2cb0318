/*
 * Adapts a native ad data object to the DataRef interface. Each null title, description, URL or
 * image list becomes an empty value so the getters keep their non-null contract. Clicks and
 * exposures are forwarded to the ad object together with the container view the caller passes.
 */
package com.ixdetro.ad.gdt;

import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.ixdetro.ad.DataRef;
import com.qq.e.ads.nativ.NativeADDataRef;

import java.util.ArrayList;
import java.util.List;

/**
 * 广点通广告包装类
 */
public class AdDataRefGdt extends DataRef {
    private final NativeADDataRef mNativeADDataRef;

    public AdDataRefGdt(@NonNull NativeADDataRef mNativeADDataRef) {
        this.mNativeADDataRef = mNativeADDataRef;
    }

    @NonNull
    @Override
    public String getPlatform() {
        return "gdt";
    }

    @NonNull
    @Override
    public String getTitle() {
        String title = mNativeADDataRef.getTitle();
        return title == null ? "" : title;
    }

    @NonNull
    @Override
    public String getSubTitle() {
        String desc = mNativeADDataRef.getDesc();
        return desc == null ? "" : desc;
    }

    @NonNull
    @Override
    public String getImgUrl() {
        String img = mNativeADDataRef.getImgUrl();
        return img == null ? "" : img;
    }

    @NonNull
    @Override
    public String getLogoUrl() {
        String logo = mNativeADDataRef.getIconUrl();
        return logo == null ? "" : logo;
    }

    @NonNull
    @Override
    public List<String> getImgUrls() {
        List<String> imgList = mNativeADDataRef.getImgList();
        // A null list is replaced with a fresh empty list, while a non-null list is returned as
        // is.
        return imgList == null ? new ArrayList<String>() : imgList;
    }

    @NonNull
    @Override
    public String getPkgName() {
        // Always empty, because the package name is not read from the ad object.
        String pkg = "";
        return pkg;
    }

    @Override
    public boolean isApp() {
        return mNativeADDataRef.isAPP();
    }

    @Override
    public void handleClick(@NonNull ViewGroup view) {
        mNativeADDataRef.onClicked(view);
    }

    @Override
    public void handleView(@NonNull ViewGroup view) {
        // Exposure is reported on every call, and the wrapper keeps no flag to stop repeats.
        mNativeADDataRef.onExposured(view);
    }
}
