/*
 * Keeps the latest splash ads in a process-wide singleton and picks which one to show.
 * resetDBIxdetro takes a response, stores its ad list in memory and passes the ads and the
 * third-party configs to DBDiskCache for saving. getCurrentSplashAd scans a given list for the
 * first ad that is valid and, if it is an app ad, not yet installed.
 */
package com.ixdetro.ad.ixdetro;

import android.content.Context;
import android.text.TextUtils;

import com.ixdetro.AdvSDK.bean.ThirdConfigBean;
import com.ixdetro.AdvSDK.util.CtxUtil;
import com.ixdetro.ad.bean.ixdetro.AdSplashBean;
import com.ixdetro.ad.bean.ixdetro.AdSplashRespBean;

import java.util.List;
import java.util.Map;

public class DBSplash {
    private static final String tag = "DBSplash";

    private List<AdSplashBean> mSplashBeans;

    private DBSplash() {

    }

    /**
     * The JVM creates the instance when DBSplashHolder is first loaded, which happens on the first
     * call here.
     */
    private static DBSplash getInstance() {
        return DBSplashHolder.INSTANCE;
    }

    public static void resetDBIxdetro(Context ctx, AdSplashRespBean mAdRespBean) {
        // A missing response or response body leaves both the memory list and the disk cache
        // unchanged.
        if (mAdRespBean == null || mAdRespBean.getRes() == null)
            return;
        List<AdSplashBean> ads = mAdRespBean.getRes().getAd();
        Map<String, ThirdConfigBean> thirdConfigs = mAdRespBean.getRes().getThird();
        // The memory list is replaced before DBDiskCache is called, so getAdSplashBeans returns
        // the new ads even if saving throws.
        DBSplash.getInstance().setSplashBeans(ads);
        DBDiskCache
                .exceuteSplashSaveTask(ctx, ads, thirdConfigs);
    }

    public static AdSplashBean getAdSplashBean(Context ctx, List<AdSplashBean> mBeans) {
        return getInstance().getCurrentSplashAd(ctx, mBeans);
    }

    /**
     * 判断是否能展示开屏广告
     */
    public AdSplashBean getCurrentSplashAd(Context ctx, List<AdSplashBean> mBeans) {
        // Works on the list passed in, not on the stored mSplashBeans. List order sets priority.
        // Returns null when the list is null or empty, or when every ad is invalid or is an
        // installed app.
        if (mBeans == null)
            return null;
        for (AdSplashBean bean : mBeans) {
            if (!bean.isValidAd()) {
                continue;//判断生效时间
            }
            if (!bean.isApk()) {
                return bean;//非app 直接展示开屏广告
            } else { // app 判断是否已经安装
                if (isInstall(ctx, bean)) {
                    continue; //app 已经安装了跳过
                }
                return bean;
            }

        }
        return null;
    }

    public List<AdSplashBean> getSplashBeans() {
        return mSplashBeans;
    }

    public void setSplashBeans(List<AdSplashBean> mSplashBeans) {
        this.mSplashBeans = mSplashBeans;
    }

    private static class DBSplashHolder {
        public static final DBSplash INSTANCE = new DBSplash();
    }

    public static List<AdSplashBean> getAdSplashBeans() {
        return DBSplash.getInstance().getSplashBeans();
    }

    /**
     * Returns false when the context, the bean or the package name is missing, so an app ad with
     * no package never counts as installed and can still be shown.
     */
    public static boolean isInstall(Context ctx, AdSplashBean bean) {
        return (ctx != null && bean != null && !TextUtils.isEmpty(bean.getPkg())
                && CtxUtil.checkApkExist(ctx, bean.getPkg()));
    }
}
