/*
 * Copies display fields out of one ad source in a constructor and routes clicks and exposures back
 * to that source. onExposured reports a show and sets isShow. onClicked sends a click action and
 * then either runs the native ad's click handling or hands a parent ViewGroup to
 * DataRef.handleClick. Both event methods resolve that parent the same way: the view itself when
 * it is a ViewGroup, otherwise its parent.
 */
package com.ixdetro.picasso.model.bean.ad;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.ixdetro.ad.DataRef;
import com.ixdetro.ad.bean.ixdetro.AdBean;
import com.ixdetro.ad.nativead.model.IxdetroNativeAd;
import com.ixdetro.ad.utils.Logger;
import com.ixdetro.picasso.Const;
import com.ixdetro.picasso.model.manager.UserActionManager;
import com.ixdetro.picasso.util.AdUtil;
import com.ixdetro.picasso.util.UmengAnaUtil;
import com.ixdetro.picasso.view.common.web.WebActivity;
import com.qq.e.ads.nativ.NativeExpressADView;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Display data for one ad from either a DataRef or an IxdetroNativeAd; which field is set decides
 * the click and exposure paths.
 */
public class AdParseBean implements Serializable {
    private String title;
    private String desc;
    private String logoImgURL;
    private String contentImgURL;
    private String btnTitle;
    public DataRef mDataRef;
    public IxdetroNativeAd mIxdetroAd;

    /**
     * Set to true by onExposured for either ad source; nothing here resets it.
     */
    public boolean isShow;

    /**
     * Leaves both sources null, so onClicked only sends the click action and onExposured does
     * nothing beyond its null check.
     */
    public AdParseBean(){

    }

    public AdParseBean(@Nullable DataRef gdAd){
        this.mDataRef = gdAd;
        if(gdAd == null)return;
        title = gdAd.getTitle();
        logoImgURL = gdAd.getLogoUrl();
        contentImgURL = gdAd.getImgUrl();
        // The button label depends on whether the ad is an app.
        btnTitle = gdAd.isApp() ? "下载" : "浏览";
        desc = gdAd.getSubTitle();
    }

    public AdParseBean(IxdetroNativeAd ixdetroNativeAd){
        this.mIxdetroAd = ixdetroNativeAd;
        if(ixdetroNativeAd == null)return;
        title = ixdetroNativeAd.getName();
        logoImgURL = ixdetroNativeAd.getImageLogo();
        desc = ixdetroNativeAd.getDesc();
        contentImgURL = ixdetroNativeAd.getImage();
        btnTitle = ixdetroNativeAd.getBtnName();
        // In debug builds the title gets a suffix so ads from this source can be told apart on
        // screen.
        if(Const.PARAMS.DEBUG){
            title += "-ixdetro";
        }
    }

    /**
     * Built from the same fields the getters read, with getId as the id.
     */
    public String toJsonString(){
        HashMap map = new HashMap();
        map.put("id",getId());
        map.put("title",title);
        map.put("desc",desc);
        map.put("btnTitle",btnTitle);
        map.put("logoImgURL",logoImgURL);
        map.put("contentImgURL",contentImgURL);
        return new JSONObject(map).toString();
    }

    /**
     * The id is the two URLs joined, e.g. "a.png" and "b.png" give "a.pngb.png"; a null URL
     * contributes the text "null".
     */
    public String getId(){
        return logoImgURL + contentImgURL;
    }

    /**
     * Appending "" turns a null title into the string "null" instead of returning null.
     */
    public String getTitle() {
        return title + "";
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Same null-to-"null" conversion as getTitle.
     */
    public String getDesc() {
        return desc + "";
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Maps the text "null" in any letter case to an empty string; a real null is still returned as
     * null.
     */
    public String getLogoImgURL() {
        return "null".equalsIgnoreCase(logoImgURL) ? "" : logoImgURL;
    }

    public String getContentImgURL(){
        return null;
    }

    public void onClicked(View view){
        if(view == null)return;
        UserActionManager.sendClickAdAction(view.getContext());
        if(mIxdetroAd != null){
            handleIxdetroClick(view.getContext(),mIxdetroAd);
            UmengAnaUtil.anaAd(view.getContext(), "ixdetro","click");
        }
        ViewGroup parent = null;
        if(view instanceof ViewGroup){
            parent = (ViewGroup) view;
        }else{
            // Throws ClassCastException if the parent is not a ViewGroup; a view with no parent
            // leaves parent null and skips the DataRef click.
            ViewGroup viewParent = (ViewGroup) view.getParent();
            if(viewParent != null){
                parent = viewParent;
            }
        }
        if (mDataRef != null && parent != null) {
            mDataRef.handleClick(parent);
        }

    }

    public void onExposured(View view){
        if(view == null)return;
        ViewGroup parent = null;
        if(view instanceof ViewGroup){
            parent = (ViewGroup) view;
        }else{
            ViewGroup viewParent = (ViewGroup) view.getParent();
            if(viewParent != null){
                parent = viewParent;
            }
        }
        if(mIxdetroAd != null){
            mIxdetroAd.adShow(view.getContext());
            isShow = true;
            Logger.i("曝光---ixdetro,自渲染");
            UmengAnaUtil.anaAd(view.getContext(), "ixdetro","show");
        }
        if(mDataRef != null){
            UmengAnaUtil.anaAd(view.getContext(), mDataRef.getPlatform(),"show");
            View expressView = mDataRef.getExpressView();
            isShow = true;
            // With no express view the ad is self-rendered and DataRef binds it to the parent; a
            // NativeExpressADView is rendered instead, and any other express view is only logged.
            if(expressView == null){
                Logger.i("曝光---"+mDataRef.getPlatform()+",自渲染");
                if (parent != null) {
                    mDataRef.handleView(parent);
                }
            }else if(expressView instanceof NativeExpressADView){
                NativeExpressADView gdtView = (NativeExpressADView) expressView;
                gdtView.render();
                Logger.i("曝光---"+mDataRef.getPlatform()+",gdt模板");
            }else{
                Logger.i("曝光---"+mDataRef.getPlatform()+",ydt模板");
            }
        }
    }

    /**
     * Reports the click to the ad, then opens the target either as an APK download tagged with ad
     * position "ixdetro" or as a web page; an ad that is neither gets only the click report.
     */
    private void handleIxdetroClick(Context context, IxdetroNativeAd ixdetroNativeAd){
        if(ixdetroNativeAd == null)return;
        ixdetroNativeAd.adClick(context);
        // Only called with mIxdetroAd, so the field and the argument are the same object here.
        if(mIxdetroAd.isApk()){
            String app_title = mIxdetroAd.getName();
            String app_uuid = mIxdetroAd.getId();
            String app_url = mIxdetroAd.getTarget();
            AdBean bean = new AdBean();
            bean.setAdPos("ixdetro");
            AdUtil.downloadApk(context, app_uuid, app_url, app_title, bean);
            Logger.i("app title = " + app_title);
        }else if(mIxdetroAd.isWeb()){
            WebActivity.launch(context,mIxdetroAd.getTarget());
        }
    }

    public void onDestroy() {

    }
}
