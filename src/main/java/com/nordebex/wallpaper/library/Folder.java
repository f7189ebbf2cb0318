/*
 * Finds the app's storage root and its named subfolders, creating each one on demand, and moves
 * saved content to a new root in the background. The chosen root is kept in private preferences
 * under PATH. To find it, root() falls back through external storage and the app's own external
 * directories until one is writable. Each subfolder accessor calls root() again, so a changed
 * preference takes effect at once. After a move, MoveTask stores the target as the new root, and
 * deleteOldLoveDir can clear what remains at the old one.
 */
package com.nordebex.wallpaper.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import com.nordebex.wallpaper.LoveApplication;

import java.io.File;
import java.util.EventListener;

public class Folder {

	/**
	 * Name of the preferences file that holds the chosen root path.
	 */
	private static final String LOVEWALLPAPER = "path.config";
	public static final String PATH = "path";

	public static final String FOLDER_SAVE = "save";
	public static final String FOLDER_INCLUDE = "include";
	private static final String FOLDER_SETTINGS = "settings";
	private static final String FOLDER_LOAD = "load";
	private static final String FOLDER_AD = "ad";
	private static final String FOLDER_AD_PREVIEW = "ad.preview";
	private static final String FOLDER_CACHE = "caches";
	public static final String LOVE_WALLPAPER = "LoveWallpaper";

	private static Context context() {
		return LoveApplication.current();
	}
	
	public static File storage() {
		return Environment.getExternalStorageDirectory();
	}
	
	public static File root() {
		SharedPreferences shared = context().getSharedPreferences(LOVEWALLPAPER, Context.MODE_PRIVATE);
		String path = shared.getString(PATH, null);
		File folder;
		
		// A stored path is used as is: it is recreated if missing but not tested for write access
		// again.
		if(path != null) {
			folder = new File(path);
			if(!folder.exists()) {
				folder.mkdirs();
			}
		} else {
			folder = new File(storage(), LOVE_WALLPAPER);
			if(!folder.exists()) {
				folder.mkdirs();
			}
			// Only a folder that passes the write test is stored, so an unwritable default is
			// tried again on the next call.
			if(Common.testFolderCanWrite(folder)) {
				shared.edit().putString(PATH, folder.getPath()).apply();
			} else {
				if (Build.VERSION.SDK_INT >= 19) {
					// Android 4.4之后的sdcard判断
					File[] externalFolders = context().getExternalFilesDirs(null);
					// Takes the first writable directory in the order the system returns them.
					if (externalFolders.length > 0) {
						for (File externalFolder : externalFolders) {
							folder = new File(externalFolder, LOVE_WALLPAPER);
							if (!folder.exists()) {
								folder.mkdirs();
							}
							if (Common.testFolderCanWrite(folder)) {
								shared.edit().putString(PATH, folder.getPath()).apply();
								return folder;
							}
						}
					}
				} else if (Build.VERSION.SDK_INT >= 8) {
					//Android 2.2系统之后增加了getExternalFilesDir它将内容存放在SD上，
					//它位于/mnt/sdcard/Android/data/你的包名
					folder = new File(context().getExternalFilesDir(null), LOVE_WALLPAPER);
					if(!folder.exists()) {
						folder.mkdirs();
					}
					if(Common.testFolderCanWrite(folder)) {
						shared.edit().putString(PATH, folder.getPath()).apply();
						return folder;
					}
				}
				// No writable folder was found, so the default path is returned without being
				// stored.
				folder = new File(storage(), LOVE_WALLPAPER);
			}
		}
		return folder;
	}
	
	public static File save() {
		return get(root(), FOLDER_SAVE);
	}

	public static File include() {
		return get(root(), FOLDER_INCLUDE);
	}
	
	public static File settings() {
		return get(root(), FOLDER_SETTINGS);
	}
	
	public static File load() {
		return get(root(), FOLDER_LOAD);
	}
	
	public static File ad() {
		return get(root(), FOLDER_AD);
	}
	
	public static File adPreview() {
		return get(root(), FOLDER_AD_PREVIEW);
	}
	
	public static File cache() {
		// Uses the internal cache when external storage is not mounted.
		return mounted() ? get(root(), FOLDER_CACHE) : context().getCacheDir();
	}
	
	public static boolean mounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	public static File get(File parent, String name) {
		File folder = new File(parent, name);
		if(!folder.exists()) {
			folder.mkdirs();
		}
		return folder;
	}

	/**
	 * include decides whether files are copied; clear decides whether the target's save, include
	 * and settings folders are emptied first.
	 */
	public static void move(File folder, boolean include, boolean clear, OnMoveListener listener) {
		MoveTask mt = new MoveTask(folder, listener);
		mt.mCopy = include;
		mt.mClear = clear;
		mt.execute();
	}

