/*
 * Before the caller's video wallpaper action runs, offers to send the user to a separate video
 * wallpaper app instead: it opens that app when it is installed and otherwise downloads its APK.
 * SdkUtils.isTransferEnable gates every path, and when it is off the listener is called at once.
 * Otherwise a TransferDialog asks the user, and the checked value it passes back is saved in two
 * preferences that let later calls skip the dialog and replay the stored choice. Both the open and
 * the install flow read and write the same two keys. The listener resumes the caller's action
 * after "continue" and after a download starts, but never after the other app is launched.
 */
package com.ixdetro.picasso.util.videowallpaper;

import android.content.Context;

import com.ixdetro.picasso.Const;
import com.ixdetro.picasso.dialog.TransferDialog;
import com.ixdetro.picasso.model.bean.AppBean;
import com.ixdetro.picasso.util.AnalysisUtil;
import com.ixdetro.picasso.util.UmengAnaUtil;
import com.ixdetro.util.ApkDownUtil;
import com.ixdetro.util.AppInstallCheck;
import com.ixdetro.util.CtxUtil;
import com.ixdetro.util.PrefUtil;
import com.ixdetro.util.SdkUtils;
import com.ixdetro.util.ToastUtil;
import com.nordebex.wallpaper.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class VideoWpTransferUtil {

    private final static String tag = VideoWpTransferUtil.class.getSimpleName();

    /**
     * Package name used both to test whether the other app is installed and to launch it.
     */
    private static final String VideoWpAppPkg = "com.novv.resshare";

    private static final String sVideoWpDownloadURL = "https://downloads.example/videowp/" +
            "video-wp-picasso-release.apk";

    /**
     * When true, neither dialog is shown and KEY_SELECT_THIRD alone decides what happens.
     */
    private static final String KEY_DO_NOT_ALERT = "key_transfer_open_videowp_alert";
    /**
     * Only the commit buttons write this key, always with the same value they write to
     * KEY_DO_NOT_ALERT, so a ticked "continue" leaves it false and later calls just continue.
     */
    private static final String KEY_SELECT_THIRD = "key_transfer_open_videowp_third";

    /**
     * Callers may pass null; position is handed back unchanged.
     */
    public interface OnContinueListener {
        void onContinue(int position);
    }

    public static void showTransferDialog(final Context context,
                                          final int position,
                                          final OnContinueListener listener) {

        // With transfer disabled there is no analytics event, no dialog and no preference change.
        if(!SdkUtils.isTransferEnable(context)) {
            if(listener != null) {
                listener.onContinue(position);
            }
            return;
        }

        // Logged before the remembered-choice check, so it is counted even when no dialog appears.
        UmengAnaUtil.anaTransferVideoWpOp(context, "dialog_show_detail");

        if(CtxUtil.isAppInstalled(context, VideoWpAppPkg)) {
            showOpenAppDialog(context, position, listener);
        } else {
            showInstallDialog(context, position, listener);
        }

    }

    private static void showOpenAppDialog(final Context context,
                                          final int position,
                                          final OnContinueListener listener) {

        if(!SdkUtils.isTransferEnable(context)) {
            if(listener != null) {
                listener.onContinue(position);
            }
            return;
        }

        // Example: ticking the box and pressing open stores true/true, so later calls launch the
        // app directly and skip the listener; ticking and pressing continue stores true for this
        // key only, so later calls go straight to the listener.
        if (PrefUtil.getBoolean(context, KEY_DO_NOT_ALERT, false)) {

            boolean op_third = PrefUtil.getBoolean(context, KEY_SELECT_THIRD, false);
            if (op_third) {

                // Error is caught as well as Exception, so a failed launch only shows a toast.
                try {
                    CtxUtil.launchAppFormPackage(context, VideoWpAppPkg);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.showToast(context, R.string.op_failed);
                } catch (Error e) {
                    e.printStackTrace();
                    ToastUtil.showToast(context, R.string.op_failed);
                }
            } else {
                if (listener != null) {
                    listener.onContinue(position);
                }
            }

        } else {

            new TransferDialog(context)
                    .setTransferTitle(R.string.notice)
                    .setTransferContent(R.string.transfer_notice_videowp_desc)
                    .setTransferCommit(R.string.transfer_dialog_open, new TransferDialog.OnTransferCommit() {
                        @Override
                        public void onClick(TransferDialog transferDialog, boolean checked) {
                            transferDialog.dismiss();

                            UmengAnaUtil.anaTransferVideoWpOp(context, "dialog_show_detail_open");

                            // Unticked, both keys become false and the dialog appears again next
                            // time.
                            PrefUtil.putBoolean(context, KEY_DO_NOT_ALERT, checked);
                            PrefUtil.putBoolean(context, KEY_SELECT_THIRD, checked);

                            try {
                                CtxUtil.launchAppFormPackage(context, VideoWpAppPkg);
                            } catch (Exception e) {
                                e.printStackTrace();
                                ToastUtil.showToast(context, R.string.op_failed);
                            } catch (Error e) {
                                e.printStackTrace();
                                ToastUtil.showToast(context, R.string.op_failed);
                            }
                        }
                    })
                    .setTransferCancel(R.string.transfer_dialog_continue, new TransferDialog.OnTransferCancel() {
                        @Override
                        public void onClick(TransferDialog transferDialog, boolean checked) {
                            transferDialog.dismiss();

                            // Only the no-alert key is written, so a remembered "continue" never
                            // turns into opening or downloading.
                            PrefUtil.putBoolean(context, KEY_DO_NOT_ALERT, checked);

                            UmengAnaUtil.anaTransferVideoWpOp(context, "dialog_show_detail_continue");

                            if (listener != null) {
                                listener.onContinue(position);
                            }
                        }
                    })
                    .buildTransfer();
        }

    }

    /**
     * Same decision scheme as showOpenAppDialog, but the commit action downloads the APK. Because
     * the keys are shared, an "open" remembered earlier makes this flow download without asking.
     */
    private static void showInstallDialog(final Context context,
                                          final int position,
                                          final OnContinueListener listener) {

        if(!SdkUtils.isTransferEnable(context)) {
            if(listener != null) {
                listener.onContinue(position);
            }
            return;
        }

        if (PrefUtil.getBoolean(context, KEY_DO_NOT_ALERT, false)) {

            boolean op_third = PrefUtil.getBoolean(context, KEY_SELECT_THIRD, false);

            if (op_third) {
                // When installing APKs is not allowed, nothing else happens, the listener
                // included.
                if(AppInstallCheck.canInstallApk(context)) {
                    try {
                        // The listener is called only after downloadApkHttp returns, so a thrown
                        // Error skips it and shows the toast.
                        downloadApkHttp(context);
                        if (listener != null) {
                            listener.onContinue(position);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.showToast(context, R.string.op_failed);
                    } catch (Error e) {
                        e.printStackTrace();
                        ToastUtil.showToast(context, R.string.op_failed);
                    }
                }
            } else {
                if (listener != null) {
                    listener.onContinue(position);
                }
            }

        } else {

            new TransferDialog(context)
                    .setTransferTitle(R.string.notice)
                    .setTransferContent(R.string.transfer_notice_install_videowp_desc)
                    .setTransferCommit(R.string.transfer_dialog_download, new TransferDialog.OnTransferCommit() {
                        @Override
                        public void onClick(TransferDialog transferDialog, boolean checked) {

                            // When installing is not allowed, the dialog stays open and no
                            // preference is written, so the user can still pick either button.
                            if(AppInstallCheck.canInstallApk(context)) {
                                transferDialog.dismiss();

                                UmengAnaUtil.anaTransferVideoWpOp(context, "dialog_show_detail_download");

                                PrefUtil.putBoolean(context, KEY_DO_NOT_ALERT, checked);
                                PrefUtil.putBoolean(context, KEY_SELECT_THIRD, checked);

                                try {
                                    downloadApkHttp(context);
                                    if (listener != null) {
                                        listener.onContinue(position);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ToastUtil.showToast(context, R.string.op_failed);
                                } catch (Error e) {
                                    e.printStackTrace();
                                    ToastUtil.showToast(context, R.string.op_failed);
                                }
                            }

                        }
                    })
                    .setTransferCancel(R.string.transfer_dialog_continue, new TransferDialog.OnTransferCancel() {
                        @Override
                        public void onClick(TransferDialog transferDialog, boolean checked) {
                            transferDialog.dismiss();

                            PrefUtil.putBoolean(context, KEY_DO_NOT_ALERT, checked);

                            UmengAnaUtil.anaTransferVideoWpOp(context, "dialog_show_detail_continue");

                            if (listener != null) {
                                listener.onContinue(position);
                            }

                        }
                    })
                    .buildTransfer();
        }

    }

    /**
     * Builds an AppBean for the APK, clears the target file and hands the bean to ApkDownUtil,
     * whose callbacks only report analytics.
     */
    private static void downloadApkHttp(final Context context) {
        try {
            final AppBean appBean = new AppBean();
            appBean.apkURL = sVideoWpDownloadURL;
            appBean.name = "彩蛋视频壁纸";
            // The app version code goes into the id, so each version of this app gets its own file
            // under the Const.Dir.AD_APK_PATH pattern.
            appBean.id = appBean.name + CtxUtil.getVersionCode(context);

            File downFile = new File(String.format(Const.Dir.AD_APK_PATH, appBean.id));
            // Removes any file already at that path before the download is requested.
            if(downFile.exists()) {
                downFile.delete();
            }

            appBean.installType = "app_ad_installed";
            ApkDownUtil.downApkWithNotification(context, appBean, false, true, new ApkDownUtil.DownloadApkListener() {
                @Override
                public void onStartDownload() {
                    // Start and success are reported to both analytics channels; error, stop and
                    // local-exist callbacks do nothing.
                    AnalysisUtil.eventHasEventURL("splash_app_start_download", appBean.apkURL);
                    MobclickAgent.onEvent(context, "splash_app_start_download");
                }

                @Override
                public void onDownloadSuccess() {
                    AnalysisUtil.eventHasEventURL("splash_app_start_success", appBean.apkURL);
                    MobclickAgent.onEvent(context, "splash_app_start_success");
                }

                @Override
                public void onDownloadError() {

                }

                @Override
                public void onDownloadStop() {

                }

                @Override
                public void onLocalExistInstall() {

                }
            });
        } catch (Exception e) {
            // Exceptions stop here and are only printed, so the callers' failure toast is reached
            // only by an Error from here or by an exception from the listener.
            e.printStackTrace();
        }
    }


}
