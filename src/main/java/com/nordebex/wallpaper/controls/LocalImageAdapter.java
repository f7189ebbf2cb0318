/*
 * Shows wallpaper thumbnails in a grid and keeps a disk copy of each image it loads. For each row,
 * getView sizes the ImageView from the screen and the column count, then asks getUrl for a source.
 * getUrl prefers a file already saved in the manage cache directory, named by the MD5 of the
 * item's small-image string, and otherwise returns that string itself. The chosen source goes to
 * BitmapTask with this adapter as the callback. When a load succeeds, onComplete writes the bitmap
 * as JPEG into that directory on a background task. The map of saved files is shared across
 * threads and is guarded by the adapter's lock.
 */
package com.nordebex.wallpaper.controls;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.bitmap.BitmapComplete;
import com.nordebex.wallpaper.bitmap.BitmapTask;
import com.nordebex.wallpaper.library.CacheEx;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Md5Utils;
import com.nordebex.wallpaper.library.Size;
import com.nordebex.wallpaper.model.Api2Item;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;

// 加载本地图片的专用Adapter，特实化有：支持缓存
public class LocalImageAdapter extends BaseAdapter<Api2Item> implements BitmapComplete {

    /**
     * Upper bound on the decode width given to BitmapTask. opWidth is the smaller of this and
     * screen width divided by cols: a 1080 px screen with 2 columns gives 540, so 250 is used,
     * while a 400 px screen gives 200, which stays 200.
     */
    private static final int maxWidth = 250;
    private Size displayPixels = null;
    private int cols = 2;
    private int opWidth = 0;

    protected LocalImageAdapter(Activity context, List<Api2Item> data, int layout) {
        super(context, data, layout);
        opWidth = Math.min(maxWidth, Common.getPixels(context).x / cols);
        displayPixels = Common.getReSize(mContext);
        caches = new HashMap<String, File>();
        cachePath = CacheEx.getCacheDir("manage");
    }

    public LocalImageAdapter(Activity context, List<Api2Item> data) {
        this(context, data, R.layout.local_item);
    }

    /**
     * Maps an item's small-image string to its saved file. onComplete adds to it from a background
     * thread, so it is read and written only under the adapter's lock.
     */
    private HashMap<String, File> caches;
    private File cachePath;

    protected synchronized String getUrl(Api2Item data) {
        // 项目从本地图片缓存目录中查找缓存的文件，这个文件是完全体的，所以从这里加载
        if (caches.containsKey(data.image.small) && caches.get(data.image.small).exists()) {
            return caches.get(data.image.small).getAbsolutePath();
        } else {
            // Not in the map yet, so look on disk. File.length() is 0 for both a missing file and
            // an empty one, so neither counts as a cache hit.
            File file = new File(cachePath, Md5Utils.computeMD5(data.image.small));
            if (file.length() > 0) {
                caches.put(data.image.small, file);
                return file.getAbsolutePath();
            }
        }
        return data.image.small;
    }

    @Override
    protected void initView(View convertView) { }

    @Override
    protected void bindView(View convertView, Api2Item data) { }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            if (convertView == null) {
                convertView = mInflater.inflate(resourceId, parent, false);
                initView(convertView);
            }
            final ImageView image = (ImageView) convertView.findViewById(R.id.image1);
            ViewGroup.LayoutParams lp = image.getLayoutParams();
            // Both sides are divided by cols from the resized display size, so cells shrink as
            // columns are added.
            lp.width = displayPixels.x / cols;
            lp.height = displayPixels.y / cols;
            image.setLayoutParams(lp);
            Api2Item item = getItem(position);
            String ret = getUrl(item);
            BitmapTask.loadBitmap(ret, image, opWidth, image, this);
            image.setTag(ret);
            bindView(convertView, item);
        } catch (OutOfMemoryError e) {   // 太大的图犯OOM我没办法啊！！
            // An out-of-memory error is recorded on the application object instead of crashing,
            // and the row is returned with whatever it already held.
            LoveApplication.current().isOOM = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return convertView;
    }
    
    public int getCols() {
        return cols;
    }

    public void setCols(int cols) {
        // Sizes are recomputed only when the count changes. Nothing is refreshed here, so rows
        // already drawn keep their old size until they are bound again.
        if (this.cols != cols) {
            this.cols = cols;
            opWidth = Math.min(maxWidth, Common.getPixels(mContext).x / cols);
            displayPixels = Common.getReSize(mContext);
        }
    }

    @Override
    public void onStart(String url, ImageView view, Object tag) {}

    @Override
    public void onProgress(String url, ImageView view, Object tag, int progress) {}

    @Override
    public void onComplete(final String url, ImageView view, boolean success, Object tag) {
        if (success && view.getDrawable() instanceof BitmapDrawable) {

            // 将本地的图片缓存到本地目录下供图片管理列表使用
            final Bitmap bmp = ((BitmapDrawable) view.getDrawable()).getBitmap();
            if (bmp == null || bmp.isRecycled()) {
                return;
            }
            final File cache = new File(cachePath, Md5Utils.computeMD5(url));
            // Only a missing or empty file gets a write. Inside the task exists() is checked
            // again, so an empty file that is already present is left as it is.
            if (cache.length() == 0) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            if (!cache.exists()) {
                                FileOutputStream out = new FileOutputStream(cache);
                                // ok stays false if compress throws, so the finally block removes
                                // a partial file in that case as well as when compress returns
                                // false.
                                boolean ok = false;
                                try {
                                    ok = bmp.compress(Bitmap.CompressFormat.JPEG, 92, out);
                                } finally {
                                    out.close();
                                    if (!ok) {
                                        cache.delete();
                                    }
                                }
                                // The map is shared with getUrl, which runs under the same lock.
                                synchronized (LocalImageAdapter.this) {
                                    caches.put(url, cache);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }.execute();
            }
        }
    }
}
