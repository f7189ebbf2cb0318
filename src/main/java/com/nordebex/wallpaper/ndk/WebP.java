package com.nordebex.wallpaper.ndk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * WebP decoding where ImageInfo.isSupportNativeDecode() is false (before API 17). BitmapFactory
 * reads plain WebP from API 14; extended WebP (alpha, lossless) only from API 17, so there it
 * gives null, which the callers treat as a decode failure.
 */
public class WebP {
	public static Bitmap webpToBitmap(InputStream stream, boolean extended) {
		return BitmapFactory.decodeStream(stream);
	}
}
