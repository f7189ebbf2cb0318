package com.nordebex.wallpaper.library;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Task on the pool for decoding local and cached image files, kept apart from downloads so a
 * slow network does not hold up images already on disk.
 */
public abstract class AsyncTaskForLocalImage<Params, Progress, Result> extends PoolAsyncTask<Params, Progress, Result> {

	private static final ThreadPoolExecutor pool = newPool(2);

	public AsyncTaskForLocalImage() {
		super(pool);
	}

	public static int getActiveCount() {
		return pool.getActiveCount();
	}

	public static int getCorePoolSize() {
		return pool.getCorePoolSize();
	}

	public static long getTaskCount() {
		return pool.getTaskCount();
	}

	public static int getMaximumPoolSize() {
		return pool.getMaximumPoolSize();
	}
}
