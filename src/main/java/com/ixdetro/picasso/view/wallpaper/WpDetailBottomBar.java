/*
 * Drives the bottom bar of a wallpaper detail screen: share, download, set-wallpaper and
 * set-lock-screen clicks all act on the WpBean passed to setItem, so setItem must run before any
 * click. Each click is first gated on the user protocol. The download and set flows use the local
 * file if it exists; otherwise they offer a reward video, and both watching and dismissing lead to
 * downloadImage. downloadImage reuses a cached temp file or starts an HTTP download through
 * FileAsyncHttpResponseHandler, which shares the isDownloading flag with it and ends in
 * downloadSuccess for non-temp files. isOnlyDownloadWp decides whether downloadSuccess shows the
 * success toast.
 */
package com.ixdetro.picasso.view.wallpaper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.ixdetro.analysis.AnalysisKey;
import com.ixdetro.picasso.ad.AdPlayListener;
import com.ixdetro.picasso.dialog.CustomAlertDialog;
import com.ixdetro.picasso.download.DownLoadFinishListener;
import com.ixdetro.picasso.gro.GroManager;
import com.ixdetro.picasso.model.bean.ItemMetaInfo;
import com.ixdetro.picasso.model.bean.wallpaper.WpBean;
import com.ixdetro.picasso.model.database.SystemAlbumDb;
import com.ixdetro.picasso.task.wallpaper.WpDownloadBytesTask;
import com.ixdetro.picasso.task.wallpaper.WpDownloadFileTask;
import com.ixdetro.picasso.task.wallpaper.WpSetWallpaperTask;
import com.ixdetro.picasso.task.wallpaper.WpSetWallpaperWithBytesTask;
import com.ixdetro.picasso.umevent.PageAnaUtil;
import com.ixdetro.picasso.util.AnalysisUtil;
import com.ixdetro.picasso.util.HttpClientSingleton;
import com.ixdetro.picasso.util.PermissionUtils;
import com.ixdetro.picasso.util.ShowVideoAdsUtils;
import com.ixdetro.picasso.util.UserUtil;
import com.ixdetro.picasso.util.wallpaper.WpDisplayUtil;
import com.ixdetro.picasso.util.wallpaper.WpLockScreenWallpaper;
import com.ixdetro.picasso.util.wallpaper.WpWallpaperUtil;
import com.ixdetro.util.AcceptUserProtocol;
import com.ixdetro.util.CrashlyticsUtil;
import com.ixdetro.util.DeviceUtil;
import com.ixdetro.util.FileUtil;
import com.ixdetro.util.LogUtil;
import com.ixdetro.util.NetUtil;
import com.ixdetro.util.PrefUtil;
import com.ixdetro.util.ShareUtil;
import com.ixdetro.util.ToastUtil;
import com.nordebex.wallpaper.R;

import java.io.File;
import java.util.Arrays;

import org.apache.http.Header;

/**
 * Child views are looked up in onFinishInflate, so the bar is meant to be inflated from a layout
 * containing the share, set, lock-screen and download ids.
 */
public class WpDetailBottomBar extends LinearLayout implements View.OnClickListener {
    private static final String tag = "WpDetailBottomBar";
    /**
     * Notified from onClick only for the set, lock-screen and download buttons, and only when the
     * user is logged in and the preference keyed by the login uid is true.
     */
    private OnDownloadClickListener mDownloadClickListener;
    private WpBean mItem;
    private ImageView mShare;
    private Button mSetWP;
    private Button mSetLw;
    private ImageButton mDown;
    /**
     * Called by downloadSuccess with no null check, so it must be set before any non-temp download
     * completes.
     */
    private DownLoadFinishListener mDownloadFinishListener;
    private WpLockScreenWallpaper mLockScreenWallpaper;
    /**
     * True means a plain download, which shows the success toast. The set-wallpaper and
     * lock-screen flows set it to false before downloading; the download button and
     * WpSetWallpaperTask.onPostExecute set it back to true.
     */
    private boolean isOnlyDownloadWp = true;
    /**
     * Set true in the handler's onStart and cleared in onFinish or by the dialog's cancel button;
     * while true, downloadImage refuses to start another network download.
     */
    private boolean isDownloading = false;

    public WpDetailBottomBar(Context context) {
        super(context);
    }

    public WpDetailBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WpDetailBottomBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDownloadClickListener(
            OnDownloadClickListener downloadClickListener) {
        this.mDownloadClickListener = downloadClickListener;
    }

