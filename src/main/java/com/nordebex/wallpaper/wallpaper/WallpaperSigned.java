/*
 * Fits an image to the screen pixel size, turning the image by 90 degrees when its orientation
 * differs from the screen. In a "hack" setting it can also produce a square, cropped home
 * wallpaper. The screen size is swapped to match the image's orientation. The image is then
 * decoded and scaled (natively, or with Android as a fallback) into a cache file named by the MD5
 * of its path. When sdisp.isSwap is set, the result is rotated and the size is swapped back before
 * setWallpaperByFile receives it.
 */
package com.nordebex.wallpaper.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.ImageEx;
import com.nordebex.wallpaper.library.ImageInfo;
import com.nordebex.wallpaper.library.Md5Utils;
import com.nordebex.wallpaper.library.Settings;
import com.nordebex.wallpaper.library.Size;
import com.nordebex.wallpaper.ndk.BitmapDecoder;

import java.io.File;
import java.io.FileOutputStream;

public class WallpaperSigned extends Wallpaper {

	public WallpaperSigned(Context context) {
		super(context);
	}

	/**
	 * Decodes the file, rotates it by +90 degrees when currentMode is 3 and by -90 otherwise, and
	 * then overwrites the same file as JPEG quality 92.
	 */
	private void rotate(File file) throws Exception {
		final Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
		final Matrix matrix = new Matrix();
		if (currentMode == 3) {
			matrix.setRotate(90f);
		} else {
			matrix.setRotate(-90f);
		}
		final Bitmap target = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
				bmp.getHeight(), matrix, true);
		bmp.recycle();
		FileOutputStream fos = new FileOutputStream(file);
		target.compress(Bitmap.CompressFormat.JPEG, 92, fos);
		fos.close();
		target.recycle();
	}

	/**
	 * In hack mode the size becomes a square of the longer side. For example, 1080x1920 becomes
	 * 1920x1920.
	 */
	@Override
	protected void hack(Size disp) {
		if (Settings.getWallpaperModeHack(mContext)) {
			disp.x = Math.max(disp.x, disp.y);
			disp.y = disp.x;
		}
	}

	@Override
	protected boolean setWallpaper(File file, boolean islock, boolean force) {
		try {
			final ImageInfo info = ImageEx.handle(file);
			if (info != null && info.width * info.height > 0) {
				final Size simage = new Size(info.width, info.height);
				// The resource flag is passed on to Common.getPixels and controls how it measures
				// the screen.
				final Size sdisp = Common
						.getPixels(
								mContext,
								mContext.getResources()
										.getBoolean(
												R.bool.wallpaper_rotate_without_screen_orientation));
				// After this swap the display size has the image's orientation, so the size
				// comparisons and scaling below work without rotation.
				if (!simage.equalsOrientation(sdisp))
					sdisp.swap();
				final File cache = super.getCache(mContext,
						Md5Utils.computeMD5(file.getPath()));
				// Cropping applies only to home wallpapers, and only while the hack setting is on.
				final boolean crop = (!islock && Settings
						.getWallpaperModeHack(mContext));
				if (simage.equals(sdisp) && !crop) {
					if (sdisp.isSwap) {
						// An image of exactly matching size still needs a rotated copy when the
						// sizes were swapped. The source file itself is never modified.
						Common.copy(file, cache, true);
						rotate(cache);
						sdisp.swap();
						setWallpaperByFile(cache, sdisp, islock, force);
					} else {
						setWallpaperByFile(file, sdisp, islock, force);
					}
					return true;
				}
				int be = (int) simage.calculateRatio(sdisp);
				if (be < 1)
					be = 1;
				final String cachePath = cache.getAbsolutePath();
				final Size tagetsize = new Size(sdisp.x, sdisp.y);
				if (crop) {
					// For a crop the native target is a square of the longer side. For example,
					// sdisp 1920x1080 becomes 1920x1920.
					int m = Math.max(sdisp.x, sdisp.y);
					tagetsize.reset(m, m);
				}
				// The rotation happens after the native decode, and the size swap is undone so
				// that the caller receives the screen orientation.
				if (BitmapDecoder.decodeFileToFile(file.getPath(), cachePath,
						be, tagetsize.x, tagetsize.y, crop)) {
					if (sdisp.isSwap) {
						rotate(cache);
						sdisp.swap();
					}
					setWallpaperByFile(cache, sdisp, islock, force);
					return true;
				}
				BitmapFactory.Options opts = null;
				if (be > 1) {
					opts = new BitmapFactory.Options();
					opts.inSampleSize = be;
				}
				Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), opts);
				if (bitmap != null) {
					// This fallback scales to sdisp, using CROP in hack mode and FIT otherwise. It
					// rotates in memory with the same ±90 rule as rotate().
					Bitmap bmp = createScaledBitmap(bitmap, sdisp.x, sdisp.y,
							crop ? ScalingLogic.CROP : ScalingLogic.FIT);
					bitmap.recycle();
					if (sdisp.isSwap) {
						final Matrix matrix = new Matrix();
						if (currentMode == 3) {
							matrix.setRotate(90f);
						} else {
							matrix.setRotate(-90f);
						}
						final Bitmap taget = Bitmap.createBitmap(bmp, 0, 0,
								bmp.getWidth(), bmp.getHeight(), matrix, true);
						bmp.recycle();
						bmp = taget;
						sdisp.swap();
					}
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
		}
		return false;
	}
}
