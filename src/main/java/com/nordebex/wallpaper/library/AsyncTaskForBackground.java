package com.nordebex.wallpaper.library;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Task on the pool for longer background work: file downloads, wallpaper preparation, reports.
 */
public abstract class AsyncTaskForBackground<Params, Progress, Result> extends PoolAsyncTask<Params, Progress, Result> {

	private static final ThreadPoolExecutor pool = newPool(2);

	public AsyncTaskForBackground() {
		super(pool);
	}

	public static int getActiveCount() {
		return pool.getActiveCount();
	}
}