    public void setFinishListener(
            DownLoadFinishListener mFinishListener) {
        this.mDownloadFinishListener = mFinishListener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // initView runs here because the child views exist only once inflation has finished.
        initView();
    }

    public void setItem(WpBean item) {
        mItem = item;
        updateData();
    }

    private void updateData() {
    }

    private void initView() {
        mShare = (ImageView) findViewById(R.id.detail_bottom_share_iv);
        mSetWP = (Button) findViewById(R.id.set_wp_btn);
        mSetLw = (Button) findViewById(R.id.set_sl_btn);
        mDown = (ImageButton) findViewById(R.id.down_btn);

        mShare.setOnClickListener(this);

        mSetWP.setOnClickListener(this);
        mSetLw.setOnClickListener(this);
        mDown.setOnClickListener(this);
        mLockScreenWallpaper = new WpLockScreenWallpaper(getContext());
    }

    @Override
    public void onClick(final View v) {
        LogUtil.i(tag, "onClick v = " + v);
        //如果没有点击同意用户协议先弹出用户协议
        if ((v.getId() == R.id.set_wp_btn ||
                v.getId() == R.id.down_btn ||
                v.getId() == R.id.set_sl_btn ||
                v.getId() == R.id.detail_bottom_share_iv)
                && AcceptUserProtocol.needShowUserProtocol(getContext())) {
            // If the protocol still needs accepting, the click is parked: accept replays the same
            // view through onClick, which now passes the gate, and reject drops the click.
            AcceptUserProtocol.showUserProtocol(getContext(), new AcceptUserProtocol.OperationListener() {
                @Override
                public void accept() {
                    LogUtil.i(tag, "accept ");
                    onClick(v);
                }

                @Override
                public void reject() {
                    LogUtil.i(tag, "rejected");
                }
            });
            return;
        }

        // share and unknown views do not notify the download listener
        boolean notifyListener = true;
        // Every branch starts asynchronous work (permission callbacks, ad dialogs, downloads), so
        // the listener check below runs before any of it finishes.
        switch (v.getId()) {
        case R.id.detail_bottom_share_iv:
            PageAnaUtil.handleDetail(v.getContext(), "wpdetail_share", "wallpaper");
            initShareMenu();
            notifyListener = false;
            break;
        case R.id.set_wp_btn:
            clickSetWallPaper(v);
            break;
        case R.id.down_btn:
            // The download runs only inside the storage-permission callback, so clickDownBtn never
            // runs before that check has completed.
            PermissionUtils.checkSDCardPermissionsWithOutDialog((FragmentActivity) v.getContext(),
                    new PermissionUtils.CallBack() {
                        @Override
                        public void afterRequest(){
                            clickDownBtn(v);
                        }
                    });
            break;
        case R.id.set_sl_btn:
            clickSetSlWallPaper(v);
            break;
        default:
            notifyListener = false;
            break;
        }
        // Example: a logged-in user whose uid preference is true taps set_wp_btn; onDownload fires
        // immediately, even if the wallpaper task or download later fails.
        if (notifyListener && UserUtil.isLogin() && PrefUtil.getBoolean(getContext(), UserUtil.getLoginUid(getContext(), "") ,
                false)) {
            if (mDownloadClickListener != null){
                mDownloadClickListener.onDownload(this);
            }
        }
    }

    private void clickDownBtn(View v){
        AnalysisUtil.event("download", mItem.metaInfo().module, AnalysisKey.URL_DETAIL, mItem.id);
        PageAnaUtil.handleDetail(v.getContext(), "wpdetail_download", "wallpaper");
        if (mItem.isCopyright){
            ToastUtil.showToast(v.getContext(), R.string.copyright_image_canot_download);
        } else {
            // Reset to true so downloadSuccess shows the success toast, because the set flows may
            // have left it false.
            isOnlyDownloadWp = true;
            String imageFilePath = getImageFilePath();
            File file = new File(imageFilePath);
            // The reward-video prompt appears only when the permanent file is missing; watching
            // (via mRewardCallback on ad close) and closing the prompt both end in the same
            // non-temp download, while an ad failure does nothing.
            if (!file.exists()) {
                ShowVideoAdsUtils.showRewardVideo((FragmentActivity) getContext(), new ShowVideoAdsUtils.AdDialogListener() {
                    @Override
                    public void onShowVideo() {
                        GroManager.getInstance().loadRewardAd((Activity) getContext(),mRewardCallback);
                    }

                    @Override
                    public void onClose() {
                        downloadImage(null, false);
                    }
                });
            } else {
                // downloadImage still decides what happens; for example, an id that
                // WpWallpaperUtil.wpExists reports gets only the file-exists toast.
                downloadImage(null, false);
            }
        }
    }

