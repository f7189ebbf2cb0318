package com.nordebex.wallpaper.library;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Task on the pool for downloading images. The start screen sizes the pool for the network
 * (6 threads on Wi-Fi, 2 otherwise).
 */
public abstract class AsyncTaskForHttpImage<Params, Progress, Result> extends PoolAsyncTask<Params, Progress, Result> {

	private static final ThreadPoolExecutor pool = newPool(2);

	public AsyncTaskForHttpImage() {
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

	public static void setCorePoolSize(int size) {
		setPoolSize(pool, size);
	}
}
