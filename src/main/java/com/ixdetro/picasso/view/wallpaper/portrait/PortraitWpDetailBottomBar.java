/*
 * Drives the bottom action bar of a portrait wallpaper detail screen, with share, download,
 * set-home-wallpaper and set-lock-screen buttons. Every click except share first passes the user
 * protocol gate, and download and lock actions also pass a storage permission check. When the
 * image is not on disk, a reward video prompt is shown, and closing the prompt or the ad leads to
 * downloadImage. downloadImage fetches the file through HttpClientSingleton into either the
 * permanent path or a temp preview path, and the inner handler reports back through a
 * DownloadListener. Two shared flags coordinate the flows: isDownloading blocks overlapping
 * requests, and isOnlyDownloadWp decides whether a finished permanent download shows the
 * "downloaded" toast. setItem must be called before any click, because almost every path reads
 * mItem.
 */
package com.ixdetro.picasso.view.wallpaper.portrait;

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

import androidx.fragment.app.FragmentActivity;

import com.ixdetro.analysis.AnalysisKey;
import com.ixdetro.picasso.ad.AdPlayListener;
import com.ixdetro.picasso.dialog.CustomAlertDialog;
import com.ixdetro.picasso.download.DownLoadFinishListener;
import com.ixdetro.picasso.gro.GroManager;
import com.ixdetro.picasso.model.bean.ItemMetaInfo;
import com.ixdetro.picasso.model.bean.wallpaper.portrait.PortraitWpBean;
import com.ixdetro.picasso.model.database.SystemAlbumDb;
import com.ixdetro.picasso.task.wallpaper.WpDownloadFileTask;
import com.ixdetro.picasso.task.wallpaper.WpSetWallpaperTask;
import com.ixdetro.picasso.umevent.PageAnaUtil;
import com.ixdetro.picasso.util.AnalysisUtil;
import com.ixdetro.picasso.util.HttpClientSingleton;
import com.ixdetro.picasso.util.PermissionUtils;
import com.ixdetro.picasso.util.ShowVideoAdsUtils;
import com.ixdetro.picasso.util.UserUtil;
import com.ixdetro.picasso.util.wallpaper.WpDisplayUtil;
import com.ixdetro.picasso.util.wallpaper.WpLockScreenWallpaper;
import com.ixdetro.picasso.util.wallpaper.WpWallpaperUtil;
import com.ixdetro.picasso.util.wallpaper.portrait.PortraitWpWallpaperUtil;
import com.ixdetro.picasso.view.wallpaper.WpAsyncFileDownloadHandler;
import com.ixdetro.util.AcceptUserProtocol;
import com.ixdetro.util.CrashlyticsUtil;
import com.ixdetro.util.DeviceUtil;
import com.ixdetro.util.FileUtil;
import com.ixdetro.util.LogUtil;
import com.ixdetro.util.PrefUtil;
import com.ixdetro.util.ShareUtil;
import com.ixdetro.util.ToastUtil;
import com.nordebex.wallpaper.R;
import com.orhanobut.dialogplus.DialogPlus;

import java.io.File;
import java.util.Arrays;

import org.apache.http.Header;

public class PortraitWpDetailBottomBar extends LinearLayout implements View.OnClickListener {

    /**
     * The wallpaper being shown. Its id keys both file paths, and isCopyright blocks the download
     * button and sends set-wallpaper flows to the temp path.
     */
    private PortraitWpBean mItem;
    private static final String tag = PortraitWpDetailBottomBar.class.getSimpleName();

    private DownLoadFinishListener mDownloadFinishListener;

    private ImageButton mDown;
    private Button mSetWP;
    private Button mSetLw;
    private WpLockScreenWallpaper mLockScreenWallpaper;

    /**
     * True means a permanent download counts as the user's own download, so downloadSuccess shows
     * its toast. The set-wallpaper flows clear it before downloading. clickDownBtn sets it again,
     * and so does the end of each WpSetWallpaperTask.
     */
    private boolean isOnlyDownloadWp = true;
    private DialogPlus requestPermissionDialog;
    /**
     * Set in the handler's onStart and cleared in its onFinish or by the dialog's cancel button.
     * While it is true, downloadImage refuses to start another request and only shows a wait
     * toast.
     */
    private boolean isDownloading = false;
    private ImageView mShare;
    /**
     * Notified from onClick after the download, set-wallpaper or lock-screen action has been
     * started, but only for a logged-in user whose uid-keyed preference is true.
     */
    public interface OnDownloadClickListener {

