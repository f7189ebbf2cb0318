/*
 * Checks through CheckService whether the user holds the privileged membership and shows a
 * non-cancelable dialog for the result. Where the result calls for it, the dialog offers login,
 * ordering or device rebinding. The check starts in onCreate and its answer arrives in
 * onResultListener. Every dialog button finishes the activity, first asking the service to open
 * the matching screen when the button carries an operation.
 */
package com.nordebex.wallpaper.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.welravia.sdk.service.CheckResultListener;
import com.welravia.sdk.service.CheckService;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.library.Common;

/**
 * APlan特权用户页面
 *
 *
 */
public class VipAPlanActivity extends BaseActivity implements
        CheckResultListener {
    private CheckService checkService;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setBusy(true);
        // Catches Error too, because building CheckService creates a License whose static block
        // loads a native library. If that or the binding throws, the user is sent to VipActivity
        // instead.
        try {
            // 特权类实例化
            checkService = new CheckService(this, getPackageName(), this);
            // 绑定服务，结果经CheckResultListener返回
            checkService.bindService();
        } catch (Exception | Error e) {
            setBusy(false);
            startActivity(new Intent(this, VipActivity.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Null only when construction failed in onCreate.
        if (checkService != null) {
            checkService.unBindService();
        }
        super.onDestroy();
    }

    @Override
    public void onResultListener(String userAc, int result) {
        // Can be called from inside bindService with result 0 when binding fails, before onCreate
        // has returned.
        setBusy(false);
        alert(userAc, result);
    }

    private void alert(String userAc, int result) {
        AlertDialog.Builder alert = Common.alert(this)
                .setTitle("特权会员");
        String tips = "你可以享受以下特权服务：\n"
                + "后台下载功能；\n"
                + "更高质量壁纸。";
        // 未安装A计划客户端
        if (userAc.equals("") && result == 0) {
            alert.setMessage(tips + "\n未安装A计划客户端。");
            alert.setPositiveButton(R.string.sure, new DCL());
        } else if (result == 1) {
            alert.setPositiveButton(R.string.sure, new DCL());
        } else if (result == 2) {
            alert.setMessage(tips + "\n订购过期，需要重新订购。");
            alert.setPositiveButton("订购", new DCL(2));
            alert.setNegativeButton(R.string.cancel, new DCL());
        } else if (result == 3) {
            alert.setMessage(tips + "\n需要重新绑定设备。");
            alert.setPositiveButton("绑定", new DCL(3));
            alert.setNegativeButton(R.string.cancel, new DCL());
        } else if (result == 4) {
            alert.setMessage(tips + "\n未登录/注册A计划。");
            alert.setPositiveButton("登录/注册", new DCL(1));
            alert.setNegativeButton(R.string.cancel, new DCL());
        } else if (result == 5) {
            alert.setMessage(tips + "\n未订购，需要订购。");
            alert.setPositiveButton("订购", new DCL(2));
            alert.setNegativeButton(R.string.cancel, new DCL());
        }
        alert.setCancelable(false);
        alert.create().show();
    }

    /**
     * mOp is the operation passed to CheckService.StarApp: 1 login, 2 order, 3 rebind; the default
     * -1 only closes the activity.
     */
    class DCL implements DialogInterface.OnClickListener {
        int mOp = -1;

        DCL() {

        }

        DCL(int op) {
            mOp = op;
        }

        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            if (mOp > 0) {
                checkService.StarApp(mOp);
            }
            finish();
        }
    }
}
