/*
 * Manages an on-disk cache under LoveWallpaper/cache on external storage, falling back to the
 * app's cache directory when external storage is not mounted. It has three subfolders: img, url
 * and wall. requestFile names each cache file by the MD5 hex of its URL and picks img for URLs
 * ending in .jpg or .png and url for all others. cache and checkCacheFile read those files and
 * wreteCache fills them from a stream. Other methods delete files by age or all at once and sum
 * cache sizes.
 */
package com.nordebex.wallpaper.library;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.nordebex.wallpaper.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CacheHelper {
	public static final String imageCache = "img";
	public static final String urlCache = "url";
	public static final String wallCache = "wall";
	public static final String LOVEWALLPAPER = "LoveWallpaper";
	/**
	 * One week in milliseconds, 604,800,000, which still fits in int arithmetic.
	 */
	public static final long CacheExpireTime = 1000 * 60 * 60 * 24 * 7;// 过期时间

	private static final String imageFormatJpg = ".jpg";
	private static final String imageFormatPng = ".png";
	private static final String cacheDir = "cache";
	private static final String MD5 = "MD5";
	private static final boolean isCacheUrl = true;

	/**
	 * 输出Hex字符串
	 * 
	 * @param b
	 * @param separator
	 * @return
	 */
	private static String toHexString(byte[] b, String separator) {
		StringBuilder sb = new StringBuilder();
		for (byte bb : b) {
			// There is no zero padding, so each byte gives one or two hex digits, e.g. 0x05 gives
			// "5" and 0xab gives "ab".
			sb.append(Integer.toHexString(((int) bb) & 0xff));
			if (separator != null) {
				sb.append(separator);
			}
		}

		return sb.toString();
	}

	/**
	 * 将文件转换为MD5
	 * 
	 * @param stream
	 * @return
	 */
	public static String encodeMD5(InputStream stream) {
		String md5s = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance(MD5);
			byte[] buffer = new byte[1024];
			int count = 0;
			// Reads until read returns 0 or -1; the stream is closed here and again in finally.
			while ((count = stream.read(buffer, 0, 1024)) > 0) {
				md5.update(buffer, 0, count);
			}
			stream.close();
			md5s = toHexString(md5.digest(), null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Common.closeQuietly(stream);
		}
		return md5s;
	}

	/**
	 * 将字符串转化为MD5字符
	 * 
	 * @param str
	 * @return
	 */
	public static String encodeMD5(String str) {
		String md5s = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance(MD5);
			// The string is hashed from its bytes in the platform default charset.
			md5.update(str.getBytes());
			md5s = toHexString(md5.digest(), null);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return md5s;
	}

	public static File requestDir(File sd, String path) {
		// The directory is created with its parents when it is missing.
		File file = new File(sd + File.separator + path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	/**
	 * 清理过期缓存，超过1个星期
	 * 
	 * @param context
	 */
	public static void clearExpireCache(Context context) {
		// 清理图片缓存
		File cache = new File(getCacheDir(context) + File.separator
				+ CacheHelper.imageCache);
		// Only files in img whose last modification is more than a week old are deleted; url and
		// wall are left alone.
		if (cache.exists()) {
			File[] fileList = cache.listFiles();
			long time = System.currentTimeMillis() - CacheHelper.CacheExpireTime;
			int sz = fileList.length;
			for (int i = 0; i < sz; i++) {
				if (fileList[i].lastModified() < time) {
					fileList[i].delete();
				}
			}
		}
	}

	/**
	 * 清理指定缓存内容
	 * 
	 * @param context
	 * @param file
	 *            缓存目录名
	 */
	public static void clearAllCache(Context context, String file) {
		// Plain files in the named folder are deleted, while subfolders and the folder itself are
		// kept.
		File cache = new File(getCacheDir(context) + File.separator + file);
		if (cache.exists()) {
			File[] fileList = cache.listFiles();
			int sz = fileList.length;
			for (int i = 0; i < sz; i++) {
				if (fileList[i].isFile()) {
					try {
						fileList[i].delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 清理所有缓存
	 * 
	 * @param dialog
	 */
	public static void clearAllCache(final Context context,
			final MessageDialog dialog) {
		// The dialog is shown before the work starts and cancelled in onPostExecute, which also
		// shows the success message.
		if (dialog != null) {
			dialog.show();
		}
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... arg0) {
				// img, url and wall are cleared one after another on the background thread.
				CacheHelper.clearAllCache(context, CacheHelper.imageCache);
				CacheHelper.clearAllCache(context, CacheHelper.urlCache);
				CacheHelper.clearAllCache(context, CacheHelper.wallCache);
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				if (dialog != null) {
					dialog.cancel();
				}
				Common.showMessage(context, R.string.clear_cache_succeeded);
				super.onPostExecute(result);
			}
		}.execute();
	}

	public static File getRootDir(Context context) {
		File file = null;
		// Returns null when external storage is not mounted, and creates LoveWallpaper when it is
		// missing.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			File sd;
			StringBuilder sb = new StringBuilder(
					Environment.getExternalStorageDirectory().getAbsolutePath()
							+ File.separator + LOVEWALLPAPER);
			sd = new File(sb.toString());
			if (!sd.exists()) {
				sd.mkdirs();
			}
			file = sd;
		}
		return file;
	}

	public static File getCacheDir(Context context) {
		File file = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			StringBuilder sb = new StringBuilder(
					Environment.getExternalStorageDirectory().getAbsolutePath()
							+ File.separator + LOVEWALLPAPER + File.separator
							+ CacheHelper.cacheDir);
			File sd = new File(sb.toString());
			if (!sd.exists()) {
				sd.mkdirs();
			}
			file = sd;
		} else {
			// Without mounted external storage the app's own cache directory is used.
			file = context.getCacheDir();
		}
		return file;
	}

	public static File getCacheDir(Context context, String subFolder) {
		// Returns null when external storage is not mounted, instead of falling back.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			File sd = getCacheDir(context);
			if (sd != null) {
				File file = new File(sd + File.separator + subFolder);
				if (!file.exists()) {
					file.mkdirs();
				}
				return file;
			}
		}
		return null;
	}

	/**
	 * 清理所有缓存
	 * 
	 * @param context
	 */
	public static void deleteDirs(Context context) {
		try {
			// The folders are emptied first, because deleting a directory succeeds only when it is
			// empty; wall is not touched.
			CacheHelper.clearAllCache(context, CacheHelper.imageCache);
			CacheHelper.clearAllCache(context, CacheHelper.urlCache);
			File file = new File(getCacheDir(context) + File.separator
					+ CacheHelper.imageCache);
			if (file.isDirectory() && file.exists()) {
				file.delete();
			}
			file = new File(getCacheDir(context) + File.separator
					+ CacheHelper.urlCache);
			if (file.isDirectory() && file.exists()) {
				file.delete();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 创建缓存目录
	 * 
	 * @param context
	 */
	public static void makeDirs(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			File sd = CacheHelper.getCacheDir(context);
			if (sd != null) {
				// Creates img, url and wall only when external storage is mounted.
				File file = new File(sd + File.separator + imageCache);
				if (!file.exists()) {
					file.mkdirs();
				}
				file = new File(sd + File.separator + urlCache);
				if (!file.exists()) {
					file.mkdirs();
				}
				file = new File(sd + File.separator + wallCache);
				if (!file.exists()) {
					file.mkdirs();
				}
			}
		}
	}

	/**
	 * 计算当前缓存
	 * 
	 * @param context
	 * @return
	 */
	public static long calculationAllCache(Context context) {
		// The total in bytes of plain files directly inside the three folders; nested folders are
		// not counted.
		return calculationAllCache(context, CacheHelper.urlCache)
				+ calculationAllCache(context, CacheHelper.imageCache)
				+ calculationAllCache(context, CacheHelper.wallCache);
	}

	private static long calculationAllCache(Context context, String aFolder) {
		long count = 0;
		File cache = new File(getCacheDir(context) + File.separator + aFolder);
		if (cache.exists()) {
			File[] fileList = cache.listFiles();
			int sz = fileList.length;
			for (int i = 0; i < sz; i++) {
				if (fileList[i].isFile()) {
					try {
						count += fileList[i].length();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return count;
	}

	public static void clearCache(Context context, String url) {
		try {
			// Deletes the file that requestFile maps this URL to.
			File file = CacheHelper.requestFile(context, url);
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static InputStream cache(Context context, String url) {
		try {
			File file = CacheHelper.requestFile(context, url);
			// Only an existing, non-empty file counts as a hit; the caller must close the returned
			// stream.
			if ((CacheHelper.isCacheUrl) && file.exists() && file.length() > 0) {
				return new FileInputStream(file);
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static int wreteCache(Context context, File file, InputStream stream,
			HttpHelper.OnDownloadProgress onDownloadProgress) {
		int total = 0;
		FileOutputStream fileStream = null;
		try {
			// Overwrites any existing file at this path.
			fileStream = new FileOutputStream(file);
			int len;
			byte[] buf = new byte[8192];
			// The callback gets the running total. After a failure, -1 is returned and the partial
			// file stays.
			while ((len = stream.read(buf, 0, buf.length)) > 0) {
				fileStream.write(buf, 0, len);
				total += len;
				if (onDownloadProgress != null) {
					onDownloadProgress.OnLoading(total);
				}
			}
			fileStream.close();
			stream.close();
			return total;
		} catch (Exception e) {
			e.printStackTrace();
			total = -1;
		} finally {
			Common.closeQuietly(fileStream);
			Common.closeQuietly(stream);
		}
		return total;
	}

	public static boolean checkCacheFile(Context context, String url) {
		File file = requestFile(context, url);
		// Uses the same hit rule as cache: the file must exist and be non-empty.
		return (file!=null && file.exists() && file.length() > 0);
	}
	/**
	 * 获取或创建缓存文件
	 * 
	 * @param context
	 * @param url
	 * @return
	 */
	public static File requestFile(Context context, String url) {
		if (url == null) {
			return null;
		}
		// The MD5 hex of the URL is the file name, so the same URL always maps to the same file.
		String key = encodeMD5(url);
		// MD5 不可用
		if (key == null) {
			return null;
		}

		try {
			File folder = null;
			// Checks that the URL ends with the extension, e.g. "a/b.jpg" has length 7 and
			// lastIndexOf gives 3, which equals 7 - 4; URLs shorter than 4 characters never match.
			boolean isimg = url.lastIndexOf(imageFormatJpg) == (url.length() - 4);
			if (!isimg) {
				isimg = url.lastIndexOf(imageFormatPng) == (url.length() - 4);
			}
			if (isimg) {
				folder = new File(getCacheDir(context) + File.separator + CacheHelper.imageCache);
			} else {
				folder = new File(getCacheDir(context) + File.separator + CacheHelper.urlCache);
			}

			if (folder != null) {
				if (!folder.exists()) {
					folder.mkdirs();
				}
				File file = new File(folder.getPath() + File.separator + key);

				// An empty leftover file is deleted so callers see no file, while the returned
				// path can still be written to.
				if (file.exists() && file.length() == 0) {
					file.delete();
				}

				return file;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
}