        void onDownload(View v);

    }

    private OnDownloadClickListener mDownloadClickListener;

	public PortraitWpDetailBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	public PortraitWpDetailBottomBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PortraitWpDetailBottomBar(Context context) {
		super(context);
	}

	public void setDownloadClickListener(OnDownloadClickListener downloadClickListener) {
        mDownloadClickListener = downloadClickListener;
    }


    /**
     * downloadSuccess calls this listener without a null check, so it must be set before any
     * non-temp download completes.
     */
    public void setFinishListener(DownLoadFinishListener mFinishListener) {
        mDownloadFinishListener = mFinishListener;
    }


    /**
     * The child buttons exist only after XML inflation, so they are bound here. A bar built in
     * code without inflating the layout never runs initView.
     */
    @Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initView();
	}

    /**
     * Replaces the item that every later click, path and URL lookup reads. updateData currently
     * does nothing.
     */
    public void setItem(PortraitWpBean item) {
        mItem = item;
        updateData();
    }


    /**
     * Assumes the inflated layout contains all four ids. A missing one makes findViewById return
     * null, and setOnClickListener then throws.
     */
    private void initView(){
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

    private void updateData() {

    }

    /**
     * While the protocol still needs acceptance, the click is parked behind the protocol dialog.
     * Accepting re-enters onClick with the same view, so the check runs again and the action
     * proceeds. Rejecting drops the click.
     */
    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.set_wp_btn || v.getId() == R.id.down_btn
                || v.getId() == R.id.set_sl_btn || v.getId() == R.id.detail_bottom_share_iv) {
            if (AcceptUserProtocol.needShowUserProtocol(getContext())) {
                AcceptUserProtocol.showUserProtocol(getContext(), new AcceptUserProtocol.OperationListener() {
                    @Override
                    public void accept() {
                        LogUtil.i(tag, "accepted");
                        onClick(v);
                    }

                    @Override
                    public void reject() {
                        LogUtil.i(tag, "rejected");
                    }
                });
                return;
            }
        }
        // Stays true only for download, set wallpaper and set lock screen. The login callback
        // below runs as soon as the action has been started, not after any permission result, ad
        // or download finishes.
        boolean isShouldLoginAfter = true;
        switch (v.getId()){
            case R.id.set_wp_btn:{
                clickSetWallPaper(v);
                break;
            }
            case R.id.down_btn:{
                // The cast requires the view to live in a FragmentActivity. The download starts
                // only from the permission callback.
                PermissionUtils.checkSDCardPermissionsWithOutDialog((FragmentActivity) v.getContext(), new PermissionUtils.CallBack(){
                    @Override
                    public void afterRequest() {
                        clickDownBtn(v);
                    }
                });
                break;
            }
            case R.id.set_sl_btn:{
                clickSetSlWallPaper(v);
                break;
            }
            case R.id.detail_bottom_share_iv:{
                PageAnaUtil.handleDetail(v.getContext(),"wpdetail_share","portraitwp");
                initShareMenu();
                isShouldLoginAfter = false;
                break;
            }
            default:{
                isShouldLoginAfter = false;
                break;
            }
        }
        if (isShouldLoginAfter && UserUtil.isLogin()) {
            // The preference key is the login uid, with an empty string as the fallback uid, and
            // it defaults to false.
            if (PrefUtil.getBoolean(getContext(), UserUtil.getLoginUid(getContext(), ""), false)) {
                if (mDownloadClickListener != null) {
                    mDownloadClickListener.onDownload(this);
                }
            }
        }
    }

    private void clickDownBtn(View v) {
        PageAnaUtil.handleDetail(v.getContext(),"wpdetail_download","portraitwp");
        AnalysisUtil.event("download",mItem.metaInfo().module, AnalysisKey.URL_DETAIL, mItem.id);

        if (mItem.isCopyright) {
            ToastUtil.showToast(v.getContext(), R.string.copyright_image_canot_download);
            return;
        }
        // Restores the success toast even when an earlier set-wallpaper flow cleared the flag.
        isOnlyDownloadWp = true;
        String path = getImageFilePath();
        if (!new File(path).exists()) {
            ShowVideoAdsUtils.showRewardVideo((FragmentActivity) getContext(), new ShowVideoAdsUtils.AdDialogListener() {
                @Override
                public void onShowVideo() {
                    GroManager.getInstance().loadRewardAd((Activity) getContext(), mRewardCallback);
                }

                @Override
                public void onClose() {
                    downloadImage(null, false);
                }
            });
        } else {
            downloadImage(null, false);
        }
    }

    /**
     * Lock-screen setup waits for the storage permission callback. Analytics and setLockWallpaper
     * both run inside it.
     */
    private void clickSetSlWallPaper(final View v) {
        PermissionUtils.checkSDCardPermissionsWithOutDialog((FragmentActivity) v.getContext(), () -> {
            PageAnaUtil.handleDetail(v.getContext(),"wpdetail_setlockwp","portraitwp");
            setLockWallpaper();
        });
    }

    private void clickSetWallPaper(View v) {
        PageAnaUtil.handleDetail(v.getContext(),"wpdetail_setwp","portraitwp");
        AnalysisUtil.event("set_wallpaper_online", mItem.metaInfo().module, AnalysisKey.URL_DETAIL, mItem.id);
        setWallpaper();
    }

    /**
     * Passes the item's meta info, the item itself, its image URL and a fixed title and message to
     * the shared web share sheet.
     */
    private void initShareMenu(){
        final Context context = getContext();
        ItemMetaInfo<PortraitWpBean> info = mItem.metaInfo();
        ShareUtil.initShareWeb(context, info, mItem, mItem.getImageURL(), "安卓壁纸","我在@安卓壁纸 #发现美图#, 还有海量壁纸等你拿。快来看看，点我点我！");
    }

    public void downloadImage(final WpDownloadFileTask.DownloadListener listener, boolean isTemp) {
        String id = mItem.id;
        final File file = new File(getImageFilePath());
        final File temp = new File(getTempImageFilePath());
        if (PortraitWpWallpaperUtil.portraitWpExists(getContext(),id)) {
            ToastUtil.showToast(getContext(), R.string.file_exist);
            return;
        }
        if (temp.exists()) {
            if (isTemp) {
                if (listener != null) {
                    listener.downloadFinish(getTempImageFilePath());
                }
            } else {
                temp.renameTo(file);
                downloadSuccess(id);
                mItem.filePath = getImageFilePath();
                if (listener != null) {
                    listener.downloadFinish(getImageFilePath());
                }
            }
        } else {
            LogUtil.i(this, "wallpaper url = " + getWallpaperURL());
            // Only one request runs at a time. A second call while one is running gets a toast and
            // never reaches its listener.
            if(isDownloading){
                ToastUtil.showToast(getContext(),R.string.downloading_wait);
            } else {
                File f = new File(isTemp ? getTempImageFilePath() : getImageFilePath());
                HttpClientSingleton.getInstance().get(getContext(), getWallpaperURL(), new FileAsyncHttpResponseHandler(getContext(), f, listener, isTemp,getWallpaperURL()));
            }
        }
    }

    /**
     * A failed album insert shows an error toast, but the finish listener still runs. The success
     * toast appears only when isOnlyDownloadWp is still true.
     */
    private void downloadSuccess(String id) {
        try {
            SystemAlbumDb.insertAlbumDb(getContext(), id, getImageFilePath());
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showToast(getContext(), R.string.error_unknow_please_tryagain);
        }
        mDownloadFinishListener.onFinish();
        if(isOnlyDownloadWp) ToastUtil.showToast(getContext(), R.string.wp_down_succ);
    }

    /**
     * Streams the response into the target file and handles the dialog, analytics and completion.
     * wpDownloadingDialog, cancelDownload and mContext are not declared here, so they come from
     * the base handler.
     */
    private class FileAsyncHttpResponseHandler extends WpAsyncFileDownloadHandler {
        /**
         * When this is null, as for the download button, no progress dialog is shown, only a wait
         * toast.
         */
        protected WpDownloadFileTask.DownloadListener listener;
        private boolean isTemp = false;


        /**
         * Used only in analytics calls. Only the five-argument constructor sets it, so the other
         * constructors leave it null.
         */
        private String downloadUrl;

        public FileAsyncHttpResponseHandler(Context context, String filepath) {
            super(context, filepath);
        }


        public FileAsyncHttpResponseHandler(Context context, File file) {
            super(context, file);
        }

        public FileAsyncHttpResponseHandler(Context context, File file, WpDownloadFileTask.DownloadListener listener, boolean isTemp) {
            super(context, file);
            this.listener = listener;
            this.isTemp = isTemp;
        }

        public FileAsyncHttpResponseHandler(Context context, File file, WpDownloadFileTask.DownloadListener listener, boolean isTemp, String downloadUrl) {
            super(context, file);
            this.listener = listener;
            this.isTemp = isTemp;
            this.downloadUrl = downloadUrl;
        }

        /**
         * With a listener, a progress dialog is shown that the back key cannot close. Its cancel
         * button dismisses it, interrupts the transfer and clears isDownloading at once.
         */
        @Override
        public void onStart() {
            super.onStart();
            isDownloading = true;
            if (listener != null) {
                CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getContext());
                String loadingMsg = getContext().getResources().getString(R.string.image_loading);
                builder.setProgress(loadingMsg, 0);
                builder.setIsProgressDialog(true);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        sendInterruptMessage();
                        ToastUtil.showToast(getContext(), R.string.download_cancel);
                        isDownloading = false;
                    }
                });
                checkoutDialogException(builder);
            } else {
                ToastUtil.showToast(getContext(), R.string.downloading_wait);
            }
        }

        /**
         * Catches an OutOfMemoryError or InflateException from building the dialog and retries
         * once through checkDialogShow. The OutOfMemoryError path requests a garbage collection
         * first.
         */
        private void checkoutDialogException(CustomAlertDialog.Builder builder) {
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

        /**
         * Shows the dialog only if none is already showing. If the retry fails too, the download
         * continues with a toast and a crash log instead of a dialog.
         */
        private void checkDialogShow(CustomAlertDialog.Builder builder) {
            try {
                if(wpDownloadingDialog == null || !wpDownloadingDialog.isShowing()){
                    wpDownloadingDialog = builder.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showToast(getContext(), R.string.downloading_wait);
                CrashlyticsUtil.logException(e);
            } catch (Error e) {
                e.printStackTrace();
                ToastUtil.showToast(getContext(), R.string.downloading_wait);
                CrashlyticsUtil.logException(e);
            }
        }

        /**
         * Does nothing after a cancel. The listener runs before downloadSuccess, so a
         * set-wallpaper flow starts its task while isOnlyDownloadWp is still false, and the
         * "downloaded" toast stays hidden. The task resets the flag later, on its own thread's
         * completion.
         */
        @Override
        public void onSuccess(int statusCode, Header[] headers, File file) {
            if (!cancelDownload) {
                String filePath = file.getAbsolutePath();
                if(!FileUtil.isFileExists(filePath)){
                    ToastUtil.showToast(getContext(), R.string.wp_down_failed);
                    analyDownloadFail(statusCode, headers);
                    CrashlyticsUtil.logException(new Exception("Download failed. file is empty"));
                    return;
                }
                if (listener != null) {
                    listener.downloadFinish(filePath);
                }
                if (!isTemp) {
                    downloadSuccess(mItem.id);
                }
            }
        }

        /**
         * The try keeps an analytics error, including a null throwable, from escaping the failure
         * callback. The listener is not called on failure.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
            super.onFailure(statusCode, headers, throwable, file);
            try {
                AnalysisUtil.AnalysisHttpException(mContext, "pre_image_timeout", downloadUrl, statusCode, throwable.getClass().getName());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Stops at the first Content-Length header found, compared case-insensitively. For
         * example, a value of "0" logs both failure events, while "1024" logs nothing. A
         * non-numeric value throws NumberFormatException, which is caught, and null headers skip
         * the scan entirely.
         */
        private void analyDownloadFail(int statusCode, Header[] headers) {
            if(headers == null){
                return;
            }
            try {
                for(Header header : headers){
                    if(header.getName().equalsIgnoreCase("Content-Length")){
                        int contentLength = Integer.parseInt(header.getValue());
                        if(contentLength <= 0){
                            LogUtil.i("WpDetailBottomBar", "content-length = " + header.getValue());
                            AnalysisUtil.eventHasXd("wp_download_failed", Arrays.toString(headers), "", downloadUrl);
                            AnalysisUtil.AnalysisHttpException(mContext, "wp_download_contentlength_error",downloadUrl,statusCode,null);
                        }
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Dismisses any progress dialog and clears isDownloading, so the next downloadImage call
         * can start a request.
         */
        @Override
        public void onFinish() {
            super.onFinish();
            if (wpDownloadingDialog != null && wpDownloadingDialog.isShowing()) {
                wpDownloadingDialog.dismiss();
            }
            isDownloading = false;
        }

    }

    /**
     * Requests a version sized to the device display width and height.
     */
    private String getWallpaperURL() {
        return mItem.getWpUrl(getContext(),
                DeviceUtil.getDisplayW(getContext()),
                DeviceUtil.getDisplayH(getContext()));
    }

    /**
     * The permanent save path for this item's id. clickDownBtn and setLockWallpaper check its
     * existence directly.
     */
    public String getImageFilePath(){
        String filePath = PortraitWpWallpaperUtil.getPortraitWpPath(getContext(), mItem.id);
        return filePath;
    }

    public String getTempImageFilePath() {
        String filePath = WpWallpaperUtil.getTempWpPreviewPath(getContext(),mItem.id);
        return filePath;
    }


    private void setLockWallpaper() {
        String path = mItem.isCopyright ? getTempImageFilePath() : getImageFilePath();
        if (new File(path).exists()) {
            setLockWallpaperForCustom(path);
        } else {
            ShowVideoAdsUtils.showRewardVideo((FragmentActivity) getContext(), new ShowVideoAdsUtils.AdDialogListener() {
                @Override
                public void onShowVideo() {
                    GroManager.getInstance().loadRewardAd((Activity) getContext(), mOnlyDownLoadRewardCallback);
                }

                @Override
                public void onClose() {
                    // Turning this off hides the "downloaded" toasts, since this download is only
                    // a step toward setting the wallpaper. A set-wallpaper task or the download
                    // button sets it back to true.
                    isOnlyDownloadWp = false;
                    downloadImage(new WpDownloadFileTask.DownloadListener() {
                        @Override
                        public void downloadFinish(String filePath) {
                            setLockWallpaperForCustom(filePath);
                        }
                    }, mItem.isCopyright);
                }
            });
        }
    }


    /**
     * mItem.filePath is overwritten before serialization, so the preview activity receives the
     * local file under the "key" extra. Analytics here use the static meta info rather than the
     * instance's.
     */
    private void setLockWallpaperForCustom(String path) {
        AnalysisUtil.event("sl_set_custom_click", PortraitWpBean.getMetaInfo().module, AnalysisKey.URL_DETAIL, mItem.id);
        Intent intent = new Intent(getContext(), PortraitWpLockPreviewActivity.class);
        Bundle bundle = new Bundle();
        mItem.filePath = path;
        bundle.putSerializable("key", mItem);
        intent.putExtras(bundle);
        getContext().startActivity(intent);
    }

    /**
     * Same path choice as the lock flow. When the file is missing, watching the ad and closing the
     * prompt both clear isOnlyDownloadWp and download with a listener that sets the wallpaper. A
     * failed ad continues nothing.
     */
    private void setWallpaper() {
        final String path = mItem.isCopyright ? getTempImageFilePath() : getImageFilePath();
        if(new File(path).exists()) {
            setWallpaperWithFileExists(path);
        } else {
            ShowVideoAdsUtils.showRewardVideo((FragmentActivity) getContext(), new ShowVideoAdsUtils.AdDialogListener() {
                @Override
                public void onShowVideo() {
                    GroManager.getInstance().loadRewardAd((Activity) getContext(), new AdPlayListener() {
                        @Override
                        public void onAdFail() {
                        }

                        @Override
                        public void onAdClose() {
                            isOnlyDownloadWp = false;
                            downloadImage(filePath -> {
                                if (filePath != null) {
                                    setWallpaperWithFileExists(filePath);
                                }
                            }, mItem.isCopyright);
                        }
                    });
                }

                @Override
                public void onClose() {
                    isOnlyDownloadWp = false;
                    downloadImage(new WpDownloadFileTask.DownloadListener() {
                        @Override
                        public void downloadFinish(String filePath) {
                            if (filePath != null) {
                                setWallpaperWithFileExists(filePath);
                            }
                        }
                    }, mItem.isCopyright);
                }
            });
        }
    }

    /**
     * Lock-screen counterpart of the inline ad listener in setWallpaper. Only closing the ad
     * continues to the download and the lock preview.
     */
    private AdPlayListener mOnlyDownLoadRewardCallback = new AdPlayListener() {

        @Override
        public void onAdFail() {
        }

        @Override
        public void onAdClose() {
            isOnlyDownloadWp = false;
            downloadImage(filePath -> setLockWallpaperForCustom(filePath), mItem.isCopyright);
        }
    };

    private void setGeneralWallpaper() {
        String path = getImageFilePath();
        if(new File(path).exists()){
            setWallpaperWithFileExists(path);
        } else {
            isOnlyDownloadWp = false;
            downloadImage(new WpDownloadFileTask.DownloadListener() {
                @Override
                public void downloadFinish(String filePath) {
                    if (filePath != null) {
                        setWallpaperWithFileExists(filePath);
                    }
                }
            }, false);
        }
    }

    /**
     * Orientation and device brand are read before the task starts, so the result message uses
     * those values. isOnlyDownloadWp goes back to true whether or not setting succeeded. On the
     * shared thread pool the task can run alongside other AsyncTasks, and when the screen is not
     * vertical and the device is not Huawei, the success toast adds a note about the wallpaper
     * mode.
     */
    private void setWallpaperWithFileExists(String path) {
        boolean isPorotrait = WpDisplayUtil.getInstance(getContext()).isVerticalScreen(getContext());
        boolean isHuawei = WpDisplayUtil.isHuawei();
        new WpSetWallpaperTask(getContext(),path,isHuawei){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ToastUtil.showToast(mContext, R.string.set_wallpaper_ing);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                isOnlyDownloadWp = true;
                if(aBoolean) {
                    String msg = getResources().getString(R.string.set_wallpaper_success);
                    if (!isPorotrait && !isHuawei) {
                        msg += ",壁纸模式已切换为竖屏，可在系统“桌面壁纸”中手动设置滚屏/竖屏";
                    }
                    ToastUtil.showLongTimeToast(mContext, msg);
                } else {
                    ToastUtil.showToast(mContext,R.string.set_wallpaper_failed);
                }
            }
        }.executeOnExecutor(WpSetWallpaperTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Public entry point with the same protocol gate, which re-calls this with the same path after
     * acceptance. A missing file is downloaded to the temp path, and the callback re-enters here
     * with that path, which now passes the existence check and opens the preview with
     * mItem.filePath set to it.
     */
    public void previewWallpaper(final String path) {
        if (AcceptUserProtocol.needShowUserProtocol(getContext())) {
            AcceptUserProtocol.showUserProtocol(getContext(), new AcceptUserProtocol.OperationListener() {
                @Override
                public void accept() {
                    LogUtil.i(tag, "accept ");
                    previewWallpaper(path);
                }

                @Override
                public void reject() {
                    LogUtil.i(tag, "rejected");
                }
            });
            return;
        }
        if(new File(path).exists()){
            mItem.filePath = path;
            Intent intent = new Intent(getContext(), PortraitWpPreviewImgActivity.class);
            Bundle b = new Bundle();
            b.putSerializable("key", mItem);
            intent.putExtras(b);
            getContext().startActivity(intent);
        } else {
            downloadImage(new WpDownloadFileTask.DownloadListener(){
                @Override
                public void downloadFinish(String path) {
                    if(new File(path).exists()){
                        previewWallpaper(path);
                    }
                }

            } ,true);
        }

    }
    /**
     * Used by the download button's ad prompt. Closing the ad saves to the permanent path with no
     * listener. A failed ad does nothing.
     */
    private AdPlayListener mRewardCallback = new AdPlayListener() {

        @Override
        public void onAdFail() {
        }

        @Override
        public void onAdClose() {
            downloadImage(null, false);
        }
    };

}
