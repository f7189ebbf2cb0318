/*
 * Loads images from an http URL or a local file path into ImageViews and keeps decoded bitmaps in
 * one shared in-memory LRU cache keyed by url and width. loadBitmap serves a cache hit at once.
 * Otherwise it cancels any task already bound to the view for a different url, then wraps a new
 * http or file task in an AsyncDrawable on the view so later calls can find it, and starts the
 * task. request is the decode step for a BitmapReference: it locates or fetches the file, inspects
 * it with ImageEx, decodes under a global lock, records reference.state and fills the cache.
 */
package com.nordebex.wallpaper.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.library.CacheEx;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Http;
import com.nordebex.wallpaper.library.HttpEx;
import com.nordebex.wallpaper.library.ImageEx;
import com.nordebex.wallpaper.library.ImageInfo;
import com.nordebex.wallpaper.ndk.WebP;

import java.io.File;
import java.io.FileInputStream;

public class BitmapTask
{
	/**
	 * Result codes that request writes to reference.state; STATE_CANCEL is used when the task
	 * reports cancellation before decoding.
	 */
	static final int STATE_SUCCEEDED = 8193;
	static final int STATE_IO_FAILED = 8194;
	static final int STATE_DECODE_FAILED = 8195;
	static final int STATE_MEMORY_FAILED = 8196;
	static final int STATE_CANCEL = 8197;
	/**
	 * Sized once in the static block below and shared by every load, whatever the view.
	 */
	static BitmapLruCache mMemoryCache = null;
	/**
	 * Held around inspection and decoding in request, so concurrent tasks decode one image at a
	 * time.
	 */
	private static final Object lock = new Object();
	static Bitmap iconIoError;
	static Bitmap iconMemoryError;
	static Bitmap iconDecodeError;

	/**
	 * Drops every cached bitmap, then asks the runtime for a garbage collection.
	 */
	static public void evictAll()
	{
		mMemoryCache.evictAll();
		System.gc();
	}
	
	/**
	 * Cache capacity is 20% of the maximum heap in bytes, never below 4 MiB: with a 256 MiB heap
	 * it is 53687091, and with a 16 MiB heap 3355443 is raised to 4194304.
	 */
	static
	{
		float percent = 0.2f;
		Runtime runtime = Runtime.getRuntime();
		int mb = (int) (percent * runtime.maxMemory());
		final int MINCACHESIZE = 1024 * 1024 * 4;
		if (mb < MINCACHESIZE)
			mb = MINCACHESIZE;
		mMemoryCache = new BitmapLruCache(mb);
	}

