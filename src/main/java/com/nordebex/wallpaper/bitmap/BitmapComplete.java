/*
 * Callback for one image load: onStart before the request, onProgress with a percentage, and
 * onComplete with the success flag.
 */
package com.nordebex.wallpaper.bitmap;

import android.widget.ImageView;

import java.util.EventListener;

public interface BitmapComplete extends EventListener {
    void onStart(String url, ImageView imageView, Object tag);
    void onComplete(String url, ImageView imageView, boolean success, Object tag);
    void onProgress(String url, ImageView imageView, Object tag, int percent);
}
