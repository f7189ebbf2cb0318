package com.nordebex.wallpaper.library;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Task on the pool for API requests and posts. Four threads, as many as the HTTP client's
 * connections per host.
 */
public abstract class AsyncTaskForHttpUrl<Params, Progress, Result> extends PoolAsyncTask<Params, Progress, Result> {

	private static final ThreadPoolExecutor pool = newPool(4);

	public AsyncTaskForHttpUrl() {
		super(pool);
	}

	public static int getActiveCount() {
		return pool.getActiveCount();
	}
}
