/*
 * Holds what ImageEx reads from an image header: one FORMAT code plus width and height, with bit
 * depth for PNG and JPEG and channel count for JPEG only.
 */
package com.nordebex.wallpaper.library;

import android.os.Build;

/**
 * Format and size of an image
 * 
 */
public class ImageInfo {
	public static final int FORMAT_UNKNOWN = 0;
	public static final int FORMAT_JEPG = 1;
	public static final int FORMAT_PNG = 2;
	public static final int FORMAT_WEBP = 3;
	public static final int FORMAT_WEBPX = 4;
	public int format;
	public int width;
	public int height;
	public int bits;
	public int channels;
	
	/**
	 * WebP of either layout needs API 17 or higher, JPEG and PNG pass on any level, and
	 * FORMAT_UNKNOWN never passes.
	 */
	public boolean isSupportNativeDecode() {
		int api = Build.VERSION.SDK_INT;
		return (format == FORMAT_WEBPX && api >= 17) || 
				(format == FORMAT_WEBP && api >= 17) || 
				format == FORMAT_JEPG || 
				format == FORMAT_PNG;
	}
	
	public boolean isWebP() {
		return format == FORMAT_WEBPX || format == FORMAT_WEBP;
	}
}
