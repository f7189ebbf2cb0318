/*
 * Gives one way to place a banner ad or a native ad into a container and report whether an ad was
 * filled. create() builds the SDK object and its listener, and refresh() asks it to load, so
 * create() must run first. GDT adds a banner view straight to the frame, and LeiBao fills an
 * inflated layout with a native ad. Both hide the frame on failure, show it on success and pass
 * the result to an optional Callback.
 */
package com.nordebex.wallpaper.library;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.adsdk.nativead.NativeAdManagerMini;
import com.cmcm.baseapi.ads.INativeAd;
import com.cmcm.baseapi.ads.INativeAdLoaderListener;
import com.nordebex.wallpaper.R;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.squareup.picasso.Picasso;

public interface AdFactory {

    int AD_GDT = 0x01;
    int AD_LEIBAO = 0x02;

    void create(ViewGroup frame, Callback callback);
    void refresh();

    public interface Callback {
        /**
         * Receives true when an ad was shown and false when none was filled; LeiBao makes no call
         * when the loaded ad is null.
         */
        void onAdFill(boolean succeeded);
    }

    public static class GDT implements AdFactory {

        public static final String appId = "YOUR_GDT_APP_ID";
        String unitId;
        BannerView bv;

        public GDT(String unitId) {
            this.unitId = unitId;
        }

        @Override
        public void create(final ViewGroup frame, final Callback callback) {
            // Casts the frame's context to Activity, so the frame must belong to an Activity.
            bv = new BannerView((Activity) frame.getContext(), ADSize.BANNER, appId, unitId);
            frame.addView(bv);
            // Sets the SDK's own reload interval to 30; refresh() loads an ad on demand.
            bv.setRefresh(30);
            bv.setADListener(new AbstractBannerADListener() {
                @Override
                public void onNoAD(int code) {
                    Log.i("AD_GDT", "BannerNoAD，eCode=" + code);
                    // Hides the container so that no empty space remains.
                    frame.setVisibility(View.GONE);
                    if (callback != null) {
                        callback.onAdFill(false);
                    }
                }
                @Override
                public void onADReceiv() {
                    Log.i("AD_GDT", "ONBannerReceive");
                    frame.setVisibility(View.VISIBLE);
                    if (callback != null) {
                        callback.onAdFill(true);
                    }
                }
            });
        }

        @Override
        public void refresh() {
            bv.loadAD();
        }
    }

    public static class LeiBao implements AdFactory {

        String unitId;
        NativeAdManagerMini nativeAd;
        INativeAd oldAd;
        /**
         * A value of 0 leaves the body's line limit as the layout sets it; a positive value caps
         * it.
         */
        int bodyMaxLine = 0;

        public LeiBao(String unitId) {
            this(unitId, 0);
        }

        public LeiBao(String unitId, int bodyMaxLine) {
            this.unitId = unitId;
            this.bodyMaxLine = bodyMaxLine;
        }

        @Override
        public void create(final ViewGroup frame, final Callback callback) {
            nativeAd = new NativeAdManagerMini(frame.getContext(), unitId);
            nativeAd.setNativeAdListener(new INativeAdLoaderListener() {
                @Override
                public void adLoaded() {
                    Log.i("AD_LB", "adLoaded");
                    INativeAd ad = nativeAd.getAd();

                    // Each load replaces the previous content instead of stacking layouts.
                    if (frame.getChildCount() > 0) {
                        frame.removeAllViews();
                    }

                    if (ad != null) {
                        // With frame as the root, inflate attaches the layout and returns frame,
                        // so the lookups below search inside the frame.
                        View mNativeAdView = View.inflate(frame.getContext(), R.layout.ad_leibao, frame);

                        String iconUrl = ad.getAdIconUrl();
                        ImageView big_iv_icon = (ImageView) mNativeAdView.findViewById(R.id.big_iv_icon);
                        // Picasso loads the icon asynchronously, and only when a URL exists.
                        if (iconUrl != null) {
                            Picasso.with(frame.getContext()).load(iconUrl).into(big_iv_icon);
                        }
                        // the cover image URL may be empty
                        String mainImageUrl = ad.getAdCoverImageUrl();
                        if (!TextUtils.isEmpty(mainImageUrl)) {
                            ImageView iv_main = (ImageView) mNativeAdView.findViewById(R.id.iv_main);
                            // The main image view is made visible only for a non-empty URL.
                            iv_main.setVisibility(View.VISIBLE);
                            Picasso.with(frame.getContext()).load(mainImageUrl).into(iv_main);
                        }
                        Log.e("URL", mainImageUrl != null ? mainImageUrl : "mainImageUrl is null");

                        TextView big_main_title = (TextView) mNativeAdView.findViewById(R.id.big_main_title);
                        TextView big_sub_title = (TextView) mNativeAdView.findViewById(R.id.big_sub_title);
                        Button big_btn_install = (Button) mNativeAdView.findViewById(R.id.big_btn_install);
                        TextView text_body = (TextView) mNativeAdView.findViewById(R.id.text_body);

                        big_main_title.setText(ad.getAdTitle());

                        // The subtitle becomes visible only for non-empty text; setText still
                        // runs, so old text is replaced.
                        if (ad.getAdSocialContext() != null) {
                            if (ad.getAdSocialContext().length() > 0)
                                big_sub_title.setVisibility(View.VISIBLE);
                        }
                        big_sub_title.setText(ad.getAdSocialContext());


                        if (ad.getAdBody() != null) {
                            if (ad.getAdBody().length() > 0) {
                                text_body.setVisibility(View.VISIBLE);
                            }
                        }
                        text_body.setText(ad.getAdBody());
                        if (bodyMaxLine > 0) {
                            text_body.setMaxLines(bodyMaxLine);
                        }

                        big_btn_install.setText(ad.getAdCallToAction());

                        // Unregisters the previous ad so that only the current one reacts to taps
                        // on the reused frame.
                        if (oldAd != null) {
                            oldAd.unregisterView();
                        }

                        oldAd = ad;
                        // Registers the whole frame as the area that responds to taps.
                        ad.registerViewForInteraction(mNativeAdView);
                        frame.setVisibility(View.VISIBLE);

                        if (callback != null) {
                            callback.onAdFill(true);
                        }
                    }
                }

                @Override
                public void adFailedToLoad(int i) {
                    Log.i("AD_LB", "Ad failed to load errorCode:" + i);
                    frame.setVisibility(View.GONE);
                    if (callback != null) {
                        callback.onAdFill(false);
                    }
                }

                @Override
                public void adClicked(INativeAd iNativeAd) {
                    // Clicks are only logged.
                    Log.i("AD_LB", "adClicked");
                }
            });
        }

        @Override
        public void refresh() {
            // Leads to adLoaded or adFailedToLoad on the listener set in create().
            nativeAd.loadAd();
        }
    }

}
