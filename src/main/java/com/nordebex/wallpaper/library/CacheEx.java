/*
 * Manages cached files in the folder given by Folder.cache(), split into img, url, wall and manage
 * subfolders. requestFile() names each cached download by Md5Utils.computeMD5 of its URL and
 * chooses img or url by the extension. The cleanup methods prune img files older than 15 days, or
 * empty whole folders, or empty wall and manage while keeping entries whose name prefix matches a
 * file in Folder.save(). calculationAllCache() sums file sizes with the same exclusions. The async
 * variants run on a new thread, and the clear variant reports back on the main thread; most
 * failures are printed or swallowed rather than thrown.
 */
package com.nordebex.wallpaper.library;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.nordebex.wallpaper.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;

public class CacheEx {

    private static final boolean isCacheUrl = true;
    /**
     * 15 days in milliseconds, which is 1296000000; the final long factor makes the last
     * multiplication use long arithmetic.
     */
    public static final long CacheExpireTime = 15 * 24 * 60 * 60 * 1000L;

    public static final String imageCache = "img";
    public static final String urlCache = "url";
    public static final String wallCache = "wall";
    public static final String manageCache = "manage";

    private static final String imageFormatJpg = ".jpg";
    private static final String imageFormatPng = ".png";
    private static final String imageFormatWebP = ".webp";

