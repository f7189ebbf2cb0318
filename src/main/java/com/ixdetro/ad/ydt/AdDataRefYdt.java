/*
 * Adapts one ad response from the "ydt" platform to the shared DataRef interface, and handles its
 * impression, click, download and install flow. Every accessor reads only the first entry of the
 * response's metaGroup and falls back to an empty string or list when there is none. A click
 * builds the final URL and then branches on isApp(). Web ads open WebActivity. App ads fetch a
 * JSON click response, report the click, download the APK through FileDownloader and then install
 * it. Each step reports its event through the shared YdtUtils instance.
 */
package com.ixdetro.ad.ydt;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ixdetro.ad.DataRef;
import com.ixdetro.ad.config.Utils;
import com.ixdetro.ad.utils.AppUtils;
import com.ixdetro.ad.utils.InstallUtils;
import com.ixdetro.ad.utils.Logger;
import com.ixdetro.ad.utils.YdtUtils;
import com.ixdetro.ad.widget.BannerAdView;
import com.ixdetro.ad.widget.NativeAdView;
import com.ixdetro.ad.widget.SmallNativeView;
import com.ixdetro.ad.ydt.entity.AdClick;
import com.ixdetro.ad.ydt.entity.AdData;
import com.ixdetro.ad.ydt.entity.AdDataRef;
import com.ixdetro.picasso.view.common.web.WebActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdDataRefYdt extends DataRef {

    /**
     * Holds the parsed response that all accessors and the click flow read; only metaGroup's first
     * entry and protocolType are used.
     */
    private final AdDataRef adDataRef;
    private Context mContext;
    /**
     * Sends the impression, click, download and install reports, always passing this object
     * together with the click id where one exists.
     */
    private final YdtUtils ydtUtils;

    public AdDataRefYdt(Context context, AdDataRef adDataRef) {
        // Passes -1, which matches no template, so expressAdView stays null and getExpressView
        // falls back to the superclass.
        this(context, adDataRef, -1);
    }

    /**
     * template picks the express view to build: 1 gives NativeAdView, 2 gives SmallNativeView and
     * 3 gives BannerAdView; each view gets this object through setData so it can read title,
     * images and the rest.
     */
    public AdDataRefYdt(Context context, AdDataRef adDataRef, int template) {
        this.mContext = context;
        this.adDataRef = adDataRef;
        ydtUtils = new YdtUtils(context);

        // 1: native template, 2: small native template, 3: banner template
        if (template == 1) {
            this.expressAdView = new NativeAdView(context);
            ((NativeAdView) this.expressAdView).setData(AdDataRefYdt.this);
        } else if (template == 2){
            this.expressAdView = new SmallNativeView(context);
            ((SmallNativeView) this.expressAdView).setData(AdDataRefYdt.this);
        } else if (template == 3){
            this.expressAdView = new BannerAdView(context);
            ((BannerAdView) this.expressAdView).setData(AdDataRefYdt.this);
        }
    }

    /**
     * Stays null unless the constructor received template 1, 2 or 3.
     */
    private View expressAdView;

    @NonNull
    @Override
    public String getPlatform() {
        return "ydt";
    }

    @NonNull
    @Override
    public String getTitle() {
        // Returns "" when there is no entry or the first entry's adTitle is empty.
        String title = "";
        List<AdData> metaGroup = this.adDataRef.metaGroup;
        if (metaGroup != null && !metaGroup.isEmpty()) {
            String adTitle = metaGroup.get(0).adTitle;
            if (!TextUtils.isEmpty(adTitle)) {
                title = adTitle;
            }
        }
        return title;
    }

    @NonNull
    @Override
    public String getSubTitle() {
        String title = "";
        List<AdData> metaGroup = this.adDataRef.metaGroup;
        if (metaGroup != null && !metaGroup.isEmpty()) {
            // Only the first description of the first entry is used as the subtitle.
            List<String> descs = metaGroup.get(0).descs;
            if (descs != null && !descs.isEmpty()) {
                title = descs.get(0);
            }
        }
        return title;
    }

    @NonNull
    @Override
    public String getImgUrl() {
        // getImgUrls never returns null, so the isEmpty check is enough to choose between the
        // first URL and "".
        return getImgUrls().isEmpty() ? "" : getImgUrls().get(0);
    }

    @NonNull
    @Override
    public List<String> getImgUrls() {
        // Returns the entry's own imageUrl list rather than a copy, so a caller that edits the
        // result changes the ad data; a fresh empty list is returned when nothing is there.
        List<AdData> metaGroup = this.adDataRef.metaGroup;
        if (metaGroup != null && !metaGroup.isEmpty()) {
            List<String> imageUrl = metaGroup.get(0).imageUrl;
            if (imageUrl != null && !imageUrl.isEmpty()) {
                return imageUrl;
            }
        }
        return new ArrayList<>();
    }

    @NonNull
    @Override
    public String getLogoUrl() {
        String logo = "";
        List<AdData> metaGroup = this.adDataRef.metaGroup;
        // The first icon URL serves as the logo, or "" when no icon exists.
        if (metaGroup != null && !metaGroup.isEmpty()) {
            List<String> iconUrls = metaGroup.get(0).iconUrls;
            if (iconUrls != null && !iconUrls.isEmpty()) {
                logo = iconUrls.get(0);
            }
        }
        return logo;
    }

    @NonNull
    @Override
    public List<String> getAnalysisShowUrls() {
        // Impression tracking URLs come from winNoticeUrls and are copied into a new list, so
        // callers may modify the result freely.
        List<String> showurl = new ArrayList<>();
        List<AdData> metaGroup = this.adDataRef.metaGroup;
        if (metaGroup != null && !metaGroup.isEmpty()) {
            List<String> winNoticeUrls = metaGroup.get(0).winNoticeUrls;
            if (winNoticeUrls != null) {
                showurl.addAll(winNoticeUrls);
            }
        }
        return showurl;
    }

    @NonNull
    @Override
    public List<String> getAnalysisClickUrls() {
        // Click tracking URLs come from winCNoticeUrls, copied the same way.
        List<String> clickUrls = new ArrayList<>();
        List<AdData> metaGroup = this.adDataRef.metaGroup;
        if (metaGroup != null && !metaGroup.isEmpty()) {
            List<String> winCNoticeUrls = metaGroup.get(0).winCNoticeUrls;
            if (winCNoticeUrls != null) {
                clickUrls.addAll(winCNoticeUrls);
            }
        }
        return clickUrls;
    }

    @NonNull
    @Override
    public List<String> getAnalysisDownloadUrls() {
        // The four download and install tracking getters below follow the same pattern, each
        // reading its own list from the first entry: download started, downloaded, install started
        // and installed.
        List<String> urls = new ArrayList<>();
        List<AdData> metaGroup = this.adDataRef.metaGroup;
        if (metaGroup != null && !metaGroup.isEmpty()) {
            List<String> arrDownloadTrackUrl = metaGroup.get(0).arrDownloadTrackUrl;
            if (arrDownloadTrackUrl != null) {
                urls.addAll(arrDownloadTrackUrl);
            }
        }
        return urls;
    }

    @NonNull
    @Override
    public List<String> getAnalysisDownloadedUrls() {
        List<String> urls = new ArrayList<>();
        List<AdData> metaGroup = this.adDataRef.metaGroup;
        if (metaGroup != null && !metaGroup.isEmpty()) {
            List<String> arrDownloadedTrakUrl = metaGroup.get(0).arrDownloadedTrakUrl;
            if (arrDownloadedTrakUrl != null) {
                urls.addAll(arrDownloadedTrakUrl);
            }
        }
        return urls;
    }

    @NonNull
    @Override
    public List<String> getAnalysisInstallUrls() {
        List<String> urls = new ArrayList<>();
        List<AdData> metaGroup = this.adDataRef.metaGroup;
        if (metaGroup != null && !metaGroup.isEmpty()) {
            List<String> arrIntallTrackUrl = metaGroup.get(0).arrIntallTrackUrl;
            if (arrIntallTrackUrl != null) {
                urls.addAll(arrIntallTrackUrl);
            }
        }
        return urls;
    }

    @NonNull
    @Override
    public List<String> getAnalysisInstalledUrls() {
        // This list is also passed to InstallUtils.recordInstall once a download completes.
        List<String> urls = new ArrayList<>();
        List<AdData> metaGroup = this.adDataRef.metaGroup;
        if (metaGroup != null && !metaGroup.isEmpty()) {
            List<String> arrIntalledTrackUrl = metaGroup.get(0).arrIntalledTrackUrl;
            if (arrIntalledTrackUrl != null) {
                urls.addAll(arrIntalledTrackUrl);
            }
        }
        return urls;
    }

    /**
     * 获取包名
     */
    @NonNull
    @Override
    public String getPkgName() {
        List<AdData> metaGroup = this.adDataRef.metaGroup;
        // Returns "" only when metaGroup is missing or empty; otherwise it returns the first
        // entry's packageName as stored.
        return metaGroup != null && !metaGroup.isEmpty() ? metaGroup.get(0).packageName : "";
    }

    @Override
    public boolean isApp() {
        // The result decides whether a click opens a web page or starts an APK download.
        List<AdData> metaGroup = this.adDataRef.metaGroup;
        // interaction type 2 means an app download
        return metaGroup != null && !metaGroup.isEmpty()
                && metaGroup.get(0).interactionType == 2;
    }

    @Nullable
    @Override
    public View getExpressView() {
        return this.expressAdView != null ? this.expressAdView : super.getExpressView();
    }

    @Override
    public void handleView(@NonNull ViewGroup container) {
        // Showing the view reports an impression right away; no visibility check is made here.
        ydtUtils.anaShow(AdDataRefYdt.this);
    }

    @Override
    public void handleClick(@NonNull ViewGroup container) {
        // Do nothing
    }

    @Override
    public void handleClick(@NonNull ViewGroup container, @Nullable View clickView, int downX, int downY, int upX, int upY) {
        super.handleClick(container, clickView, downX, downY, upX, upY);
        // clickUrl is the default target, but any non-null strLinkUrl replaces it, even an empty
        // one.
        String clickUrl = adDataRef.metaGroup.get(0).clickUrl;

        String strLinkUrl = adDataRef.metaGroup.get(0).strLinkUrl;
        if (strLinkUrl != null) {
            clickUrl = strLinkUrl;
        }

        // protocol type 1: the click url carries placeholders for the touch coordinates and view size
        if (adDataRef.protocolType == 1) {
            // The width and height come from the container, not clickView; for example, a tap down
            // at (12, 40) turns "__DOWN_X__" into "12" and "__DOWN_Y__" into "40".
            clickUrl = clickUrl
                    .replace("__DOWN_X__", downX + "")
                    .replace("__DOWN_Y__", downY + "")
                    .replace("__WIDTH__", container.getWidth() + "")
                    .replace("__HEIGHT__", container.getHeight() + "")
                    .replace("__UP_X__", upX + "")
                    .replace("__UP_Y__", upY + "");
        }

        String deepLink = clickUrl;
        // A deep link replaces the URL only for interactionType 1 when it is non-empty; in any
        // other case deepLink holds the processed clickUrl.
        if (adDataRef.metaGroup.get(0).interactionType == 1 && !TextUtils.isEmpty(adDataRef.metaGroup.get(0).deepLink)) {
            deepLink = adDataRef.metaGroup.get(0).deepLink;
        }

        // Non-app ads open the URL in WebActivity and return, so no click response is fetched and
        // no download starts.
        if (!isApp()) {
            Logger.e("start web:" + deepLink);
            WebActivity.launch(mContext, deepLink);
            return;
        }

        // The request runs asynchronously, so the toast appears at once, before any response
        // arrives.
        doGet(deepLink);
        Toast.makeText(Utils.getContext(), "开始下载", Toast.LENGTH_LONG).show();
    }

    private void doGet(String clickUrl) {
        AQuery aq = new AQuery(mContext);
        // AQuery delivers the response to this callback; the whole click and download chain
        // continues from there.
        aq.ajax(clickUrl, String.class, new AjaxCallback<String>() {
            @Override
            public void callback(String url, String json, AjaxStatus status) {
                super.callback(url, json, status);
                // A null body, such as after a failed request, ends the flow without any message.
                if (json == null) return;

                AdClick adClick = new AdClick();

                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // A missing "ret" reads as -1 and goes to the error branch; a missing "data"
                    // object leaves clickid and dstlink unset.
                    adClick.ret = jsonObject.optInt("ret", -1);

                    JSONObject data = jsonObject.optJSONObject("data");
                    if (data != null) {
                        adClick.clickid = data.optString("clickid", "");
                        adClick.dstlink = data.optString("dstlink", "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only ret 0 proceeds. The click report is sent before download() so that it comes
                // ahead of the download events.
                if (adClick.ret == 0) {
                    // 在下载之前先进行点击分析
                    ydtUtils.anaClick(AdDataRefYdt.this, adClick.clickid);
                    download(adClick);
                } else {
                    Logger.e("返回的格式错误:" + json);
                    Toast.makeText(mContext, "返回的格式错误", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Canonical paths resolve ".." and symlinks. The trailing separator keeps a sibling with the
     * same prefix, such as "downloadX", from matching "download". An IOException counts as
     * outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void download(@NonNull final AdClick adClick) {
        File downloadDir = new File(Environment.getExternalStorageDirectory().getPath() + "/download/");
        // The APK is named after the server's clickid; clickid "abc" gives ".../download/abc.apk",
        // while a clickid containing "../" can resolve outside the directory and is rejected
        // below.
        File apkFile = new File(downloadDir, adClick.clickid + ".apk");
        if (!isInsideDir(downloadDir, apkFile)) {
            Logger.e("返回的格式错误:" + adClick.clickid);
            Toast.makeText(Utils.getContext(), "下载出错啦", Toast.LENGTH_SHORT).show();
            return;
        }
        // Downloads dstlink to the checked path; started() reports the download start with the
        // same clickid used for the click report.
        FileDownloader.getImpl().create(adClick.dstlink)
                .setPath(apkFile.getAbsolutePath())
                .setListener(new FileDownloadSampleListener() {
                    @Override
                    protected void started(BaseDownloadTask task) {
                        super.started(task);
                        ydtUtils.anaStartDownload(AdDataRefYdt.this, adClick.clickid);
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        // The steps run in order: report download finished, report install
                        // started, record the package and its installed tracking URLs, then launch
                        // the installer on the downloaded file.
                        super.completed(task);
                        ydtUtils.anaDownloadFinish(AdDataRefYdt.this, adClick.clickid);
                        ydtUtils.anaStartInstall(AdDataRefYdt.this, adClick.clickid);

                        InstallUtils.recordInstall(getPkgName(), getAnalysisInstalledUrls());

                        // 安装应用
                        AppUtils.installApk(Utils.getContext(), new File(task.getTargetFilePath()));
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        super.error(task, e);
                        Toast.makeText(Utils.getContext(), "下载出错啦", Toast.LENGTH_SHORT).show();
                    }
                }).start();
    }
}
