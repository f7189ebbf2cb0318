/*
 * Keeps an in-memory cache of downscaled bitmaps keyed by a URL string or a File, each key mapped
 * to a State that records its bitmap and load status. A getBitmap call for an unknown key
 * registers a State and starts an HttpImageTask, which runs requestBitmap and reports onReady and
 * then onComplate to the registered listeners. Keys requested as recyclable are queued in cans,
 * and the oldest ones are recycled once the queue grows too long. Failed loads are served as one
 * of three error icons. clearBitmaps and restoreBitmap free and later re-decode bitmaps, and
 * static helpers read image size or format without caching.
 */
package com.nordebex.wallpaper.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;

import com.nordebex.wallpaper.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BitmapHelper {
	/**
	 * Load status codes kept in State.state; STATE_NONE is only ever returned by getBitmapState
	 * for keys that have no State.
	 */
	public final static int STATE_NONE = 0x1001;// 无
	public final static int STATE_SUCCEEDED = 0x2001;// 成功
	public final static int STATE_IO_FAILED = 0x2002;// 网络加载图片失败
	public final static int STATE_DECODE_FAILED = 0x2003;// 图片解码失败
	public final static int STATE_MEMORY_FAILED = 0x2004;// 内存异常
	public final static int STATE_INIT = 0x1002;// 初始化
	public final static int STATE_READY = 0x1003;// 准备就绪
	private final static int STATE_RECYCLE = 0x3001;// 内存回收
	private Context mContext = null;
	/**
	 * Every key that has been requested maps to its State here, including failed and recycled
	 * ones, until eviction, cancelTask or destroy removes it.
	 */
	private HashMap<Object, State> bitmaps = null;
	/**
	 * Keys that may be recycled, oldest first; getBitmap moves a key to the tail on each hit, so
	 * the head holds the least recently used ones.
	 */
	private LinkedList<Object> cans = null;
	/**
	 * Loads still running, by key; entries leave when a task finishes or when cancelTask runs.
	 */
	private HashMap<Object, HttpImageTask> tasks = null;
	private int tagWidth = 2;
	/**
	 * Target decode width in pixels; requestBitmap samples each image down toward it.
	 */
	private int opWidth = 0;
	private final int recycleSize = 20;
	private int defaultIcon;
	private List<OnLoadComplateListener> mListener = null;
		

	public BitmapHelper(Context context) {
		mContext = context;
		bitmaps = new HashMap<Object, State>();
		cans = new LinkedList<Object>();
		this.tasks = new HashMap<Object, HttpImageTask>();
		// Screen width split by tagWidth, e.g. 1080 / 2 = 540 pixels.
		opWidth = Common.getPixels(mContext).x / tagWidth;
		// The three error icons are decoded once here and shared by every key that failed in the
		// matching way.
		iconIoError = BitmapFactory.decodeResource(context.getResources(),R.drawable.kulian);
		iconDecodeError = BitmapFactory.decodeResource(context.getResources(), R.drawable.kulian1);
		iconMemoryError = BitmapFactory.decodeResource(context.getResources(),R.drawable.kulian2);
		mListener = new ArrayList<OnLoadComplateListener>();
	}
	

	

	/**
	 * 设置屏幕宽度的拆分个数，越大代表图片越小，默认=2
	 * 
	 * @param width
	 *            屏幕宽度的拆分个数
	 */
	public void setTagWidth(int width) {
		// Only decodes started after this call use the new width, e.g. 1080 / 3 = 360; a width of
		// 0 throws ArithmeticException from the integer division.
		this.opWidth = Common.getPixels(mContext).x / width;
	}

	/**
	 * 回收图片资源释放内存
	 */
	public void destroy() {
		// Recycling first marks every State as STATE_RECYCLE; clearing the map afterwards leaves
		// restoreBitmap nothing to reload.
		clearBitmaps();
		bitmaps.clear();
	}

	/**
	 * 回收图片资源
	 */
	public void clearBitmaps() {
		if (mListener != null) {
			for (OnLoadComplateListener listener : mListener) {
				// Listeners get every key before any bitmap is recycled, so they can drop
				// references first.
				listener.onRecycle(bitmaps.keySet());
			}
		}

		Iterator<Map.Entry<Object, State>> iter = bitmaps.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Object, State> entry = (Map.Entry<Object, State>) iter
					.next();
			State val = (State) entry.getValue();
			// Entries stay in the map, marked STATE_RECYCLE, so restoreBitmap can find and reload
			// them.
			if (val != null) {
				val.recycle();
			}
		}
	}
	/**
	 * 恢复图片资源
	 */
	public void restoreBitmap(OnRestoreBitmapListener listener) {
		// The background loop walks this copy, so map changes made meanwhile by getBitmap or
		// eviction do not touch the iteration.
		final HashMap<Object, State> snapshot = new HashMap<Object, State>(bitmaps);
		new AsyncTask<OnRestoreBitmapListener, Void, OnRestoreBitmapListener>() {
			@Override
			protected OnRestoreBitmapListener doInBackground(OnRestoreBitmapListener... params) {
				try {
					Iterator<Map.Entry<Object, State>> iter = snapshot.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<Object, State> entry = (Map.Entry<Object, State>) iter.next();
						// Only recycled entries are decoded again, into their own State objects,
						// so keys that are still loaded or that failed are left as they are.
						if (entry.getValue().state == STATE_RECYCLE) {	
							requestBitmap(entry.getKey(), entry.getValue());
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return params[0];	
			}
	
			@Override
			protected void onPostExecute(OnRestoreBitmapListener result) {
				// Runs after all reloads; every entry in the live map is reported, including those
				// whose bmp is null.
				if (mListener != null) {
					Iterator<Map.Entry<Object, State>> iter = bitmaps.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<Object, State> entry = (Map.Entry<Object, State>) iter.next();
						State st = (State) entry.getValue();
						if (st != null) {
							for (OnLoadComplateListener listener : mListener) {
								listener.onComplate(entry.getKey(), st.bmp);
							}
						}
					}
				}
				if (result != null) {
					result.onComplate();
				}
				super.onPostExecute(result);
			}			
		}.execute(listener);	
	}
	
	
	/**
	 * 检查图片有效性
	 * 
	 * @param url
	 * @return
	 */
	public boolean checkBitmap(Object url) {
		// True only for a finished, successful load; pending, failed and recycled keys all give
		// false.
		if ((bitmaps.containsKey(url)
				&& bitmaps.get(url).state == STATE_SUCCEEDED)) {
			return true;
		}
		return false;
	}

	/**
	 * 获取图片请求状态状态
	 * 
	 * @param url
	 * @return
	 */
	public int getBitmapState(Object url) {
		return bitmaps.containsKey(url) ? bitmaps.get(url).state : STATE_NONE;
	}

	/**
	 * 获取图片资源通过已配置的属性
	 * 
	 * @param url
	 * @return
	 */
	private Bitmap getBitmapWithExists(Object url) {
		Bitmap bitmap = null;
		// States INIT, READY and RECYCLE match no case, so a pending or recycled key yields null.
		if (bitmaps.containsKey(url)) {
			State state = (State) bitmaps.get(url);
			switch (state.state) {
			case STATE_SUCCEEDED:
				bitmap = state.bmp;
				break;
			case STATE_IO_FAILED:
				bitmap = iconIoError;
				break;
			case STATE_DECODE_FAILED:
				bitmap = iconDecodeError;
				break;
			case STATE_MEMORY_FAILED:
				bitmap = iconMemoryError;
				break;
			}
		}
		return bitmap;
	}

	/**
	 * 取消所有的Task任务
	 */
	public void cancelTask() {
		Iterator<Map.Entry<Object, HttpImageTask>> itor = tasks.entrySet()
				.iterator();
		while (itor.hasNext()) {
			Map.Entry<Object, HttpImageTask> item = itor.next();
			// The key is also dropped from bitmaps and cans, so a later getBitmap with request set
			// starts a fresh load.
			item.getValue().cancel(true);
			bitmaps.remove(item.getKey());
			cans.remove(item.getKey());
		}
		tasks.clear();
	}

	/**
	 * 根据url获取网络图片
	 * 
	 * @param url
	 *            图片路径
	 * @param can
	 *            是否自动进行图片回收
	 * @param request
	 *            图片未加载时是否发起异步请求
	 * @return
	 */
	public Bitmap getBitmap(Object url, boolean can, boolean request) {
		Bitmap bitmap = null;
		// A null key is rejected before any map lookup.
		if (url == null) {
			return null;
		}

		// A first request returns null at once; the bitmap arrives later through onComplate.
		if (request && !bitmaps.containsKey(url)) {
			bitmaps.put(url, new State());
			if (can) {
				cans.add(url);
			}
			// 内存中图片达到一定量,内存回收机制
			if (cans.size() > (recycleSize * 2)) {
				// 通知需要回收的图片队列
				List<Object> list = cans.subList(0, recycleSize);
				// When cans passes 40 keys, e.g. 41, the first 20 form a subList view, are
				// recycled and removed from bitmaps, and clearing that view drops them from cans,
				// leaving 21; the key just added sits at the tail and is never among them.
				if (mListener != null) {
					for (OnLoadComplateListener listener : mListener) {
						listener.onRecycle(list);
					}
				}
				for (int i = 0; i < recycleSize; i++) {
					Object key = list.get(i);
					State cachedState = (State) bitmaps.get(key);
					if (cachedState != null) {
						cachedState.recycle();
					}
					bitmaps.remove(key);
				}
				if (mListener != null) {
					for (OnLoadComplateListener listener : mListener) {
						listener.onRecycle(list);
					}
				}
				// Removing the view's own elements clears that range of cans.
				list.removeAll(list);
			}
			// The task writes its result into this State object, which is the same one just stored
			// in bitmaps.
			HttpImageTask task = new HttpImageTask(bitmaps.get(url));
			tasks.put(url, task);
			task.execute(url);
		} else {
			// Hits and repeat requests only refresh the key's place in the recycle queue and
			// return what is cached or an error icon.
			if (can) {
				cans.remove(url);
				cans.add(url);
			}
			bitmap = getBitmapWithExists(url);
		}
		return bitmap;
	}

	public Bitmap getBitmap(Object url) {
		return getBitmap(url, false, true);
	}


	/**
	 * 异步 请求网络图片
	 */
	private class HttpImageTask extends CustomAsyncTask<Object, Object, Object> {
		private final State mState;

		HttpImageTask(State state) {
			mState = state;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			if (mListener != null) {
				for (OnLoadComplateListener listener : mListener) {
					listener.onReady(values[0]);
				}
			}
			super.onProgressUpdate(values);
		}

		@Override
		protected Object doInBackground(Object... params) {
			// The State was taken when the task was created. If the key was evicted since, the
			// bitmap is recorded only in that detached State.
			State s = mState;
			if (s != null) {
				// READY marks the key as loading before any decode begins.
				s.state = STATE_READY;
			}
			// 通知加载准备
			publishProgress(params[0]);
			// The result reaches the caller through s; the returned key is what onPostExecute
			// receives.
			requestBitmap(params[0], s);
			return params[0];
		}

		@Override
		protected void onPostExecute(Object result) {
			// The current State is looked up again by key, so a key evicted or cancelled meanwhile
			// gets no onComplate.
			tasks.remove(result);
			State state = bitmaps.get(result);
			if (state != null && mListener != null && result != null) {
				for (OnLoadComplateListener listener : mListener) {
					listener.onComplate(result, state.bmp);
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 用于保存图片信息
	 * 
	 */
	private class State {
		/**
		 * Both fields are volatile, so writes from the loading thread are visible to readers on
		 * other threads.
		 */
		public volatile Bitmap bmp = null;
		public volatile int state = STATE_INIT;

		// 图片回收
		public void recycle() {
			// Marked before recycling so restoreBitmap can find the entry. bmp is cleared so a
			// recycled bitmap is never handed out again.
			state = STATE_RECYCLE;
			// Recycling happens once; bmp is null on later calls.
			if (bmp != null) {
				bmp.recycle();
				bmp = null;
			}
		}
	}


	private Bitmap iconIoError = null;
	private Bitmap iconDecodeError = null;
	private Bitmap iconMemoryError = null;

	public void setDefaultIcon(int defaultIcon) {
		this.defaultIcon = defaultIcon;
	}

	public int getDefaultIcon() {
		return defaultIcon;
	}

	public void addListener(OnLoadComplateListener listener) {
		mListener.add(listener);
	}
	
	public void removeListener(OnLoadComplateListener listener) {
		mListener.remove(listener);
	}

	/**
	 * @Description 图片加载状态通知
	 * 
	 */
	public static interface OnLoadComplateListener extends EventListener {
		/**
		 * 加载准备
		 */
		public void onReady(Object url);

		/**
		 * 加载完成通知
		 */
		public void onComplate(Object key, Bitmap bitmap);

		/**
		 * 回收队列
		 */
		public void onRecycle(Collection<Object> keys);

	}

	/**
	 * @Description 图片恢复
	 * 
	 */
	public static interface OnRestoreBitmapListener extends EventListener {
		/**
		 * 加载完成通知
		 */
		public void onComplate();

	}

	/**
	 * 检测图片大小，不缓存图片
	 * 
	 * @param file
	 * @return x:宽度 y:高度
	 */
	public static Point checkBitmapSize(File file) {
		if (file != null && file.exists()) {
			try {
				// The InputStream overload closes the stream it is given.
				return checkBitmapSize(new FileInputStream(file));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static Point checkBitmapSize(InputStream stream) {
		if (stream != null) {
			try {
				// Only the bounds are decoded, so no pixel memory is allocated.
				BitmapFactory.Options op = new BitmapFactory.Options();
				op.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(stream, null, op);
				stream.close();
				return new Point(op.outWidth, op.outHeight);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static String checkFormat(InputStream stream) {
		if (stream != null) {
			String format = null;
			byte[] s = new byte[4];
			try {
				// A single read; fewer than four bytes, or an unmatched header, gives null.
				int readlen = stream.read(s);
				stream.close();
				if (readlen == 4) {
					// The first two bytes select "jpg"; otherwise bytes 1 to 3 select "png".
					if (((s[0] & 0xff) == 0xff) && ((s[1] & 0xff) == 0xd8)) {
						format = "jpg";
					} else if (((s[1] & 0xff) == 0x50)
							&& ((s[2] & 0xff) == 0x4e)
							&& ((s[3] & 0xff) == 0x47)) {
						format = "png";
					}
				}
				return format;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static String checkFormat(File file) {
		if (file != null) {
			InputStream stream;
			try {
				stream = new FileInputStream(file);
				return checkFormat(stream);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 按目标尺寸缩放加载网络图片
	 * 
	 * @param url
	 * @param size
	 * @return
	 */
	public Bitmap getSourceBitmap(String url, Point size) {
		Bitmap bitmap = null;
		InputStream stream = null;
		try {
			// Without a target size the image is decoded at full resolution.
			if (size == null) {
				stream = HttpHelper.request(mContext,url);
				bitmap = BitmapFactory.decodeStream(stream);
			} else {
				// The size comes from its own request, and the image is then fetched a second time
				// for the real decode.
				Point s = getSourceSize(url);
				if (s != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					double ratio1 = (double) size.x / (double) size.y;
					double ratio2 = (double) s.x / (double) s.y;
					int ratio = 1;
					// The axis where the source is relatively larger sets the sample size, e.g.
					// target 500x500 against source 2000x1000 takes the height branch, 1000 / 500
					// = 2.
					if (ratio1 > ratio2) {
						ratio = (int) ((float) s.x / (float) size.x);
					} else {
						ratio = (int) ((float) s.y / (float) size.y);
					}
					// Sources smaller than the target give 0, which is raised to 1 so the image is
					// not sampled down.
					ratio = ratio > 0 ? ratio : 1;
					options.inSampleSize = ratio;
					stream = HttpHelper.request(mContext, url);
					bitmap = BitmapFactory.decodeStream(stream, null, options);
				}
			}
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
		}
		Common.closeQuietly(stream);
		return bitmap;
	}

	public Point getSourceSize(String url) {
		Point size = null;
		try {
			// Gives null when the request or the bounds decode fails.
			InputStream stream = HttpHelper.request(mContext, url, false);
			if (stream != null) {
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(stream, null, options);
					size = new Point(options.outWidth, options.outHeight);
					stream.close();
				} catch (OutOfMemoryError ex) {
					ex.printStackTrace();
					stream.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}
	
	public Bitmap requestBitmap(Object aUrl) {
		// Without a State the decoded bitmap is only returned; nothing is cached and no status is
		// recorded.
		return requestBitmap(aUrl, null);
	}
	
	/**
	 * 图片请求
	 * 
	 * @param aUrl
	 * @param state
	 * @return
	 */
	private Bitmap requestBitmap(Object aUrl, State state) {
		Bitmap bmp = null;
		// Starts from the current code, or 0 without a State. An exception before a bitmap is
		// decoded counts as an IO failure.
		int newState = state != null ? state.state : 0;
		InputStream stream = null;
		try {
			// Keys other than String or File open no stream and end as STATE_IO_FAILED.
			if (aUrl instanceof String) {
				stream = HttpHelper.request(mContext,(String) aUrl,false);
			} else if (aUrl instanceof File) {
				stream = new FileInputStream((File) aUrl);
			}
			if (stream != null) {
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(stream, null, options);
					options.inJustDecodeBounds = false;
					// Sample size is width over opWidth, truncated, e.g. 2000 / 540 = 3.7 gives 3.
					int be = (int) ((float) options.outWidth / (float) this.opWidth);
					be = be > 0 ? be : 1;
					options.inSampleSize = be;
					stream.close();
					// The first stream was used up by the bounds pass, so the source is opened
					// again for the real decode.
					if (aUrl instanceof String) {
						stream = HttpHelper.request(mContext, (String) aUrl,false);
					} else if (aUrl instanceof File) {
						stream = new FileInputStream((File) aUrl);
					}
					bmp = BitmapFactory.decodeStream(stream, null, options);
					if (bmp != null) {
						if (state != null) {
							state.bmp = bmp;
						}
						newState = STATE_SUCCEEDED;
					} else {
						newState = STATE_DECODE_FAILED;
					}
				} catch (OutOfMemoryError ex) {
					ex.printStackTrace();
					newState = STATE_MEMORY_FAILED;
				}
				stream.close();
			} else {
				newState = STATE_IO_FAILED;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (bmp == null) {
				newState = STATE_IO_FAILED;
			}
		}

		// The status is written after bmp, so a reader that sees STATE_SUCCEEDED through the
		// volatile field also sees the bitmap.
		if (state != null) {
			state.state = newState;
		}
		return bmp;
	}
}