	/**
	 * Removes the known subfolders and the config file under the old root, then the root itself if
	 * it is now empty and is not the new root.
	 */
	public static void deleteOldLoveDir(File root, File rootNew) {
		deleteDir(new File(root, FOLDER_SAVE), rootNew);
		deleteDir(new File(root, FOLDER_INCLUDE), rootNew);
		deleteDir(new File(root, FOLDER_SETTINGS), rootNew);
		deleteDir(new File(root, FOLDER_LOAD), rootNew);
		deleteDir(new File(root, FOLDER_AD), rootNew);
		deleteDir(new File(root, FOLDER_AD_PREVIEW), rootNew);
		deleteDir(new File(root, FOLDER_CACHE), rootNew);
		File file = new File(root, "loveconfig.dat");
		file.delete();
		if (!root.equals(rootNew)) {
			File[] files = root.listFiles();
			if (files == null || files.length == 0) {
				root.delete();
			}
		}
	}

	/**
	 * Deletes a directory recursively but leaves alone any directory equal to rootNew. Ancestors
	 * of rootNew also stay, because deleting a directory that is not empty fails.
	 */
	public static void deleteDir(File absolutePath, File rootNew) {
		if(absolutePath != null) {
			if (absolutePath.exists() && absolutePath.isDirectory()) {
				if (!absolutePath.equals(rootNew)) {
					File[] files = absolutePath.listFiles();
					if (files != null) {
						for (File currentFile : files) {
							if (currentFile.isFile()) {
								currentFile.delete();
							} else if (currentFile.isDirectory()) {
								deleteDir(currentFile, rootNew);
							}
						}
					}
					absolutePath.delete();
				}
			}
		}
	}
	
	private static class MoveTask extends AsyncTask<Void, Integer, Integer> {
		
		/**
		 * These separate codes tell onProgressUpdate which listener callback to run.
		 */
		private final int READY = 4097;
		private final int MOVING = 4098;
		
		private File mTarget;
		private File mSource;
		private OnMoveListener mListener;
		
		public boolean mClear = false;
		public boolean mCopy = true;
		
		/**
		 * Count of files copied so far; it is sent with each progress update and returned as the
		 * result.
		 */
		private int moving = 0;
		public MoveTask(File target, OnMoveListener listener) {
			super();
			mTarget = target;
			// The source is read when the task is built, before execute, so it is the root in
			// effect before the move.
			mSource = root();
			mListener = listener;
		}
		
		/**
		 * Counts files under path; files in nested directories are counted only when folder is
		 * true.
		 */
		private int sum(File path, boolean folder) {
			int count = 0;
			if(path != null && path.exists() && path.isDirectory()) {
				File[] files = path.listFiles();
				if(files != null) {
					for (File file : files) {
						if(file.isDirectory()) {
							if(folder) count += sum(file, true);
						} else {
							count ++;
						}
					}
				}
			}
			return count;
		}
		
		/**
		 * Copies files into target, entering subdirectories only when folder is true, and reports
		 * progress after each file.
		 */
		private void move(File source, File target, boolean folder) {
			if(!target.exists()) {
				target.mkdirs();
			}
			if(source != null && source.exists() && source.isDirectory()) {
				File[] files = source.listFiles();
				if(files != null) {
					for (File file : files) {
						File newFile = new File(target, file.getName());
						if(file.isDirectory()) {
							if(folder) move(file, newFile, true);
						} else {
							Common.copy(file, newFile, true);
							moving ++;
							publishProgress(MOVING, moving);
						}
					}
				}
			}
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			moving = 0;
			
			// Passing mSource as rootNew keeps the source from being deleted when it lies inside
			// the target.
			if(mClear) {
				deleteDir(new File(mTarget, FOLDER_SAVE), mSource);
				deleteDir(new File(mTarget, FOLDER_INCLUDE), mSource);
				deleteDir(new File(mTarget, FOLDER_SETTINGS), mSource);
			}
			if(mCopy) {
				// The total counts files directly in the source root, the top-level files of save,
				// include and settings, and every file under the cache.
				int sum = 0;
				sum += sum(mSource, false);
				sum += sum(save(), false);
				sum += sum(include(), false);
				sum += sum(settings(), false);
				if(mCopy) sum += sum(cache(), true);
				
				publishProgress(READY, sum);
				
				// Only the top-level files of these three folders are copied, because folder is
				// false.
				move(save(), new File(mTarget, FOLDER_SAVE), false);
				move(include(), new File(mTarget, FOLDER_INCLUDE), false);
				move(settings(), new File(mTarget, FOLDER_SETTINGS), false);

				// The cache is emptied instead of moved.
				deleteDir(cache(), null);
			}
			return moving;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
			case READY:
				mListener.OnReady(values[1]);
				break;
			case MOVING:
				mListener.OnMoving(values[1]);
				break;
			}
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// The target is stored even when mCopy is false, so later root() calls point at it.
			SharedPreferences shared =  context().getSharedPreferences(LOVEWALLPAPER, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = shared.edit();
			edit.putString(PATH, mTarget.getPath());
			edit.apply();
			
			// The old root is passed back so the caller can clean it up, for example with
			// deleteOldLoveDir.
			mListener.OnComplete(mSource, result);
			super.onPostExecute(result);
		}
		
	}
	
	public interface OnMoveListener extends EventListener {
		void OnReady(int countItem);
		void OnMoving(int itemCount);
		void OnComplete(File oldFolder, int totalCount);
	}
}
