/*
 * Static helpers that name saved-image files and convert a downloaded image into a saved JPEG. A
 * file name comes from the key, or from the MD5 of the uri when no key is given. It sits in the
 * given folder or in Folder.save(). saveImageToFile converts WebP input, using the native
 * converter first and in-process decoding as the fallback. Formats 1 and 2 are copied unchanged,
 * and any other input gives false.
 */
package com.nordebex.wallpaper.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Folder;
import com.nordebex.wallpaper.library.ImageEx;
import com.nordebex.wallpaper.library.ImageInfo;
import com.nordebex.wallpaper.library.Md5Utils;
import com.nordebex.wallpaper.ndk.BitmapDecoder;
import com.nordebex.wallpaper.ndk.WebP;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class WallpaperStatic {

	/**
	 * Gives true only for an existing, non-empty file. File.length() is 0 for a missing file, and
	 * a null file also gives false.
	 */
	public static boolean checkSvaeImageExists(String uri, String key,
			String path) {
		final File file = getSaveImageFile(uri, key, path);
		return file != null && file.length() > 0;
	}

	public static File getSaveImageFile(String key) {
		return new File(Folder.save(), key + ".jpg");
	}

	public static File getSaveImageFile(String key, String path) {
		if (path != null) {
			return new File(path, key + ".jpg");
		} else {
			return getSaveImageFile(key);
		}
	}

	/**
	 * The key takes priority. Without a key, the MD5 of the uri names the file, but only when a
	 * folder path is given. With neither, the result is null.
	 */
	public static File getSaveImageFile(String uri, String key, String path) {
		if (Common.stringHasContent(key)) {
			return getSaveImageFile(key, path);
		} else if (Common.stringHasContent(path)) {
			return getSaveImageFile(Md5Utils.computeMD5(uri), path);
		} else {
			return null;
		}
	}

	/**
	 * Fails with false for unreadable or unknown formats, and for an IOException such as a failed
	 * copy.
	 */
	public static boolean saveImageToFile(Context context, File file, File taget) {
		try {
			final ImageInfo info = ImageEx.handle(file);
			if (info != null) {
				if (info.isWebP()) {
					boolean ndk_error = false;
					try {
						if (!BitmapDecoder.webpToJpeg(file.getAbsolutePath(),
								taget.getAbsolutePath())) {
							Common.showMessage(context, R.string.sdcard_failded);
							return false;
						}
					} catch (ExceptionInInitializerError e) {
						ndk_error = true;
					} catch (NoClassDefFoundError e) {
						ndk_error = true;
					} catch (Exception e) {
						ndk_error = true;
					}
					// Any failure to load or run the native code (initializer error, missing class
					// or exception) leads to decoding in-process instead.
					if (ndk_error) {
						try {
							final FileInputStream fis = new FileInputStream(file);
							final Bitmap bmp;
							try {
								// From API 14 the platform decoder reads WebP. Older versions use
								// the bundled WebP decoder, whose flag is set when the format code
								// is 4.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
									bmp = BitmapFactory.decodeStream(fis);
								} else {
									bmp = WebP.webpToBitmap(fis,
											info.format == 4);
								}
							} finally {
								fis.close();
							}
							FileOutputStream fos = new FileOutputStream(taget);
							try {
								bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
							} finally {
								fos.close();
							}
							bmp.recycle();
						} catch (Exception e) {
							e.printStackTrace();
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
							// An out-of-memory failure is recorded on the application object so
							// that other code can react, and the user is shown a message.
							LoveApplication.current().isOOM = true;
							Common.showMessage(context,
									R.string.setwallpaper_outofmemory);
						} catch (Error e) {
							e.printStackTrace();
						}
					}
					// WebP input returns true here, even if the fallback conversion failed.
					return true;
				} else if (info.format == 1
						|| info.format == 2) {
					// Formats 1 and 2 are copied byte for byte, with no re-encoding.
					Common.copy(file, taget, true);
					return true;
				}
			}
		} catch (IOException e) {
		}
		return false;
	}

}
