/*
 * Carries one image load's inputs and outputs between callers and the bitmap tasks. The URL,
 * target ImageView, requested width, caller tag and listener go in, and the tasks write back
 * bitmap and state. With a view attached, the constructor fills a default width and may build an
 * Http progress listener that turns byte counts into percentages for the listener.
 */
package com.nordebex.wallpaper.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Http;

public class BitmapReference {
    public ImageView imageView;
    public BitmapComplete complete;
	public String url;
    public Object tag;
    public Bitmap bitmap;
    public Http.OnDownloadProgress httpListener;
	public int width;
    public int state;
    public boolean failed_icon = true;
	public boolean cache = true;

	public BitmapReference(String url) {
		this(url, 0);
	}

	public BitmapReference(String url, int width) {
		this(url, null, width, null, null);
	}

	public BitmapReference(String url, ImageView imageView, int width, Object tag, BitmapComplete complete) {
	    this.url = url;
        this.imageView = imageView;
        this.width = width;
        this.tag = tag;
        this.complete = complete;
        // Without an ImageView there is no Context, so construction stops here. The width stays as
        // passed, which is 0 for the one-argument form, and no progress listener is created.
        if(getContext() == null){
            return;
        }
		if (this.width == 0) {
			// For example, if getMinPixels returns 1080, the width becomes 540.
			this.width = Common.getMinPixels(getContext()) / 2;
		}
		// download progress is only reported when not on Wi-Fi
		if(imageView != null && !Common.isWiFi(getContext())){
		    httpListener = new Http.OnDownloadProgress() {
                private long max = 0;
                @Override
                public void onStart(long length, String uri) {
                    // Saves the total length for onLoading. This callback reports the uri it was
                    // given, while the later ones report this.url.
                    max = length;
                    if (BitmapReference.this.complete != null) {
                        BitmapReference.this.complete.onProgress(uri, BitmapReference.this.imageView, BitmapReference.this.tag, 0);
                    }
                }

                @Override
                public void onOver() {
                    if (BitmapReference.this.complete != null) {
                        BitmapReference.this.complete.onProgress(BitmapReference.this.url, BitmapReference.this.imageView, BitmapReference.this.tag, 100);
                    }
                }

                @Override
                public boolean onLoading(long curr) {
                    if (BitmapReference.this.complete != null) {
                        // For example, 512 bytes of a 2048-byte download reports 25. Multiplying
                        // before dividing keeps the long arithmetic from truncating to 0.
                        BitmapReference.this.complete.onProgress(BitmapReference.this.url, BitmapReference.this.imageView, BitmapReference.this.tag, (int) (curr * 100 / max));
                    }
                    return false;
                }
            };
        }
	}

    public Context getContext(){
        return imageView != null ? imageView.getContext() : null;
    }

	public String key(){
		// Combines URL and width, so "a.jpg" at width 540 gives "a.jpg,540" and one URL at two
		// widths yields two distinct keys.
		return String.format("%s,%d", url, width);
	}
}
