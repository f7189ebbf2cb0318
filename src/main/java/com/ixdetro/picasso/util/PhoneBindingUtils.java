/*
 * Talks to the server's phone-binding endpoints and keeps a local copy of the bound number under
 * phonbindignKey. getUserBindPhone and checkUserBindPhone ask whether a phone is bound and cache
 * the result; checkUserBindPhone also opens the binding screen when the server reports that
 * binding is needed. bindPhoneCompact and changeUserBindPhone launch the binding and change
 * screens, whose callbacks route to setPhoneBindMsg (send a verification code), BindPhone and
 * unBindUserPhone. A successful unbind clears the cache and reopens the binding screen, so
 * changing a number means unbinding and then binding again.
 */
package com.ixdetro.picasso.util;

import android.content.Context;
import android.widget.Toast;

import com.ixdetro.http.JsonHttpResponseHandler;
import com.ixdetro.http.RequestParams;
import com.ark.dict.SharedPrefUtils;
import com.tuolu.verify.ArkPhoneBindingCompact;
import com.tuolu.verify.ArkPhoneChangeCompact;
import com.tuolu.verify.PhoneBindingBaseCallback;
import com.tuolu.verify.PhoneBindingCallback;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneBindingUtils {

    /**
     * SharedPrefUtils key for the cached phone: empty string when the server says no phone is
     * bound, the server's "tel" value when it says one is, and the last four digits after a
     * successful local bind.
     */
    public static final String phonbindignKey = "user_bind_phone";


    /**
     * Posts the bind check with no parameters and only updates the cache; nothing is returned or
     * shown. Failures and non-200 responses leave the cached value as it was.
     */
    public static void getUserBindPhone(final Context context) {
        HttpClientSingleton.getInstance().post(context, UrlUtil.getUserCheckBindPhone(), null, new JsonHttpResponseHandler<String>() {
            @Override
            public void onSuccess(int httpStatusCode, Header[] headers, String res, String obj) {
                if (httpStatusCode == 200) {
                    try {
                        // The raw response string res is parsed here; the value produced by
                        // parseResponse is not used.
                        JSONObject jsonObject = new JSONObject(res);
                        // Without a "res" object the cache is left untouched rather than cleared.
                        if (jsonObject.optJSONObject("res") == null) {
                            return;
                        }
                        boolean isbind = jsonObject.optJSONObject("res").optBoolean("bind");

                        if (!isbind) {
                            SharedPrefUtils.put(phonbindignKey, "");

                        } else {
                            // optString gives an empty string when "tel" is absent, so a bound
                            // reply without "tel" caches the same value as "not bound".
                            SharedPrefUtils.put(phonbindignKey, jsonObject.optJSONObject("res").optString("tel"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int httpStatusCode, Header[] headers, Throwable error, String res, String obj) {

            }

            @Override
            protected String parseResponse(String rawJsonData) throws Throwable {
                return null;
            }
        });
    }


    /**
     * Same check as getUserBindPhone, wrapped in an Observable so the "need" flag can drive the
     * binding screen. The emitter gets at most one onNext per call and never completes; a missing
     * "res" or a JSON error emits nothing, so no screen opens.
     */
    public static void checkUserBindPhone(final Context context) {
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> observableEmitter) throws Exception {
                HttpClientSingleton.getInstance().post(context, UrlUtil.getUserCheckBindPhone(), null, new JsonHttpResponseHandler<String>() {
                    @Override
                    public void onSuccess(int httpStatusCode, Header[] headers, String res, String obj) {
                        // Unlike getUserBindPhone there is no status-code check; any onSuccess
                        // body is parsed.
                        try {
                            JSONObject jsonObject = new JSONObject(res);
                            if (jsonObject.optJSONObject("res") == null) {
                                return;
                            }
                            boolean isbind = jsonObject.optJSONObject("res").optBoolean("bind");

                            if (!isbind) {
                                SharedPrefUtils.put(phonbindignKey, "");

                            } else {
                                SharedPrefUtils.put(phonbindignKey, jsonObject.optJSONObject("res").optString("tel"));
                            }
                            // "need" is read separately from "bind"; a missing value reads as
                            // false and suppresses the binding screen.
                            boolean isNeedBind = jsonObject.optJSONObject("res").optBoolean("need");
                            observableEmitter.onNext(isNeedBind);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int httpStatusCode, Header[] headers, Throwable error, String res, String obj) {

                    }

                    @Override
                    protected String parseResponse(String rawJsonData) throws Throwable {
                        return null;
                    }
                });
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean isNeedBind) throws Exception {
                if (isNeedBind) {
                    bindPhoneCompact(context);
                }
            }
        });
    }

    /**
     * Opens the binding screen. Its getCode callback requests an SMS code and bindPhone submits
     * number and code, handing the screen's BindingStatus on so the request result can be reported
     * back to it.
     */
    public static void bindPhoneCompact(final Context context) {
        ArkPhoneBindingCompact.launch(context, new PhoneBindingCallback() {

            @Override
            public void getCode(String phoneNum) {
                setPhoneBindMsg(context, phoneNum);
            }

            @Override
            public void bindPhone(String phoneNum, String code, PhoneBindingBaseCallback.BindingStatus bindingStatus) {
                BindPhone(context, phoneNum, code, bindingStatus);
            }
        });
    }


    /**
     * Shared by the binding and change screens to request a verification code for phoneNum. On
     * code 0 a fixed "code sent" toast appears, otherwise the server's msg is toasted; because
     * optInt defaults to 0, a reply without "code" counts as sent. Network failures show nothing.
     */
    public static void setPhoneBindMsg(final Context context, String phoneNum) {
        RequestParams params = new RequestParams();
        params.put("tel", phoneNum);
        HttpClientSingleton.getInstance().post(context,
                UrlUtil.getUserBindSendMsg(), params, new JsonHttpResponseHandler<String>() {
                    @Override
                    protected String parseResponse(String responseString) throws Throwable {
                        return responseString;
                    }

                    @Override
                    public void onSuccess(int httpStatusCode, Header[] headers, String rawJsonData, String resObj) {
                        try {
                            JSONObject object = new JSONObject(rawJsonData);
                            int code = object.optInt("code");
                            String msg = object.optString("msg");
                            if (code == 0) {
                                Toast.makeText(context, "验证码发送成功", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int httpStatusCode, Header[] headers, Throwable error, String rawJsonData, String resObj) {

                    }
                });
    }


    /**
     * Submits number and verification code. Every outcome reaches bindingStatus: BindingSuccess on
     * code 0, BindingFailed with the server msg on other codes, and BindingFailed with a fixed
     * "binding failed" text on JSON errors or network failure.
     */
    public static void BindPhone(final Context context, final String phoneNum, String code, final PhoneBindingBaseCallback.BindingStatus bindingStatus) {
        RequestParams params = new RequestParams();
        params.put("tel", phoneNum);
        params.put("code", code);
        HttpClientSingleton.getInstance().post(context,
                UrlUtil.getUserBindPhone(), params, new JsonHttpResponseHandler<String>() {
                    @Override
                    protected String parseResponse(String responseString) throws Throwable {
                        return null;
                    }

                    @Override
                    public void onSuccess(int httpStatusCode, Header[] headers, String rawJsonData, String resObj) {
                        try {
                            JSONObject object = new JSONObject(rawJsonData);
                            int code = object.optInt("code");
                            String msg = object.optString("msg");
                            if (code == 0) {
                                bindingStatus.BindingSuccess();
                                // Only the last four digits are cached; a number ending in 5678
                                // stores "5678". This runs after BindingSuccess has already been
                                // delivered.
                                SharedPrefUtils.put(phonbindignKey, phoneNum.substring(phoneNum.length() - 4));
                            } else {
                                bindingStatus.BindingFailed(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            bindingStatus.BindingFailed("手机绑定失败");
                        }
                    }

                    @Override
                    public void onFailure(int httpStatusCode, Header[] headers, Throwable error, String rawJsonData, String resObj) {
                        bindingStatus.BindingFailed("手机绑定失败");

                    }
                });
    }


    /**
     * Opens the change screen; getCode reuses setPhoneBindMsg and unBindPhone routes to
     * unBindUserPhone.
     */
    public static void changeUserBindPhone(final Context context) {
        ArkPhoneChangeCompact.launch(context, new PhoneBindingCallback() {
            @Override
            public void unBindPhone(String phone, String code, PhoneBindingBaseCallback.UnBindStatus unBindStatus) {
                unBindUserPhone(context, phone, code, unBindStatus);
            }

            @Override
            public void getCode(String phoneNum) {
                setPhoneBindMsg(context, phoneNum);
            }
        });
    }


    /**
     * Unbinds the current number with its verification code and reports through UnBindStatus.
     * Failures use the same fixed text as binding when parsing or the network fails.
     */
    public static void unBindUserPhone(final Context context, String phone, String code, final PhoneBindingBaseCallback.UnBindStatus bindingStatus) {
        RequestParams params = new RequestParams();
        params.put("tel", phone);
        params.put("code", code);
        HttpClientSingleton.getInstance().post(context,
                UrlUtil.getUserUnBindPhone(), params, new JsonHttpResponseHandler<String>() {
                    @Override
                    protected String parseResponse(String responseString) throws Throwable {
                        return null;
                    }

                    @Override
                    public void onSuccess(int httpStatusCode, Header[] headers, String rawJsonData, String resObj) {
                        try {
                            JSONObject object = new JSONObject(rawJsonData);
                            int code = object.optInt("code");
                            String msg = object.optString("msg");
                            if (code == 0) {

                                // Order matters: the screen is told of success, the cache is
                                // cleared, and only then is the binding screen opened so a new
                                // number can be bound.
                                bindingStatus.unBindSuccess();
                                SharedPrefUtils.put(phonbindignKey, "");
                                bindPhoneCompact(context);
                            } else {
                                bindingStatus.unBindFailed(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            bindingStatus.unBindFailed("手机绑定失败");
                        }
                    }

                    @Override
                    public void onFailure(int httpStatusCode, Header[] headers, Throwable error, String rawJsonData, String resObj) {
                        bindingStatus.unBindFailed("手机绑定失败");

                    }
                });
    }


}
