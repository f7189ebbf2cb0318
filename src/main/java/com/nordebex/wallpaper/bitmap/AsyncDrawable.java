package com.nordebex.wallpaper.bitmap;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

/**
 * Set on an ImageView while a task loads its image, so the view can tell which task works for it.
 * The task is held weakly; the drawable does not keep it alive.
 */
public class AsyncDrawable extends BitmapDrawable {
    private final WeakReference<BitmapTaskInterface> taskReference;

    public AsyncDrawable(Resources res, Bitmap bitmap, BitmapTaskInterface task) {
        super(res, bitmap);
        taskReference = new WeakReference<BitmapTaskInterface>(task);
    }

    public BitmapTaskInterface getBitmapWorkerTask() {
        return taskReference.get();
    }
}
