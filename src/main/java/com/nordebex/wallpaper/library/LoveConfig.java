/*
 * Keeps a map from keys to JSON text, saved as a gzip-compressed JSON object in the app's files
 * directory and optionally mirrored to a settings folder on external storage. The constructor
 * loads the map through refresh. set, remove and clear change only the in-memory map and mark it
 * changed. save writes the file, copies it out and reloads the map. Values are serialized with
 * fastjson on set and parsed back into the requested class on get.
 */
package com.nordebex.wallpaper.library;

import android.annotation.SuppressLint;
import android.content.Context;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class LoveConfig {

    public static final int FLAG_STORAGE = 1;
    public static final int FLAG_SDCARD = 1 << 1;
    public static final int FLAG_ALL = FLAG_STORAGE | FLAG_SDCARD;

    private Context mContext;
    private String mFile;
    private HashMap<String, String> configs = null;
    private boolean isSdCard = true;
    /**
     * Static, so a change made through any instance makes save write on every instance.
     */
    private static boolean changed = false;
    /**
     * Set by the private set(HashMap); save reloads from disk only after a successful write, and
     * keeps the in-memory map otherwise.
     */
    private boolean writeFailed = false;

    /**
     * copytosdcard controls both copying the file out after a write and restoring it from the
     * external copy when the internal file is missing.
     */
    public LoveConfig(Context context, String file, boolean copytosdcard) {
        mFile = file;
        mContext = context;
        isSdCard = copytosdcard;
        refresh();
    }

    public LoveConfig(Context context, String file) {
        this(context, file, true);
    }

    public String[] keys() {
        return Common.toArray(configs.keySet(), String.class);
    }

    /**
     * Walks the key set's iterator past n keys in HashMap order; n must be below len so that the
     * final next() still has an element.
     */
    public String randomKey() {
        int len = configs.size();
        if (len == 0) return null;
        Iterator<String> iter = configs.keySet().iterator();
        if (len == 1) return iter.next();
        int n = Rand.nextInt(len);
        while (iter.hasNext() && n-- > 0) {
            iter.next();
        }
        return iter.next();
    }

    public boolean contains(String key) {
        return configs.containsKey(key);
    }

    public <T> T get(String key, Class<T> t) {
        return get(key, t, null);
    }

    /**
     * Returns def when the key is absent or its stored text fails to parse into t. For example,
     * after set("n", 5) the stored text is 5 and get("n", Integer.class) returns 5.
     */
    public <T> T get(String key, Class<T> t, T def) {
        if (configs.containsKey(key)) {
            T obj = JsonEx.parse(configs.get(key), t);
            if (obj != null) return obj;
        }
        return def;
    }

    public LoveConfig remove(String key) {
        if (configs.containsKey(key)) {
            changed = true;
            configs.remove(key);
        }
        return this;
    }

    public LoveConfig set(String key, Object value) {
        if (configs.get(key) != value) {
            changed = true;
            configs.put(key, JsonEx.toJSONString(value));
        }
        return this;
    }

    public void clear() {
        configs.clear();
        changed = true;
    }

    public void save() {
        if (changed) {
            set(configs);
            if (!writeFailed) refresh();
        }
    }

    public void refresh() {
        configs = get();
    }

    /**
     * Rewrites the whole internal file from obj as gzip-compressed JSON. Any failure is printed
     * and recorded in writeFailed rather than thrown.
     */
    private void set(HashMap<String, String> obj) {
        File file = new File(mContext.getFilesDir(), mFile);
        writeFailed = false;
        FileOutputStream fos = null;
        GZIPOutputStream gos = null;
        try {
            fos = new FileOutputStream(file);
            gos = new GZIPOutputStream(fos);
            String json = JSON.toJSONString(obj);
            gos.write(json.getBytes());
            gos.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            writeFailed = true;
        } finally {
            closeQuietly(gos);
            closeQuietly(fos);
        }
        // The external copy is made only after a successful internal write, and only when storage
        // is mounted and mirroring is on.
        if (!writeFailed && Folder.mounted() && isSdCard) {//拷贝
            File sdcard = new File(Folder.settings(), mFile);

            Common.copy(file, sdcard, true);
        }
    }

    /**
     * Removes both the internal and the external copy, independent of any instance's state.
     */
    public static void delete(Context context, String file) {
        File internal = new File(context.getFilesDir(), file);
        if (internal.exists()) {//手机
            internal.delete();
        }

        File sdcard = new File(Folder.settings(), file);
        if (sdcard.exists()) {//sdcard
            sdcard.delete();
        }
    }

    /**
     * First restores the internal file from the external copy when only that copy exists. Lines
     * are rejoined with newlines and parsed with org.json, and each value is kept as getString's
     * text. Any exception or error is printed and the map built so far is returned, so a missing
     * or corrupt file yields an empty map rather than a failure.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<String, String> get() {
        HashMap<String, String> obj = new HashMap<String, String>();
        File file = new File(mContext.getFilesDir(), mFile);
        if (!file.exists() && Folder.mounted() && isSdCard) {
            File sdcard = new File(Folder.settings(), mFile);
            if (sdcard.exists()) {
                Common.copy(sdcard, file, true);
            }
        }
        if (!file.exists()) return obj;
        StringBuilder sb = null;
        FileInputStream istream = null;
        try {
            istream = new FileInputStream(file);
            GZIPInputStream gzis = new GZIPInputStream(istream);
            InputStreamReader isr = new InputStreamReader(gzis);
            BufferedReader br = new BufferedReader(isr);
            sb = new StringBuilder();
            String temp;
            while ((temp = br.readLine()) != null) {
                sb.append(temp);
                sb.append('\n');
            }
            br.close();
            isr.close();
            gzis.close();
            istream.close();
            JSONObject json = new JSONObject(sb.toString());
            Iterator<String> iter = json.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                obj.put(key, json.getString(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        } finally {
            closeQuietly(istream);
        }
        return obj;
    }

    /**
     * Null-tolerant close for the finally blocks, where the streams may already be closed;
     * exceptions are printed, not thrown.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
