/*
 * Serializes objects to JSON and parses JSON into a given class with fastjson. Null input and
 * parse failures return null rather than throwing. The URL variants fetch text through HttpEx by
 * GET or POST and pass it to decode. The async variants do the same fetch and parse on an
 * AsyncTask background thread, then hand the result, which may be null, to a listener in
 * onPostExecute on the main thread. toJsonFile writes the serialized string to a file and reports
 * success as a boolean.
 */
package com.dradetor.api.v3.library;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.EventListener;

/**
 * Json扩展类，提供快速的为 Model 进行序列化和反序列化
 *
 */
public class JsonEx {

    /* 解析 JSON格式文本，针对T类型的对象 */
    public static <T> T decode(String json, Class<T> clazz) {
        // Null text returns null without calling the parser, so callers cannot tell it apart from
        // a parse failure, which also returns null.
        if (json == null) {
            return null;
        }
        try {
            return JSON.parseObject(json, clazz);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /* 以 GET 方式从服务器解析数据 */
    public static <T> T decodeUrl(String url, Class<T> clazz) {
        return decode(HttpEx.get(url), clazz);
    }

    /* 以 POST 方式从服务器解析数据 */
    public static <T> T decodeUrlByPost(String url, String data, Class<T> clazz) {
        return decode(HttpEx.post(url, data), clazz);
    }

    /* 异步JSON数据解析，适用于 Post 方式 */
    public static <T> void decodeUrlByPostAsync(final String url, final String data, final Class<T> clazz, final OnJsonParsedListener<T> listener) {
        // doInBackground runs the network request and parse off the main thread; onPostExecute
        // then delivers the result on the main thread.
        new AsyncTask<Void, Void, T>() {
            @Override
            protected T doInBackground(Void... params) {
                return decode(HttpEx.post(url, data), clazz);
            }

            @Override
            protected void onPostExecute(T result) {
                // Exceptions and errors thrown by the listener are swallowed, so a failing
                // callback cannot break onPostExecute.
                if (listener != null) {
                    try {
                        listener.OnJsonParsed(url, result);
                    } catch (Exception | Error ex) {
                    }
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * GET counterpart of decodeUrlByPostAsync, with the same threading and null-result behavior.
     */
    public static <T> void decodeUrlAsync(final String url, final Class<T> clazz, final OnJsonParsedListener<T> listener) {
        new AsyncTask<Void, Void, T>() {
            @Override
            protected T doInBackground(Void... params) {
                return decode(HttpEx.get(url), clazz);
            }

            @Override
            protected void onPostExecute(T result) {
                if (listener != null) {
                    try {
                        listener.OnJsonParsed(url, result);
                    } catch (Exception | Error ex) {
                    }
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Receives the URL that was requested together with the parsed object, or null when nothing
     * could be parsed.
     */
    public interface OnJsonParsedListener<T> extends EventListener {
        void OnJsonParsed(String url, T obj);
    }

    public static String toJsonString(Object object) {
        return JSON.toJSONString(object);
    }

    public static byte[] toJsonByte(Object object) {
        return JSON.toJSONBytes(object);
    }

    /**
     * Byte-array counterpart of decode, with the same rule of returning null on null input or a
     * parse failure.
     */
    public static <T> T decodeByte(byte[] data, Class<T> clazz) {
        if (data == null) {
            return null;
        }
        try {
            return JSON.parseObject(data, clazz);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static boolean toJsonFile(Object obj, File file) {
        String json = toJsonString(obj);
        boolean succ = true;
        BufferedWriter writer = null;
        try {
            // No charset is given to OutputStreamWriter, so the text is encoded in the platform
            // default charset.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
            writer.write(json);
            // Closing inside the try flushes the buffer, so a write error surfaces here and sets
            // succ to false. A second close in finally does nothing on an already closed writer.
            writer.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            succ = false;
        } finally {
            // Covers the case where writing threw before close, so the file stream is still
            // released.
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignored) {
                }
            }
        }

        return succ;
    }
}