    private void clickSetSlWallPaper(final View v) {
        PermissionUtils.checkSDCardPermissionsWithOutDialog((FragmentActivity) v.getContext(),
                new PermissionUtils.CallBack() {
                    @Override
                    public void afterRequest(){
                        // Analytics and setLockWallpaper run only after the storage permission
                        // check completes.
                        PageAnaUtil.handleDetail(v.getContext(), "wpdetail_setlockwp", "wallpaper");
                        setLockWallpaper();
                    }
                });
    }

    private void clickSetWallPaper(View v) {
        AnalysisUtil.event("set_wallpaper_online", mItem.metaInfo().module, AnalysisKey.URL_DETAIL, mItem.id);
        PageAnaUtil.handleDetail(v.getContext(), "wpdetail_setwp", "wallpaper");
        setWallpaper();
    }

    private void initShareMenu() {
        Context context = getContext();
        ItemMetaInfo<WpBean> metaInfo = mItem.metaInfo();
        // Shares the item's metadata and image URL, with a fixed title and share text.
        ShareUtil.initShareWeb(context, metaInfo, mItem, mItem.getImageURL(), "安卓壁纸", "我在@安卓壁纸 #发现美图#, 还有海量壁纸等你拿。快来看看，点我点我！");
    }

    /**
     * Checks in this order: an id already known to WpWallpaperUtil gives a toast and never calls
     * the listener; a cached temp file is reused; otherwise a network download starts. With isTemp
     * true the listener receives the temp path and the album is not updated; with isTemp false the
     * file ends up at the permanent path and downloadSuccess runs.
     */
    public void downloadImage(final WpDownloadFileTask.DownloadListener listener, boolean isTemp) {
        String id = mItem.id;
        File file = new File(getImageFilePath());
        File tempFile = new File(getTempImageFilePath());

        if (WpWallpaperUtil.wpExists(getContext(), id)) {
            ToastUtil.showToast(getContext(), R.string.file_exist);
        } else if (tempFile.exists()) {
            if (isTemp)  {
                if (listener != null){
                    listener.downloadFinish(getTempImageFilePath());
                }
            } else {
                // Promotes the cached temp preview to the permanent path instead of downloading
                // the image again, then records it as a finished download.
                tempFile.renameTo(file);
                downloadSuccess(id);
                mItem.filePath = getImageFilePath();
                if (listener != null) {
                    listener.downloadFinish(getImageFilePath());
                }
            }
        } else {
            LogUtil.i(this, "wallpaper url = " + getWallpaperURL());
            // Only one network download at a time; a second request gets a wait toast and its
            // listener is never called.
            if (isDownloading) {
                ToastUtil.showToast(getContext(), R.string.downloading_wait);
                return;
            }
            // Temp downloads go to the preview path, so they can later be promoted by the rename
            // branch above.
            File downloadFile = new File(isTemp ? getTempImageFilePath(): getImageFilePath());
            HttpClientSingleton.getInstance().get(getContext(), getWallpaperURL(), new FileAsyncHttpResponseHandler(
                    getContext(), downloadFile, listener, isTemp, getWallpaperURL()));
        }
    }

    // 下载成功后，应该有更新数据库，ui操作。
    private void downloadSuccess(String imageID) {
        // A database failure only shows a toast; the finish listener and the success toast below
        // still run.
        try {
            SystemAlbumDb.insertAlbumDb(getContext(), imageID,
                    getImageFilePath());
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showToast(getContext(), R.string.error_unknow_please_tryagain);
        }

        mDownloadFinishListener.onFinish();
        // False when a set-wallpaper or lock-screen flow requested the download, so those flows
        // get no download toast.
        if (isOnlyDownloadWp) {
            ToastUtil.showToast(getContext(), R.string.wp_down_succ);
        }
    }

    private String getWallpaperURL() {
        return mItem.imageURL;
    }

    public String getImageFilePath() {
        // Permanent and temp paths are both derived from mItem.id, so the two files for one item
        // never collide with another item's files.
        String filePath = WpWallpaperUtil.getWpPath(getContext(), mItem.id);
        return filePath;
    }

    public String getTempImageFilePath() {
        String filePath = WpWallpaperUtil.getTempWpPreviewPath(
                getContext(), mItem.id);
        return filePath;
    }

