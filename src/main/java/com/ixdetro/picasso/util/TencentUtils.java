/*
 * Holds one lazily created Tencent SDK instance per process and uses it to set the QQ avatar.
 * getTencent restores a saved session from the token, expiry and openid preferences the first time
 * it runs, and clearQqToken wipes the session on the same instance. setAvatar needs a valid
 * session and an Activity context.
 */
package com.ixdetro.picasso.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixdetro.util.FileProvider7;
import com.ixdetro.util.LogUtil;
import com.ixdetro.util.PrefUtil;
import com.ixdetro.util.ToastUtil;
import com.nordebex.wallpaper.R;
import com.tencent.connect.avatar.QQAvatar;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;

public class TencentUtils {

    public static final String QQ_TOKEN = "qq_token";
    public static final String QQ_EXPIRES = "qq_expires";
    public static final String QQ_OPENID = "qq_openid";

    private final String tag = "TencentUtils";

    private Tencent mTencent;


    private TencentUtils() {
    }

    private static class SingletonHolder {
        private static final TencentUtils INSTANCE = new TencentUtils();
    }

    public final static TencentUtils getInstance() {
        return TencentUtils.SingletonHolder.INSTANCE;
    }


    /**
     * Synchronized so callers share a single instance; after the first call the context argument
     * is ignored. A session is restored only if all three stored values are non-empty, otherwise
     * the instance starts logged out.
     */
    public synchronized Tencent getTencent(Context context) {
        if (mTencent == null) {
            mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context, "com.nordebex.wallpaper.fileprovider");
            String token = PrefUtil.getString(context, QQ_TOKEN, null);
            String expires = PrefUtil.getString(context, QQ_EXPIRES, null);
            String openId = PrefUtil.getString(context, QQ_OPENID, null);
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId)) {
                mTencent.setAccessToken(token, expires);
                mTencent.setOpenId(openId);
            }
        }
        return mTencent;
    }

    /**
     * Creates the instance if needed so clearing works before any getTencent call; the stored
     * preferences are not changed here.
     */
    public synchronized void clearQqToken(Context context) {
        if (mTencent == null) {
            mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context, "com.nordebex.wallpaper.fileprovider");
        }
        mTencent.setAccessToken(null, "0");
        mTencent.setOpenId(null);
    }


    /**
     * The context is cast to Activity, so callers must pass one. Without a valid session and
     * openid a "log in with QQ" toast appears instead. The image is shared through FileProvider7;
     * completion is logged as an analytics event, errors go to the log, and cancel shows a toast.
     */
    public void setAvatar(final Context context, File image) {
        boolean ready = getTencent(context).isSessionValid()
                && getTencent(context).getQQToken().getOpenId() != null;
        if (!ready) {
            Toast.makeText(context, "请使用QQ登陆", Toast.LENGTH_SHORT).show();
            return;
        }
        QQAvatar qqAvatar = new QQAvatar(getTencent(context).getQQToken());

        qqAvatar.setAvatar((Activity) context, FileProvider7.getUriForFile(context, image), new IUiListener() {
            @Override
            public void onComplete(Object o) {
                AnalysisUtil.event("set_qq_avatar_complete");
            }

            @Override
            public void onError(UiError uiError) {
                LogUtil.e(tag, "set avatar error, error code = " + uiError.errorCode + ",error message : " + uiError.errorMessage);
            }

            @Override
            public void onCancel() {
                ToastUtil.showToast(context, "取消设置");
            }
        }, R.anim.avatar_zoomout);
    }

}
