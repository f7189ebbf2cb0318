/*
 * Wraps fastjson to turn JSON text or bytes into objects of a given class, and objects back into
 * JSON. The parse methods return null for null input, and also print and return null when parsing
 * throws. The async variants fetch through HttpEx in the background step of an AsyncTaskForHttpUrl
 * and hand the result, which may be null, to the listener in onPostExecute. parseUrlAsync then
 * also passes any Api2Base result to Common.showEcho.
 */
package com.nordebex.wallpaper.library;

import com.alibaba.fastjson.JSON;
import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.model.Api2Base;

import java.util.EventListener;

public class JsonEx {

    public static <T> T parse(String html, Class<T> t) {
        if (html != null) {
            try {
                return JSON.parseObject(html, t);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static <T> T parseUrl(String url, Class<T> t) {
        return parse(HttpEx.requestHtml(url), t);
    }

    public static <T> void parseUrlByPostAsync(final String url, final String post, final Class<T> t, final OnJsonParsedListener<T> listener) {
        new AsyncTaskForHttpUrl<Void, Void, T>() {
            @Override
            protected T doInBackground(Void... params) {
                return JsonEx.parse(HttpEx.post(url, post), t);
            }

            @Override
            protected void onPostExecute(T json) {
                if (listener != null) {
                    try {
                        // Exceptions and errors thrown by the listener are caught and dropped, so
                        // they never leave onPostExecute.
                        listener.OnJsonParsed(url, json);
                    } catch (Exception | Error e) {

                    }
                }
                super.onPostExecute(json);
            }
        }.execute();
    }

    public static <T> void parseUrlAsync(final String url, final Class<T> t, final OnJsonParsedListener<T> listener) {
        new AsyncTaskForHttpUrl<Void, Void, T>() {
            @Override
            protected T doInBackground(Void... params) {
                return JsonEx.parse(HttpEx.requestHtml(url), t);
            }

            @Override
            protected void onPostExecute(T json) {
                if (listener != null) {
                    try {
                        listener.OnJsonParsed(url, json);
                    } catch (Exception | Error e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // Runs after the listener and in its own try block, so a failure here does not
                    // affect the listener call.
                    if (json != null && json instanceof Api2Base) {
                        Common.showEcho(LoveApplication.current(), (Api2Base) json);
                    }
                } catch (Exception | Error e) {
                    e.printStackTrace();
                }
                super.onPostExecute(json);
            }
        }.execute();
    }

    public static String toJSONString(Object object) {
        return JSON.toJSONString(object);
    }

    public static byte[] toJSONBytes(Object object) {
        return JSON.toJSONBytes(object);
    }

    /**
     * Byte-array counterpart of parse, with the same null results.
     */
    public static <T> T parseByte(byte[] json, Class<T> t) {
        if (json != null) {
            try {
                return JSON.parseObject(json, t);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public interface OnJsonParsedListener<T> extends EventListener {
        void OnJsonParsed(String url, T json);
    }
}
