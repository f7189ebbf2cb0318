/*
 * Wraps RxPermissions to ask for external storage read and write access, either directly or after
 * an explanatory dialog, and then calls a CallBack. The check counts only WRITE_EXTERNAL_STORAGE,
 * while the requests ask for both read and write. The callback reports that the request finished,
 * not that it succeeded, so callers must check hasNecessaryPermissions again.
 */
package com.ixdetro.picasso.util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.nordebex.wallpaper.R;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

public class PermissionUtils {

    public final static String RequestLocationTime = "requestLocationTime";

    /**
     * 检查是否有读写权限
     *
     * @param context 上下文
     * @return 是否存在读写权限
     */
    public static boolean hasNecessaryPermissions(Context context){
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /** 不弹窗的获取存储的读写权限
     */
    public static void checkSDCardPermissionsWithOutDialog(FragmentActivity context, final CallBack callBack){
        // requestEachCombined emits one combined Permission, and every branch of the handler calls
        // afterRequest, so granted, denied and permanently denied all end the same way.
        final RxPermissions rxPermissions = new RxPermissions(context);
        if (!hasNecessaryPermissions(context)) {
            rxPermissions.requestEachCombined(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    .subscribe(new Consumer<Permission>() {
                        @Override
                        public void accept(Permission permission) throws Exception {
                            if (permission.granted) {
                                if (callBack != null) {
                                    callBack.afterRequest();
                                }
                            } else if (permission.shouldShowRequestPermissionRationale) {
                                // 拒绝权限申请，但是没有勾选不再询问
                                if (callBack != null) {
                                    callBack.afterRequest();
                                }
                            } else {
                                if (callBack != null) {
                                    callBack.afterRequest();
                                }
                            }
                        }
                    });
        }else {
            // Already holding write access skips the request and calls back at once, on the
            // caller's thread.
            if (callBack != null) {
                callBack.afterRequest();
            }
        }
    }

    /**
     * 检查SD卡读、写权限
     */
    public static void checkSDCardPermissions(FragmentActivity context, final CallBack callBack) {
        // Shows a confirm dialog first; the request starts only from its single button, so
        // dismissing the dialog another way never calls the callback.
        final RxPermissions rxPermissions = new RxPermissions(context);
        if (!hasNecessaryPermissions(context)) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(context, R.style.user_dialog_style));
            builder.setTitle("使用此功能需要读写相册权限");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // request emits one boolean for both permissions together, true only if both
                    // were granted; either value leads to afterRequest.
                    rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                            .subscribe(granted -> {
                                if (granted) {
                                    if (callBack != null) {
                                        callBack.afterRequest();
                                    }
                                } else {
                                    if (callBack != null) {
                                        callBack.afterRequest();
                                    }
                                }
                            });
                }
            });
            builder.show();

        } else {
            if (callBack != null) {
                callBack.afterRequest();
            }
        }
    }

    /**
     * Called once the request flow ends, whatever the user chose, or at once when write access is
     * already held.
     */
    public interface CallBack {
        void afterRequest();
    }

}