	/**
	 * Stores only when no live bitmap exists for the same "url-width" key (for example
	 * "/sdcard/a.jpg-120"), so an existing entry is never replaced.
	 */
	private static void addBitmapToMemoryCache(String url, int width,
			Bitmap bitmap)
	{
		if (getBitmapFromMemCache(url, width) == null)
		{
			String key = String.format("%s-%d", url, width);
			mMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * Returns null when the key is absent or its bitmap was recycled; recycled entries are removed
	 * so they can't be set on a view.
	 */
	protected static Bitmap getBitmapFromMemCache(String url, int width)
	{
		String key = String.format("%s-%d", url, width);
		Bitmap bitmap = mMemoryCache.get(key);
		if (bitmap == null)
		{
			bitmap = null;
		} else
		{
			if (bitmap.isRecycled())
			{
				mMemoryCache.remove(key);
                bitmap = null;
			}
		}
		return bitmap;
	}

	/**
	 * A width of 0 means no downsampling, and it also becomes part of the cache key, so it does
	 * not match entries stored under a real width.
	 */
	public static void loadBitmap(String url, ImageView imageView)
	{
		loadBitmap(url, imageView, 0, null, null);
	}

	public static void loadBitmap(String url, ImageView imageView,
			int compressWidth)
	{
		loadBitmap(url, imageView, compressWidth, null, null);
	}
	
    public static void loadBitmap(String url, ImageView imageView,
            int compressWidth, boolean cache)
    {
        loadBitmap(url, imageView, compressWidth, true, cache, null, null);
    }

	public static void loadBitmap(String url, ImageView imageView,
			int compressWidth, Object tag, BitmapComplete listener)
	{
		loadBitmap(url, imageView, compressWidth, true, tag, listener);
	}

	public static void loadBitmap(String url, ImageView imageView,
			int compressWidth, boolean failedIcon, Object tag,
			BitmapComplete listener)
	{
		loadBitmap(url, imageView, compressWidth, failedIcon, true, tag, listener);
	}
	
	/**
	 * An empty url returns without touching the view. A cache hit sets the bitmap synchronously
	 * and does not call the listener. If the view is already loading this url, only the listener
	 * is told (with true). An http url with no cache file gets a download task; a local path or an
	 * already cached download gets a file task. The AsyncDrawable is set before execute so
	 * getBitmapWorkerTask can find the task; an exception from execute is printed and the
	 * placeholder stays.
	 */
	public static void loadBitmap(String url, ImageView imageView,
			int compressWidth, boolean failedIcon, boolean cache, Object tag,
			BitmapComplete listener)
	{
		if (TextUtils.isEmpty(url))
			return;
		final Bitmap bitmap = getBitmapFromMemCache(url, compressWidth);
		if (bitmap != null)
			imageView.setImageBitmap(bitmap);
		else
		{
			if (cancelPotentialWork(url, imageView))
			{
				BitmapReference reference = new BitmapReference(url, imageView,
						compressWidth, tag, listener);
				reference.failed_icon = failedIcon;
				reference.cache = cache;
				if (Common.isHttpUrl(url)
						&& !CacheEx.checkCacheFile(url))
				{
					BitmapHttpTask task = new BitmapHttpTask(reference);
                    AsyncDrawable drawable = new AsyncDrawable(imageView.getResources(), null, task);
                    imageView.setImageDrawable(drawable);
                    try
                    {
                        task.execute(reference);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
				} else
				{
					BitmapFileTask task = new BitmapFileTask(reference);
                    AsyncDrawable drawable = new AsyncDrawable(imageView.getResources(), null, task);
                    imageView.setImageDrawable(drawable);
                    try
                    {
                        task.execute(reference);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    } 
				}
			} else
			{
				if (listener != null)
					listener.onComplete(url, imageView, true, tag);
			}
		}
	}

	/**
	 * Walks a whole view tree: each ImageView's task is cancelled and its drawable cleared, even
	 * when it has no task.
	 */
	static public void cancelPotentialWork(View view)
	{
		if (view instanceof ImageView)
		{
			BitmapTaskInterface bitmapWorkerTask = (BitmapTaskInterface) BitmapTask
					.getBitmapWorkerTask((ImageView) view);
			if (bitmapWorkerTask != null)
			{
				bitmapWorkerTask.cancelTask(true);
			}
			((ImageView) view).setImageDrawable(null);
		} else
		{
			if (view instanceof ViewGroup)
			{
				ViewGroup viewGroup = (ViewGroup) view;
				int childSize = viewGroup.getChildCount();
				for (int i = 0; i < childSize; i++)
				{
					BitmapTask.cancelPotentialWork(viewGroup.getChildAt(i));
				}
			}
		}
	}

	/**
	 * Returns true when a new load is needed: null view or url, no running task, or a task for
	 * another url (which is cancelled). Returns false only when the view's task already loads this
	 * same url.
	 */
	static public boolean cancelPotentialWork(String url, ImageView imageView)
	{
		boolean needLoad = true;
		if (imageView != null && url != null)
		{
			BitmapTaskInterface bitmapWorkerTask = (BitmapTaskInterface) getBitmapWorkerTask(imageView);
			if (bitmapWorkerTask != null)
			{
				String taskUrl = bitmapWorkerTask.getData();
				if (!url.equals(taskUrl))
					bitmapWorkerTask.cancelTask(true);
				else
					needLoad = false;
			}
		}
		return needLoad;
	}

	/**
	 * A task is found only through an AsyncDrawable currently set on the view; any other drawable
	 * gives null.
	 */
	static Object getBitmapWorkerTask(ImageView imageView)
	{
		Object obj = null;
		if (imageView != null)
		{
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable)
			{
				AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				obj = asyncDrawable.getBitmapWorkerTask();
			}
		}
		return obj;
	}

	/**
	 * Never returns null. An http url goes through HttpEx. A local path is used only when the file
	 * length is above zero (File.length is 0 for a missing file); it is then marked with the same
	 * state that request treats as ready to decode, and an empty result is returned otherwise.
	 */
	static private Http.HttpResult getHttpResult(BitmapReference reference)
	{
		Http.HttpResult result = null;
		if (Common.isHttpUrl(reference.url))
			result = HttpEx.request(reference.url, false,
					reference.httpListener);
		else
		{
			File cache = new File(reference.url);
			if (cache.length() > 0)
			{
				result = new Http.HttpResult(reference.url);
				result.state = 4097;
				result.cache = cache;
			}
		}
		if (result == null)
			result = new Http.HttpResult(reference.url);
		return result;
	}

	/**
	 * Returns true only when a bitmap was decoded. A result of null from ImageEx.handle, an
	 * exception, or a failed fetch gives STATE_IO_FAILED.
	 */
	static public boolean request(BitmapReference reference,
			BitmapTaskInterface task)
	{
		boolean ok = false;
		try
		{
			Http.HttpResult httpResult = getHttpResult(reference);
			// A cancelled task overrides the fetch state, so request ends with STATE_CANCEL
			// instead of decoding.
			if (task != null && task.isTaskCancelled())
				httpResult.state = 4098;
			if (httpResult.state == 4097
					&& httpResult.cache != null)
			{
				try
				{
					synchronized (lock)
					{
						ImageInfo info = ImageEx.handle(httpResult.cache);
						if (info != null)
						{
							httpResult = getHttpResult(reference);
							if (info.isSupportNativeDecode())
							{
								BitmapFactory.Options options = null;
								// Sample size is the larger image side over the target width,
								// truncated: 2000x1200 at width 480 gives 4.16, then 4. A value of
								// 1 or less leaves options null and decodes full size; the decoder
								// may round inSampleSize down to a power of two.
								if (reference.width > 0)
								{
									int sampleSize = (int) (Math.max(info.width,
											info.height) / (float) reference.width);
									if (sampleSize > 1)
									{
										options = new BitmapFactory.Options();
										options.inSampleSize = sampleSize;
									}
								}
								FileInputStream fis = new FileInputStream(
										httpResult.cache);
								try
								{
									reference.bitmap = BitmapFactory.decodeStream(
											fis, null, options);
								} finally
								{
									fis.close();
								}
							} else if (info.isWebP())
							{
								FileInputStream fis = new FileInputStream(
										httpResult.cache);
								try
								{
									reference.bitmap = WebP.webpToBitmap(fis, info.format == 4);
								} finally
								{
									fis.close();
								}
							}
							// Only a successful decode is cached, and only when the reference
							// asked for caching.
							if (reference.bitmap == null)
								reference.state = STATE_DECODE_FAILED;
							else
							{
								ok = true;
								reference.state = STATE_SUCCEEDED;
								if (reference.cache){
									BitmapTask
									.addBitmapToMemoryCache(reference.url,
											reference.width, reference.bitmap);
								}
							}
						} else
							reference.state = STATE_IO_FAILED;
					}
				} catch (OutOfMemoryError e)
				{
					e.printStackTrace();
					LoveApplication.current().isOOM = true;
					reference.state = STATE_MEMORY_FAILED;
				} catch (Error e)
				{
					reference.state = STATE_DECODE_FAILED;
				}
			} else if (httpResult.state == 4098)
				reference.state = STATE_CANCEL;
			else
				reference.state = STATE_IO_FAILED;
		} catch (Exception e)
		{
			e.printStackTrace();
			reference.state = STATE_IO_FAILED;
		}
		// For http urls an IO failure clears CacheEx's cache for that url; local files are left
		// alone.
		if (reference.state == STATE_IO_FAILED)
		{
			if(Common.isHttpUrl(reference.url))
				CacheEx.clearCache(reference.url);
		}
		return ok;
	}
}
