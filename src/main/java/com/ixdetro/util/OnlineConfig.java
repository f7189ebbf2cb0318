/*
 * Lazily loaded singleton of remote key/value settings. init opens a multi-process MMKV store,
 * loads the cached "res" JSON and keeps its "params" object in memory. It then asks the server for
 * fresh values and caches the server's "res" object for the next init. Fresh server values reach
 * lookups only after init runs again, because the in-memory object is filled from the cache alone.
 * getParams triggers init when nothing is in memory and returns "" if still empty.
 */
package com.ixdetro.util;

import android.content.Context;
import android.text.TextUtils;

import com.ixdetro.http.AsyncHttpResponseHandler;
import com.ixdetro.http.RequestParams;
import com.ixdetro.picasso.util.HttpClientSingleton;
import com.tencent.mmkv.MMKV;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineConfig {
    private static final String tag = "OnlineConfig";
    private static final String ONLINE_PARAMS = "online_params_pre";
    private static final String sRequestURL = "http://config.example/online/params";

    /**
     * The persisted store; the key "res" holds the last JSON object received from the server.
     */
    private MMKV mPres;
    private JSONObject res;

    public static String getConfigParams(Context context, String key)
    {
        return getInstance().getParams(context, key);
    }

    /**
     * The holder class is initialised on the first getInstance call, and class initialisation
     * builds the single instance once even across threads.
     */
    private static class OnlineConfigHolder
    {
        public static final OnlineConfig sInstance = new OnlineConfig();
    }

    public static OnlineConfig getInstance()
    {
        return OnlineConfigHolder.sInstance;
    }

    private OnlineConfig() {
    }


    public void init(Context context)
    {
        mPres = MMKV.mmkvWithID(ONLINE_PARAMS, MMKV.MULTI_PROCESS_MODE);

        String json = mPres.decodeString("res", "");
        if (!TextUtils.isEmpty(json))
        {
            try {
                res = new JSONObject(json);
                // If the cached object has no "params" key, getJSONObject throws and res keeps the
                // whole cached object from the line above.
                res = res.getJSONObject("params");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        final RequestParams params = new RequestParams();

        params.put("package_name", context.getPackageName());

        HttpClientSingleton.getInstance().get(context, sRequestURL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                try {
                    JSONObject object = new JSONObject(content);

                    // If the reply lacks "res", r is null and toString throws. The catch below
                    // swallows it, so the previous cache is kept.
                    JSONObject r = object.optJSONObject("res");
                    mPres.encode("res", r.toString());
                    LogUtil.i(tag, "res : " + r.toString());

                } catch (Exception e) {
                    e.printStackTrace();
                }catch (Error error) {
                    error.printStackTrace();
                }
            }


            @Override
            public void onFailure(int errorNo, Throwable e) {
                super.onFailure(errorNo, e);
            }


            @Override
            public void onFinish() {
                super.onFinish();
            }
        });

    }


    private String getParams(Context context, String key)
    {
        if(res == null)
        {
            // Example: on a first run the cache is empty, so init starts a request but res stays
            // null and "" is returned. Each later call with res still null runs init again and
            // sends another request, until a cached value can be loaded.
            init(context);
        }

        if (res == null)
        {
            return "";
        }

        // optString returns "" for a missing key, so callers cannot tell a missing key from an
        // empty value.
        return res.optString(key);
    }

}