    private AdPlayListener mOnlyDownLoadRewardCallback = new AdPlayListener() {

        @Override
        public void onAdClose() {
            isOnlyDownloadWp = false;
            downloadImage(new WpDownloadFileTask.DownloadListener() {
                @Override
                public void downloadFinish(String path) {
                    setLockWallpaperForCustom(path);
                }
            }, mItem.isCopyright);
        }

        @Override
        public void onAdFail() {

        }
    };
    /**
     * Used by the download button: after the ad closes, it performs the same plain non-temp
     * download as dismissing the prompt.
     */
    private AdPlayListener mRewardCallback = new AdPlayListener() {
        @Override
        public void onAdClose() {
            downloadImage(null, false);
        }

        @Override
        public void onAdFail() {

        }
    };

    private void setLockWallpaper() {
        String filePath = mItem.isCopyright ? getTempImageFilePath(): getImageFilePath();
        File file = new File(filePath);
        if (file.exists()) {
            setLockWallpaperForCustom(filePath);
        } else {
            ShowVideoAdsUtils.showRewardVideo((FragmentActivity) getContext(), new ShowVideoAdsUtils.AdDialogListener() {
                @Override
                public void onShowVideo() {
                    GroManager.getInstance().loadRewardAd((Activity) getContext(),mOnlyDownLoadRewardCallback);
                }

                @Override
                public void onClose() {
                    isOnlyDownloadWp = false;
                    // isOnlyDownloadWp is cleared first so the download that feeds the lock screen
                    // shows no download toast.
                    downloadImage(path -> setLockWallpaperForCustom(path), mItem.isCopyright);
                }
            });
        }
    }

    private void setLockWallpaperForCustom(String preFilePath) {
    }

    private void setWallpaper() {
        String filePath = mItem.isCopyright ? getTempImageFilePath(): getImageFilePath();
        File file = new File(filePath);
        if (file.exists()) {
            setWallpaperWithFileExists(filePath);
        } else {
            ShowVideoAdsUtils.showRewardVideo((FragmentActivity) getContext(), new ShowVideoAdsUtils.AdDialogListener() {
                @Override
                public void onShowVideo() {
                    GroManager.getInstance().loadRewardAd((Activity) getContext(), new AdPlayListener() {
                        @Override
                        public void onAdClose() {
                            isOnlyDownloadWp = false;
                            // Watching the ad and closing the prompt lead to the same
                            // download-then-set path; a null path skips the set step.
                            downloadImage(path -> {
                                if (path != null) {
                                    setWallpaperWithFileExists(path);
                                }
                            }, mItem.isCopyright);
                        }

                        @Override
                        public void onAdFail() {

                        }
                    });
                }

                @Override
                public void onClose() {
                    isOnlyDownloadWp = false;
                    downloadImage(path -> {
                        if (path != null) {
                            setWallpaperWithFileExists(path);
                        }
                    }, mItem.isCopyright);
                }
            });
        }
    }

    private void setGeneralWallpaper(){
        String imageFilePath = getImageFilePath();
        File file = new File(imageFilePath);
        if (file.exists()) {
            setWallpaperWithFileExists(imageFilePath);
        } else {
            isOnlyDownloadWp = false;
            downloadImage(path -> {
                if (path != null) {
                    setWallpaperWithFileExists(path);
                }
            }, false);
        }
    }