    /**
     * Checks that storage can be written and read back. It writes the current time to a temp file
     * in Folder.root(), reads the first line back and returns true only on an exact match. A null
     * root or any exception gives false, and the temp file is deleted either way.
     */
    public static boolean testDisk() {
        boolean success = false;
        File root = Folder.root();
        if (root != null) {
            File file = new File(root, "SDCard.tmp");
            try {
                String text = String.valueOf(System.currentTimeMillis());
                try (FileOutputStream outStream = new FileOutputStream(file);
                     OutputStreamWriter writer = new OutputStreamWriter(outStream)) {
                    writer.write(text);
                    writer.close();
                    outStream.close();
                }
                Thread.sleep(10);
                String data;
                try (FileInputStream inStream = new FileInputStream(file);
                     InputStreamReader reader = new InputStreamReader(inStream);
                     BufferedReader buffer = new BufferedReader(reader)) {
                    data = buffer.readLine();
                    buffer.close();
                    reader.close();
                    inStream.close();
                }
                if (text.equals(data)) {
                    success = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (file.exists()) {
                file.delete();
            }
        }
        return success;
    }

    /**
     * Deletes img files last modified more than CacheExpireTime ago; if now is day 20, files older
     * than day 5 are removed. Only the img folder is pruned.
     */
    public static void clearExpireCache() {
        File cache = new File(getCacheDir(), imageCache);
        if (cache.exists() && cache.isDirectory()) {
            File[] files = cache.listFiles();
            if (files != null) {
                long time = System.currentTimeMillis() - CacheExpireTime;
                for (File file : files) {
                    if (file.lastModified() < time) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Runs without waiting for the result; no callback reports when it is done.
     */
    public static void clearExpireCacheAsync() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                clearExpireCache();
            }
        });
        thread.start();
    }

    public static void clearAllCache(String inner) {
        clearAllCache(inner, null);
    }

    /**
     * Deletes plain files directly inside the named subfolder, except those that difference()
     * keeps. Subfolders are left alone, and errors are swallowed.
     */
    public static void clearAllCache(String inner, File[] cache) {
        try {
            File file = new File(getCacheDir(), inner);
            if (file.exists() && file.isDirectory()) {
                File[] items = difference(file.listFiles(), cache);
                if (items != null) {
                    for (File child : items) {
                        if (child.isFile()) {
                            try {
                                child.delete();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Returns the files of set whose key is not matched by subset. The key is the name up to the
     * first comma. For each subset file, the value computeMD5 gives for its absolute path removes
     * every entry with that key; for example, a file named "a1b2,720.jpg" has the key "a1b2" and
     * is dropped when a saved file's path yields "a1b2". A null or empty subset returns set
     * unchanged.
     */
    private static File[] difference(File[] set, File[] subset) {
        if (subset == null || subset.length == 0) {
            return set;
        }

        HashMap<File, String> dict = new HashMap<>(set.length);
        for (File item : set) {
            String name = item.getName();
            int pos = name.indexOf(',');
            if (pos >= 0) {
                name = name.substring(0, pos);
                dict.put(item, name);
            } else {
                dict.put(item, name);
            }
        }

        for (File item : subset) {
            String md5 = Md5Utils.computeMD5(item.getAbsolutePath());
            if (dict.containsValue(md5)) {
                // Removing through the values view drops every map entry with that key, including
                // several files that share one prefix.
                dict.values().removeAll(Collections.singleton(md5));
            }
        }

        // The order of the result follows the hash map, not the directory listing.
        File[] array = new File[dict.keySet().size()];
        dict.keySet().toArray(array);

        return array;
    }

    /**
     * img and url are always emptied. wall and manage are emptied only when Folder.save() is an
     * existing folder: fully when force is true, and otherwise keeping the files that match the
     * saved ones.
     */
    public static void clearAllCache(boolean force) {
        clearAllCache(CacheEx.imageCache);
        clearAllCache(CacheEx.urlCache);
        File file = Folder.save();
        if (file != null && file.exists() && file.isDirectory()) {
            if (force) {
                clearAllCache(CacheEx.wallCache);
                clearAllCache(CacheEx.manageCache);
            } else {
                File[] array = file.listFiles();
                if (array != null) {
                    clearAllCache(CacheEx.wallCache, array);
                    clearAllCache(CacheEx.manageCache, array);
                }
            }
        }
    }

    public static void clearAllCacheAsync(final Context context, final ClearCacheListener listener, final boolean exact) {
        @SuppressWarnings("HandlerLeak")
        final Handler handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // 0x1001 is the only code the worker thread sends; other messages fall through.
                if (msg.what == 0x1001) {
                    if (listener != null) {
                        listener.OnFinish();
                    }
                    Common.showMessage(context, R.string.clear_cache_succeeded);
                }
                super.handleMessage(msg);
            }
        };
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // exact is passed on as force.
                CacheEx.clearAllCache(exact);
                handler.sendEmptyMessage(0x1001);
            }
        });
        thread.start();
    }

    public static File getCacheDir() {
        return Folder.cache();
    }

    /**
     * Returns the named subfolder and creates it if needed, or returns null when storage is not
     * mounted or no cache root exists.
     */
    public static File getCacheDir(String name) {
        if (Folder.mounted()) {
            File folder = getCacheDir();
            if (folder != null) {
                File dir = new File(folder, name);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                return dir;
            }
        }
        return null;
    }

    /**
     * Empties img and url and then removes the folders themselves; File.delete() removes a
     * directory only when it is empty, so any leftover subfolder keeps its parent.
     */
    public static void deleteDirs() {
        try {
            clearAllCache(imageCache);
            clearAllCache(urlCache);

            File img = new File(getCacheDir(), imageCache);
            if (img.isDirectory() && img.exists()) {
                img.delete();
            }

            File url = new File(getCacheDir(), urlCache);
            if (url.isDirectory() && url.exists()) {
                url.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the img, url and wall folders, and only when storage is mounted.
     */
    public static void makeDirs() {
        if (Folder.mounted()) {
            File folder = getCacheDir();
            if (folder != null) {
                File file = new File(folder, imageCache);
                if (!file.exists()) {
                    file.mkdirs();
                }
                file = new File(folder, urlCache);
                if (!file.exists()) {
                    file.mkdirs();
                }
                file = new File(folder, wallCache);
                if (!file.exists()) {
                    file.mkdirs();
                }
            }
        }
    }

    /**
     * Sums the sizes of img and url, plus those of wall and manage without the files that match
     * the save folder; if that listing is null, no file is excluded.
     */
    public static long calculationAllCache() {
        long sum = 0;
        sum += calculationAllCache(urlCache);
        sum += calculationAllCache(imageCache);
        File file = Folder.save();
        if (file != null && file.exists() && file.isDirectory()) {
            File[] array = file.listFiles();
            sum += calculationAllCache(wallCache, array);
            sum += calculationAllCache(manageCache, array);
        }
        return sum;
    }

    private static long calculationAllCache(String inner) {
        return calculationAllCache(inner, null);
    }

    private static long calculationAllCache(String inner, File[] cache) {
        long sum = 0;
        try {
            File file = new File(getCacheDir(), inner);
            if (file.exists() && file.isDirectory()) {
                File[] items = difference(file.listFiles(), cache);
                if (items != null) {
                    for (File child : items) {
                        if (child.isFile()) {
                            try {
                                sum += child.length();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {

        }
        return sum;
    }

    /**
     * Removes the app's internal cache folder, including the folder itself.
     */
    public static void clearMemory(Context context) {
        deleteDir(context.getCacheDir());
    }

    /**
     * Deletes depth first: the contents go before the directory, so its own delete can succeed.
     */
    public static void deleteDir(File dir) {
        if (dir != null && dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        file.delete();
                    } else if (file.isDirectory()) {
                        deleteDir(file);
                    }
                }
            }
            dir.delete();
        }
    }

    public static void clearCache(String url) {
        try {
            File file = requestFile(url);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True only for an existing, non-empty cached file; requestFile() already deletes zero-length
     * files.
     */
    public static boolean checkCacheFile(String url) {
        File file = requestFile(url);
        return file != null && file.exists() && file.length() > 0;
    }

    /**
     * Tests without regard to case whether the link ends in .webp, .jpg or .png; "Photo.JPG" is
     * lowercased, ends with .jpg and counts as an image.
     */
    public static boolean isImageCache(String link) {
        String url = link.toLowerCase();
        boolean is_img = false;
        if (!is_img) {
            is_img = url.lastIndexOf(imageFormatWebP) == (url.length() - imageFormatWebP.length());
        }
        if (!is_img) {
            is_img = url.lastIndexOf(imageFormatJpg) == (url.length() - imageFormatJpg.length());
        }
        if (!is_img) {
            is_img = url.lastIndexOf(imageFormatPng) == (url.length() - imageFormatPng.length());
        }
        return is_img;
    }

    /**
     * Maps a URL to its cache path, using the computeMD5 value as a file name without extension,
     * in img for image URLs and in url otherwise. The folder is created on demand but the file is
     * not. A null url or hash gives null, as does any exception, and an existing empty file is
     * deleted so that it reads as absent.
     */
    public static File requestFile(String url) {
        File result = null;
        if (url == null) {
            return result;
        }
        String filename = Md5Utils.computeMD5(url);
        if (filename == null) {
            return result;
        }
        try {
            File folder;
            if (isImageCache(url)) {
                folder = new File(getCacheDir(), imageCache);
            } else {
                folder = new File(getCacheDir(), urlCache);
            }
            if (!folder.exists()) {
                folder.mkdirs();
            }
            result = new File(folder.getPath(), filename);
            if (result.exists()) {
                if (result.length() == 0) {
                    result.delete();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * OnFinish runs on the main thread after clearAllCacheAsync has finished.
     */
    public interface ClearCacheListener extends EventListener {
        void OnFinish();
    }

}
