/*
 * Queues wallpaper image downloads that arrive as start intents and runs at most five at a time.
 * onStartCommand parses the "data" JSON into an Api2Item, wraps it in an Api2ItemTask and puts it
 * at the head of Tasks. start() then moves the first waiting item into Tasking and launches its
 * Task. When a Task completes or is cancelled, its item leaves Tasking and start() runs again, so
 * the queue drains one slot at a time. If start() finds no waiting item and nothing running, the
 * service stops itself. Bound clients use BackgroundBinder to list, resume, pause or cancel items.
 */
package com.nordebex.wallpaper.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.model.Api2Item;
import com.nordebex.wallpaper.wallpaper.WallpaperTask;
import com.nordebex.wallpaper.wallpaper.WallpaperTaskInfo;

import java.io.File;
import java.util.EventListener;
import java.util.LinkedList;
import java.util.List;

public class BackgroundService extends Service {
	
	/**
	 * Every queued, running or paused item, newest first because new items are inserted at index
	 * 0.
	 */
	private LinkedList<Api2ItemTask> Tasks;
	/**
	 * Items whose Task is currently running; start() keeps its size below six.
	 */
	private LinkedList<Api2ItemTask> Tasking;
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return new BackgroundBinder();
	}
	
	public class BackgroundBinder extends Binder{
		
		/**
		 * Returns the live list rather than a copy, so callers see later additions and removals.
		 */
		public List<Api2ItemTask> getTasks(){
			return Tasks;
		}
		
		/**
		 * Each queue() call resets a non-loading item to waiting and runs start(), so items begin
		 * only while running slots remain.
		 */
		public void startAll(){
			for(Api2ItemTask t : Tasks)
				t.queue();
		}
		
		/**
		 * pause() cancels each running Task; the Task's cancellation callback then frees its
		 * Tasking slot and calls start(), which skips STATE_STOP items.
		 */
		public void pauseAll(){
			for(Api2ItemTask t : Tasks)
				t.pause();
		}
		
		public void cancelAll(){
			// cancel() removes the task from Tasks, so iterate over a copy
			for(Api2ItemTask t : new LinkedList<>(Tasks))
				t.cancel();
		}
		
	}
	
	@Override
	public void onCreate() {
		// Both lists must exist before onStartCommand or the binder touch them.
		Tasks = new LinkedList<>();
		Tasking = new LinkedList<>();
		super.onCreate();
	}
	
	/**
	 * Fills at most one slot per call. Example: with two running and Tasks holding [A stopped, B
	 * waiting], B joins Tasking and starts; with five running, nothing happens.
	 */
	public synchronized void start(){
		if(Tasking.size() < 5 && Tasks.size() > 0){
			Api2ItemTask tt = null;
			// Scans from the head, so the most recently added waiting item starts first.
			for(Api2ItemTask t : Tasks){
				if(t.state == Api2ItemTask.STATE_NORMAL){
					tt = t;
					break;
				}
			}
			if(tt != null){
				Tasking.add(tt);
				tt.startTask();
			}
			else if(Tasking.isEmpty()){
				stopSelf();
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// Any exception from a missing intent or malformed JSON is swallowed by the catch
			// below, so a bad request is ignored.
			String json = intent.getStringExtra("data");
			Api2Item data = JsonEx.parse(json, Api2Item.class);
			// Only items with a non-empty original image URL are queued.
			if(data != null && data.image != null && Common.stringHasContent(data.image.original)){
				Api2ItemTask item = new Api2ItemTask();
				
				item.image = data.image;
				item.key = data.key;
				
				// An item already in Tasks is skipped, with no message shown.
				if(!Tasks.contains(item)){
					Tasks.add(0, item);
					
					start();
					Common.showMessage(this, R.string.background_downloading);
				}
			}
			
		} catch (Exception e) {}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * A queue entry with a state; mTask is created lazily and set to null on pause or cancel, so a
	 * later startTask builds a fresh Task.
	 */
	public class Api2ItemTask extends Api2Item {
		
		public static final int STATE_NORMAL = 0;
		public static final int STATE_LOADING = 1;
		public static final int STATE_STOP = 2;
		public static final int STATE_CANCEL = 3;
		
		public int state = STATE_NORMAL;
		private Task mTask;
		private WallpaperTaskListener mListener;

		/**
		 * The listener is stored so a Task created later receives it, and is also passed to a
		 * running Task.
		 */
		public void taskListener(WallpaperTaskListener listener) {
			if(mListener != listener){
				mListener = listener;
				if(mTask != null)
					mTask.setTaskListener(listener);
			}
		}
		
		/**
		 * The state becomes loading even when a Task already exists; only a missing Task is
		 * created and executed.
		 */
		protected void startTask(){
			state = STATE_LOADING;
			if(mTask == null){
				mTask = new Task(BackgroundService.this, this);
				mTask.setTaskListener(mListener);
				mTask.execute();	
			}
		}

		/**
		 * A loading item keeps its state so start() does not treat it as waiting and launch it
		 * twice.
		 */
		public void queue() {
			if(state != STATE_LOADING)
				state = STATE_NORMAL;
			start();
		}
		
		public void pause() {
			state = STATE_STOP;
			if (mTask != null) {
				mTask.cancel(true);
				mTask = null;
			}
		}

		/**
		 * The item leaves Tasks at once; STATE_CANCEL also makes the cancellation callbacks remove
		 * it.
		 */
		public void cancel() {
			state = STATE_CANCEL;
			Tasks.remove(this);
			if (mTask != null) {
				mTask.cancel(true);
				mTask = null;
			}
		}

		public WallpaperTask.LoadingState loadingState() {
			return mTask != null ? mTask.getLoadingState() : WallpaperTask.LoadingState.None;
		}

		public int percent() {
			return mTask != null ? mTask.getPercent() : 0;
		}
		
	}
	
	public interface WallpaperTaskListener extends EventListener {
		void onLoadingPrepare(Task task);
		void onLoadingStart(Task task);
		void onLoadingProgress(Task task, int percent);
		void onLoadingParsing(Task task);
		void onLoadingComplete(Task task, WallpaperTask.State state);
		void onLoadingCancelled(Task task);	
	}
	
	/**
	 * Builds its WallpaperTask from the item with index 0 and no extra data, forwards each loading
	 * event to the listener, and on completion saves the file and frees the slot.
	 */
	public class Task extends WallpaperTask {

		private Api2ItemTask mItem;
		private WallpaperTaskListener mListener;

		public Task(Context context, Api2ItemTask item) {
			super(context, new WallpaperTaskInfo(item, 0, null));
			mItem = item;
		}

		public void setTaskListener(WallpaperTaskListener listener) {
			if (mListener != listener) {
				mListener = listener;
			}
		}

		@Override
		protected void onLoadingPrepare() {
			if (mListener != null) {
				mListener.onLoadingPrepare(this);
			}
		}

		@Override
		protected void onLoadingStart() {
			if (mListener != null)
				mListener.onLoadingStart(this);
		}

		@Override
		protected void onLoadingProgress(int percent) {
			if (mListener != null)
				mListener.onLoadingProgress(this, percent);
		}

		@Override
		protected void onLoadingParsing() {
			if (mListener != null)
				mListener.onLoadingParsing(this);
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onLoadingComplete(WallpaperTask.State state) {
			if (!isCancelled()) {
				if(state != WallpaperTask.State.Failed){
					File target = mInfo.getTarget();
					if(target != null)
						Common.copy(mInfo.cache, target, true);
					
					mContext.sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
							Uri.fromFile(target)));
				}
				
				// Removed on success and on failure alike, so a failed item is not retried by
				// start().
				Tasks.remove(mItem);
				
				if (mListener != null)
					mListener.onLoadingComplete(this, state);
			} 
			else{
				
				// A paused item keeps its place in Tasks so it can be resumed later.
				if(mItem.state == Api2ItemTask.STATE_CANCEL)
					Tasks.remove(mItem);
				
				if (mListener != null)
					mListener.onLoadingCancelled(this);	
			}
			
			// The slot must be freed before start() so it sees the spare capacity.
			Tasking.remove(mItem);
			start();
		}

		@Override
		protected void onLoadingCancelled() {
			Tasking.remove(mItem);
			
			if(mItem.state == Api2ItemTask.STATE_CANCEL)
				Tasks.remove(mItem);
			
			if (mListener != null)
				mListener.onLoadingCancelled(this);
			start();
		}

		public Api2Item getItem() {
			return mItem;
		}
		
		public WallpaperTask.LoadingState getLoadingState() {
			return loading;
		}

		public int getPercent() {
			return percent;
		}

	}
	
}