    private void setCopyrightWallpaper(String imageFilePath){
        if (setVerticalWallpaper(imageFilePath)) return;
        isOnlyDownloadWp = false;
        WpDownloadBytesTask downloadBytesTask = new WpDownloadBytesTask(getContext(),
                (mItem.getWpUrl(getContext(), DeviceUtil.getDisplayW(getContext()) * 2, DeviceUtil.getDisplayH(getContext())))){
            private CustomAlertDialog dialog;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(mContext);
                builder.setIsLoadingDialog(true);
                builder.setMessage(R.string.image_loading);
                builder.setCancelable(true);
                builder.setCancelWithTouchOutside(false);
                builder.setPositiveButton(mContext.getString(R.string.cancel),
                        (DialogInterface.OnClickListener) (dialogInterface, i) -> {
                            cancel(true);
                            dialogInterface.dismiss();
                        });
                dialog = builder.show();
            }

            @Override
            protected void finish(byte[] bytes) {
                super.finish(bytes);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                } else {
                    if (!NetUtil.isNetworkAvailable(mContext)) {
                        Toast.makeText(mContext, R.string.down_fail, Toast.LENGTH_SHORT).show();
                    }
                    if (!DeviceUtil.isSDCardMounted()) {
                        Toast.makeText(mContext, R.string.sdcard_no_mount, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        downloadBytesTask.setDownloadListener(result -> {
            if (result != null && result.length > 0) {
                WpSetWallpaperWithBytesTask setWallpaperWithBytesTask = new WpSetWallpaperWithBytesTask(getContext(), result);
                setWallpaperWithBytesTask.execute();
            }
        });
        downloadBytesTask.execute();
    }

    private void setWallpaperWithFileExists(String filePath) {
        // In vertical-wallpaper mode the user is sent to the crop preview instead, and no
        // wallpaper task runs.
        if (setVerticalWallpaper(filePath)) return;
        WpSetWallpaperTask setWallpaperTask = new WpSetWallpaperTask(getContext(), filePath){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Shows the in-progress toast before the task starts its work.
                ToastUtil.showToast(mContext, R.string.set_wallpaper_ing);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // Restores isOnlyDownloadWp before the base class handles the result, so the next
                // plain download shows its toast again.
                isOnlyDownloadWp = true;
                super.onPostExecute(aBoolean);
            }
        };
        setWallpaperTask.executeOnExecutor(WpSetWallpaperTask.THREAD_POOL_EXECUTOR);
    }

    private boolean setVerticalWallpaper(String path) {
        // Returns true only in vertical-wallpaper mode, after it has stored path on mItem and
        // opened WpPreviewImgActivity with mItem under "key"; callers return at once on true.
        boolean isHandPaper = WpDisplayUtil.getInstance(getContext()).isVerticalWallpaper(getContext());
        if (isHandPaper) {
            LogUtil.i(this, "mActivity = " + getContext());
            ToastUtil.showToast(getContext(), "当前为竖屏壁纸模式，请剪裁图片然后设置");

            Intent intent = new Intent(getContext(),
                    WpPreviewImgActivity.class);
            Bundle bundle = new Bundle();
            mItem.filePath = path;
            bundle.putSerializable("key", mItem);
            intent.putExtras(bundle);
            getContext().startActivity(intent);
            return true;
        }
        return false;
    }

    public void previewWallpaper(final String filePath) {
        // Gated on the user protocol in the same way as onClick; accepting replays this call with
        // the same path.
        if (AcceptUserProtocol.needShowUserProtocol(getContext())) {
            AcceptUserProtocol.showUserProtocol(getContext(), new AcceptUserProtocol.OperationListener() {
                @Override
                public void accept() {
                    LogUtil.i(tag, "accept ");
                    previewWallpaper(filePath);
                }

                @Override
                public void reject() {
                    LogUtil.i(tag, "rejected");

                }
            });
            return;
        }
        File file = new File(filePath);
        // An existing file opens the preview directly; otherwise a temp download runs and this
        // method is called again with the downloaded path, which now exists, so the recursion
        // stops after one round.
        if (file.exists()) {
            mItem.filePath = filePath;
            Intent intent = new Intent(getContext(),
                    WpPreviewImgActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("key", mItem);
            intent.putExtras(bundle);
            getContext().startActivity(intent);
        } else {
            // Passing isTemp true keeps preview downloads out of the album and skips
            // downloadSuccess.
            downloadImage(path -> {
                File file1 = new File(path);
                if (file1.exists()) {
                    previewWallpaper(path);
                }
            }, true);
        }
    }

    public interface OnDownloadClickListener{
        void onDownload(View view);
    }

    /**
     * Ties one download to this bar: it holds the caller's listener, whether the target is a temp
     * file, and the URL for analytics; wpDownloadingDialog, cancelDownload, sendInterruptMessage
     * and mContext come from WpAsyncFileDownloadHandler.
     */
    private class FileAsyncHttpResponseHandler extends WpAsyncFileDownloadHandler {
        protected WpDownloadFileTask.DownloadListener listener;
        private boolean isTemp = false;
        private String downloadUrl;

        public FileAsyncHttpResponseHandler(Context context, File file) {
            super(context, file);
        }

        public FileAsyncHttpResponseHandler(Context context, File file,
                                            WpDownloadFileTask.DownloadListener listener, boolean isTemp) {
            super(context, file);
            this.listener = listener;
            this.isTemp = isTemp;
        }

        public FileAsyncHttpResponseHandler(Context context, File file,
                                            WpDownloadFileTask.DownloadListener listener, boolean isTemp, String downloadUrl) {
            super(context, file);
            this.listener = listener;
            this.isTemp = isTemp;
            this.downloadUrl = downloadUrl;
        }

        public FileAsyncHttpResponseHandler(Context context, String key) {
            super(context, key);
        }

        @Override
        public void onStart() {
            super.onStart();
            isDownloading = true;
            if (listener != null) {
                CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(WpDetailBottomBar.this.getContext());
                builder.setProgress(
                        WpDetailBottomBar.this.getContext().getResources().getString(
                                R.string.image_loading), 0);
                builder.setIsProgressDialog(true);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                sendInterruptMessage();
                                ToastUtil.showToast(WpDetailBottomBar.this.getContext(),
                                        R.string.download_cancel);
                                isDownloading = false;
                            }
                        });
                // The dialog is opened through a retry helper because showing it can throw
                // OutOfMemoryError or InflateException.
                checkoutDialogException(builder);
            } else {
                ToastUtil.showToast(WpDetailBottomBar.this.getContext(), R.string.downloading_wait);
            }
        }

        private void checkoutDialogException(CustomAlertDialog.Builder builder) {
            // On OutOfMemoryError it requests garbage collection and retries once; on
            // InflateException it retries once directly.
            try {
                wpDownloadingDialog = builder.show();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                LogUtil.i(this, "start gc");
                System.gc();
                LogUtil.i(this, "start gc end");
                checkDialogShow(builder);
            } catch (InflateException e) {
                e.printStackTrace();
                checkDialogShow(builder);
            }
        }

        private void checkDialogShow(CustomAlertDialog.Builder builder) {
            try {
                // The retry shows the dialog only if none is already showing; a second failure
                // becomes a wait toast plus a crash log, and the download itself goes on.
                if (wpDownloadingDialog== null || !wpDownloadingDialog.isShowing()) {
                    wpDownloadingDialog = builder.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showToast(WpDetailBottomBar.this.getContext(), R.string.downloading_wait);
                CrashlyticsUtil.logException(e);
            } catch (Error e) {
                e.printStackTrace();
                ToastUtil.showToast(WpDetailBottomBar.this.getContext(), R.string.downloading_wait);
                CrashlyticsUtil.logException(e);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              Throwable throwable, File file) {
            super.onFailure(statusCode, headers, throwable, file);
            // Wrapped in try so a reporting error, such as a null throwable, cannot break failure
            // handling.
            try {
                AnalysisUtil.AnalysisHttpException(mContext, "pre_image_timeout", downloadUrl, statusCode, throwable.getClass().getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, File file) {
            // A cancelled download is ignored, so neither the listener nor downloadSuccess runs.
            if (!cancelDownload) {
                String path = file.getAbsolutePath();
                // A missing file at the reported path counts as a failed download: it gives a
                // toast, header analytics and a crash log, and the listener is not called.
                if (!FileUtil.isFileExists(path)) {
                    ToastUtil.showToast(WpDetailBottomBar.this.getContext(), R.string.wp_down_failed);
                    analyDownloadFail(statusCode, headers);
                    CrashlyticsUtil.logException(new Exception("Download failed. file is empty"));
                    return;
                }

                // The listener gets the path before downloadSuccess inserts the album record.
                if (listener != null) {
                    listener.downloadFinish(path);
                }

                if (!isTemp) {
                    downloadSuccess(mItem.id);
                }
            }
        }

        private void analyDownloadFail(int statusCode, Header[] headers){
            // Reports only the first Content-Length header: for example, "0" logs two analytics
            // events, while "1024" reports nothing; a non-numeric value throws and is swallowed
            // below.
            if (headers == null) return;
            try {
                for (int i = 0; i < headers.length; i++) {
                    Header header = headers[i];
                    if (header.getName().equalsIgnoreCase("Content-Length")){
                        int length = Integer.parseInt(header.getValue());
                        if (length <= 0) {
                            LogUtil.i("WpDetailBottomBar", "content-length = " + header.getValue());
                            AnalysisUtil.eventHasXd("wp_download_failed", Arrays.toString(headers), "" , downloadUrl);
                            AnalysisUtil.AnalysisHttpException(mContext, "wp_download_contentlength_error", downloadUrl, statusCode, null);
                        }
                        break;
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            if (wpDownloadingDialog != null && wpDownloadingDialog.isShowing()) {
                wpDownloadingDialog.dismiss();
            }
            isDownloading = false;
        }
    }
}
