/*
 * Drives a social login. getUserQQAuthListener returns a QQ auth listener whose success callback
 * hands the fetched params to login. login shows a loading dialog, adds device and app fields and
 * posts to the login URL. On success setGlobalUser stores the session, user, VIP info and uid, a
 * per-type analytics event is sent, a toast reports the outcome and a local "UPDATE_USER"
 * broadcast goes out. A LoginActivity or UserLoginActivity then finishes with result 1006. The
 * passed context is cast to Activity in two places, so it must be one.
 */
package com.ixdetro.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixdetro.http.AsyncHttpClient;
import com.ixdetro.http.JsonHttpResponseHandler;
import com.ixdetro.http.RequestParams;
import com.ixdetro.picasso.IxdetroApplication;
import com.ixdetro.picasso.Const;
import com.ixdetro.picasso.dialog.CustomAlertDialog;
import com.ixdetro.picasso.error.HttpCodeException;
import com.ixdetro.picasso.model.bean.HttpCodeBean;
import com.ixdetro.picasso.model.bean.user.UserBean;
import com.ixdetro.picasso.task.common.UpdateUserTask;
import com.ixdetro.picasso.util.AnalysisUtil;
import com.ixdetro.picasso.util.HttpClientSingleton;
import com.ixdetro.picasso.util.UrlUtil;
import com.ixdetro.picasso.util.UserUtil;
import com.ixdetro.picasso.view.user.LoginActivity;
import com.ixdetro.picasso.view.user.UserLoginActivity;
import com.ixdetro.picasso.view.user.UserQQAuthListener;
import com.nordebex.wallpaper.R;

import org.apache.http.Header;

public class LoginUtil {

    /**
     * The type only selects the analytics label on success; any value other than Weixin, Weibo or
     * QQ is logged as an Ixdetro login.
     */
    public enum LoginType{
        Ixdetro,QQ,Weibo,Weixin;
    }
    public static UserQQAuthListener getUserQQAuthListener(final Context context){
        return new UserQQAuthListener(context, new UserQQAuthListener.AuthListener() {
            @Override
            public void onFailed() {
                ToastUtil.showToast(context, R.string.user_login_failed);
            }

            @Override
            public void onCancel() {
                ToastUtil.showToast(context, R.string.cancel);
            }

            @Override
            public void getUserInfoSuccessed(RequestParams param) {
                // login shows a dialog on this context, so a finishing activity gets a retry toast
                // instead of starting a request.
                if (((Activity)context).isFinishing()) {
                    ToastUtil.showToast(context, R.string.login_failed_try_again);
                    return;
                }
                LoginUtil.login(context, UrlUtil.getUserSocialLogin(),param,LoginUtil.LoginType.QQ);
            }

            @Override
            public void getUserInfoFailed() {
                ToastUtil.showToast(context, R.string.user_login_get_userinfo_error);
            }
        });
    }
    private static void login(final Context context, final String url, final RequestParams params,final LoginType type) {
        if (context == null) {
            return;
        }
        CustomAlertDialog mLoginDialog;
        try {
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(context);
            builder.setIsLoadingDialog(true);
            builder.setMessage(R.string.user_login_ing);
            builder.setCancelable(true);
            builder.setCancelWithTouchOutside(false);
            // The dialog is assigned only here; each catch returns, so a failed dialog means no
            // request is sent. The variable can then be captured by the callbacks below.
            mLoginDialog = builder.show();
        } catch (Exception e) {
            CrashlyticsUtil.logException(e);
            return;
        } catch (Error e) {
            CrashlyticsUtil.logException(e);
            return;
        }

                // A null params object is posted as is, without the device_id and app fields.
                if (params != null) {
                    params.put("device_id", DeviceUtil.getUniqueID(context));
                    params.put("app", "aibizhi");
                }
                HttpClientSingleton.getInstance().post(context, url, params, new JsonHttpResponseHandler<UserBean>() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String rawResponse, UserBean response) {
                        // 记录用户信息
                        setGlobalUser(context, headers, response, url, params);

                        LogUtil.i(context, "login", rawResponse);
                        LogUtil.i("LoginUtil", "rawResponse = " + rawResponse);

                        // The analytics event is sent before the response message is checked, so a
                        // reply carrying an error msg still counts as login_success.
                        if (type == LoginType.Weixin) {
                            AnalysisUtil.eventHasXd("login_success", "login_weixin", null);
                        } else if (type == LoginType.Weibo) {
                            AnalysisUtil.eventHasXd("login_success", "login_weibo", null);
                        } else if (type == LoginType.QQ){
                            AnalysisUtil.eventHasXd("login_success", "login_qq", null);
                        } else {
                            AnalysisUtil.eventHasXd("login_success", "login_ixdetro", null);
                        }

                        try {

                            // An empty msg gives the success toast and writes the uid file. A
                            // non-empty msg is shown as the toast and no uid file is written. A
                            // parse exception jumps to the catch, which shows success without
                            // writing the file.
                            HttpCodeBean result = HttpCodeBean.getCodeBean(rawResponse);
                            if (TextUtils.isEmpty(result.msg)) {
                                ToastUtil.showToast(context, R.string.login_success);
                                //本地登陆标记
                                FileUtil.serializableToFile(Const.Dir.UID_DATA_PATH, response.id);
                            } else {
                                Toast.makeText(context, result.msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {

                            ex.printStackTrace();

                            ToastUtil.showToast(context, R.string.login_success);


                        } finally {
                            // Runs on every success path, including a parse exception, so the
                            // dialog is closed and listeners refresh the user either way.
                            if (mLoginDialog != null && mLoginDialog.isShowing()) {
                                mLoginDialog.dismiss();
                            }
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("UPDATE_USER"));
                        }

                        Activity activity = (Activity) context;
                        // Only these two login screens are closed with result 1006; other
                        // activities stay open after login.
                        if (activity != null && (activity instanceof LoginActivity || activity instanceof UserLoginActivity)) {
                            activity.setResult(1006);
                            activity.finish();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawData, UserBean errorResponse) {
                        // A server-side code error shows the server's message; any other failure
                        // shows the generic failure text.
                        if (throwable instanceof HttpCodeException) {
                            ToastUtil.showToast(context, throwable.getMessage());
                        } else {
                            ToastUtil.showToast(context, R.string.user_login_failed);
                        }
                        if (mLoginDialog != null && mLoginDialog.isShowing()) {
                            mLoginDialog.dismiss();
                        }
                        LogUtil.e("LoginUtil", "login", throwable.getMessage());
                    }

                    @Override
                    protected UserBean parseResponse(String responseBody) throws Throwable {
                        // The UserBean parsed here is the response argument that onSuccess
                        // receives.
                        return UserBean.readString(responseBody);
                    }

                });

    }
    /**
     * Order: the session is taken from the response headers and stored in the application and in
     * UserUtil. The user, VIP info and login uid follow. Last, UpdateUserTask runs with the same
     * url and params, which by now include device_id and app.
     */
    private static void setGlobalUser(Context context, Header[] headers, UserBean user, String url, RequestParams params) {
        String session = AsyncHttpClient.getGetSession(headers);
        ((IxdetroApplication) context.getApplicationContext()).setSession(session);
        UserUtil.setSession(session);
        // 记录用户
        UserUtil.getInstance().setUser(user);
        // 设置VIP信息
        UserUtil.setVipInfo(context);
        // 记录登录用户的Uid
        UserUtil.putLoginUid(context, user.id);

        // 登录后更新用户信息
        UpdateUserTask task = new UpdateUserTask(context, "write", url);
        task.execute(params);
    }
}
