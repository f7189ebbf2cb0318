package com.nordebex.wallpaper.library;

import android.os.AsyncTask;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * AsyncTask that runs on the pool its subclass names, so image loads, API requests and other
 * background work each queue on their own threads. Callbacks are AsyncTask's: onPreExecute on
 * the calling thread, the rest on the main thread.
 */
abstract class PoolAsyncTask<Params, Progress, Result> {

	private final ThreadPoolExecutor mPool;
	private final Task mTask = new Task();

	PoolAsyncTask(ThreadPoolExecutor pool) {
		mPool = pool;
	}

	// Fixed size; idle threads end after 30 s.
	static ThreadPoolExecutor newPool(int size) {
		ThreadPoolExecutor pool = new ThreadPoolExecutor(size, size, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		pool.allowCoreThreadTimeOut(true);
		return pool;
	}

	// The queue is unbounded, so only core threads ever run; the maximum follows the core size.
	static void setPoolSize(ThreadPoolExecutor pool, int size) {
		if (size > pool.getMaximumPoolSize()) {
			pool.setMaximumPoolSize(size);
			pool.setCorePoolSize(size);
		} else {
			pool.setCorePoolSize(size);
			pool.setMaximumPoolSize(size);
		}
	}

	public final void execute(Params... params) {
		mTask.executeOnExecutor(mPool, params);
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		return mTask.cancel(mayInterruptIfRunning);
	}

	public final boolean isCancelled() {
		return mTask.isCancelled();
	}

	protected final void publishProgress(Progress... values) {
		mTask.publish(values);
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled() {
	}

	private class Task extends AsyncTask<Params, Progress, Result> {
		@Override
		protected Result doInBackground(Params... params) {
			return PoolAsyncTask.this.doInBackground(params);
		}

		@Override
		protected void onPreExecute() {
			PoolAsyncTask.this.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Progress... values) {
			PoolAsyncTask.this.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Result result) {
			PoolAsyncTask.this.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			PoolAsyncTask.this.onCancelled();
		}

		void publish(Progress... values) {
			publishProgress(values);
		}
	}
}
