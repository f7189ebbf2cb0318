/*
 * Prepares an image so that it exactly matches the wallpaper size from Common.getWallpaperSize and
 * then applies it. An image that already matches is set directly. Otherwise a JPEG is written into
 * a cache file named by the MD5 of the source path. The native decoder is tried first, and then
 * Android decoding with cropping is used as a fallback.
 */
package com.nordebex.wallpaper.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.ImageEx;
import com.nordebex.wallpaper.library.ImageInfo;
import com.nordebex.wallpaper.library.Md5Utils;
import com.nordebex.wallpaper.library.Size;
import com.nordebex.wallpaper.ndk.BitmapDecoder;

import java.io.File;
import java.io.FileOutputStream;

public class WallpaperScroll extends Wallpaper {

	public WallpaperScroll(Context context) {
		super(context);
	}

	@Override
	protected boolean setWallpaper(File file, boolean islock, boolean force) {
		try {
			final ImageInfo info = ImageEx.handle(file);
			// The guard rejects a null info and a zero area, for example width 0.
			if (info != null && info.width * info.height > 0) {
				final Size simage = new Size(info.width, info.height);
				final Size sdisp = Common.getWallpaperSize(mContext);
				if (simage.equals(sdisp)) {
					setWallpaperByFile(file, sdisp, islock, force);
					return true;
				}
				final String filePath = file.getAbsolutePath();
				final String md5 = Md5Utils.computeMD5(filePath);
				final File cache = super.getCache(mContext, md5);
				final String cachePath = cache.getAbsolutePath();
				// The ratio is truncated and clamped to at least 1 before it serves as the sample
				// size. A ratio of 2.7, for example, gives be = 2, and 0.4 gives 1.
				int be = (int) simage.calculateRatio(sdisp);
				if (be < 1)
					be = 1;
				// The native call writes the scaled result straight into the cache file, without
				// cropping (last argument false). A false result falls through to the Android
				// decoder.
				if (BitmapDecoder.decodeFileToFile(filePath, cachePath, be,
						sdisp.x, sdisp.y, false)) {
					setWallpaperByFile(cache, sdisp, islock, force);
					return true;
				}
				BitmapFactory.Options opts = null;
				if (be > 1) {
					opts = new BitmapFactory.Options();
					// An inSampleSize of 2 decodes every second pixel in each direction, so memory
					// use falls by about a factor of four before scaling.
					opts.inSampleSize = be;
				}
				Bitmap bitmap = BitmapFactory.decodeFile(filePath, opts);
				if (bitmap != null) {
					// The decoded bitmap is cropped to the exact wallpaper size and written as
					// JPEG quality 92 into the same cache file. Both bitmaps are recycled once
					// used.
					Bitmap bmp = createScaledBitmap(bitmap, sdisp.x, sdisp.y,
							ScalingLogic.CROP);
					bitmap.recycle();
					FileOutputStream fos = new FileOutputStream(cache);
					bmp.compress(Bitmap.CompressFormat.JPEG, 92, fos);
					fos.close();
					bmp.recycle();
					setWallpaperByFile(cache, sdisp, islock, force);
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return false;
	}

}
