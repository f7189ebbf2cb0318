/*
 * Wraps a loaded express ad view as a DataRef whose text and URL getters return empty strings and
 * whose isApp returns false. Its content reaches callers only through the view returned by
 * getExpressView.
 */
package com.ixdetro.ad.gdt;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.ixdetro.ad.DataRef;
import com.qq.e.ads.nativ.NativeExpressADView;

public class AdDataRefExpressGdt extends DataRef {
    private final NativeExpressADView expressADView;

    public AdDataRefExpressGdt(@NonNull NativeExpressADView expressADView) {
        this.expressADView = expressADView;
    }

    @NonNull
    @Override
    public String getPlatform() {
        return "";
    }

    @NonNull
    @Override
    public String getTitle() {
        return "";
    }

    @NonNull
    @Override
    public String getSubTitle() {
        return "";
    }

    @NonNull
    @Override
    public String getImgUrl() {
        return "";
    }

    @NonNull
    @Override
    public String getLogoUrl() {
        return "";
    }

    @Override
    public boolean isApp() {
        return false;
    }

    @Override
    public void handleClick(@NonNull ViewGroup view) {

    }

    @Override
    public void handleView(@NonNull ViewGroup view) {
        // Rendering starts when a host view group is passed in, but the group itself is not used
        // here.
        expressADView.render();
    }

    @Nullable
    @Override
    public View getExpressView() {
        return expressADView;
    }
}
