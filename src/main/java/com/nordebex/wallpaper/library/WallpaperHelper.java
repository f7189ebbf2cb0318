/*
 * Saves images to a "LoveWallpaper" folder on external storage and applies them as the device
 * wallpaper. Bitmaps are scaled and center-cropped so they cover the wallpaper or screen size. The
 * processed result is cached as a PNG named by an MD5 of the source file's content plus the
 * wallpaper dimensions. AsyncTask wrappers keep decoding, downloading and applying off the UI
 * thread, and report progress through dialogs, toasts and OnSetWallpaperListener. Random changes
 * pick from the "save" and "include" folders, avoiding the path last stored under "Wallpaper" in
 * the shared preferences, and record the time under "Last".
 */
package com.nordebex.wallpaper.library;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.nordebex.wallpaper.FullScreenActivity;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.controls.LoveApplication;
import com.nordebex.wallpaper.cropimage.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Random;

public class WallpaperHelper {
	/**
	 * Selectors for getSavePath: PathSave maps to the "save" subfolder and PathInclude to the
	 * "include" subfolder.
	 */
	public static final int PathSave = 0;
	public static final int PathInclude = 1;
	
	/**
	 * Values for the style argument of saveAndSetup, choosing what happens once the image file
	 * exists in the save folder.
	 */
	public static final int Save = 1;
	public static final int SaveAndSetup = 2;
	public static final int SaveAndCrop = 3;
	public static final int SaveAndView = 4;
	
	/**
	 * Static, so it is shared by all instances: setWallpaperByRandomAsync clears it while a run is
	 * in progress and sets it again in onPostExecute, so calls made in between do nothing.
	 */
	public static boolean isFree = true;
	
	/**
	 * Read only in saveAndSetup's onPostExecute; once set, the follow-up action is skipped, but
	 * the file is still copied.
	 */
	public boolean isCancel = false;

	private Context m_Context = null;
	
	/**
	 * Preferences file holding "Wallpaper" (the last applied path) and "Last" (the time of the
	 * last random change).
	 */
	public static String sharedName = "AutoChangeWallpaper";
	
	public WallpaperHelper(Context context){
		this.m_Context = context;
	}
	
	public void cancel(){
		this.isCancel = true;
	}
	
	/**
	 * 设置壁纸
	 * @param isCenter 为true时按壁纸尺寸，否则按屏幕尺寸
	 * @param key 缓存键，为null时不写缓存
	 */
	public boolean setWallpaper(Bitmap bitmap, boolean isCenter, String key){
		// Scales the bitmap until it covers the target size, then crops the overflow evenly from
		// both ends. Example: target 960x800 (ratio 1.2) and bitmap 800x800 (ratio 1.0); the width
		// limits, so the bitmap is scaled to 960x960 and cropped from y=(960-800)/2=80 to 960x800.
		// The passed bitmap is recycled on every path shown here, so callers must not reuse it.
		Size size;
		if(isCenter)
			size = Common.getWallpaperSize(m_Context);
		else
			size = Common.getPixels(m_Context, true);
		
		Point bsize = new Point(bitmap.getWidth(), bitmap.getHeight());
		float wratio = (float)size.x / (float)size.y;
		float bratio = (float)bsize.x / (float)bsize.y;
		
		Bitmap newbp = null;
		
		try{
			if(wratio > bratio){
				// When the limiting side already matches, no scaled copy is made and newbp stays
				// null.
				if(size.x != bsize.x){
					newbp = Bitmap.createScaledBitmap(bitmap, 
							size.x, size.x * bsize.y / bsize.x, true);
				}
			}
			else{
				if(size.y != bsize.y){
					newbp = Bitmap.createScaledBitmap(bitmap, 
							size.y * bsize.x / bsize.y, size.y, true);
				}
			}
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
			bitmap.recycle();//防止内存泄露
			return false;
		}
		
		// Only one of the two bitmaps is kept: the original when it was not scaled, otherwise the
		// scaled copy, with the original freed.
		if(newbp == null)
			newbp = bitmap;
		else
			bitmap.recycle();
		
		bsize.x = newbp.getWidth();
		bsize.y = newbp.getHeight();
		
		Bitmap cbp;
		
		//对图片进行进行居中
		if(wratio == bratio){
			cbp = newbp;
		}
		else{
			try{
				if(wratio > bratio)
					cbp = Bitmap.createBitmap(newbp, 0, (bsize.y-size.y)/2, bsize.x, size.y);
				else
					cbp = Bitmap.createBitmap(newbp, (bsize.x-size.x)/2, 0, size.x, bsize.y);
				newbp.recycle();
			}
			catch (OutOfMemoryError e) {
				e.printStackTrace();
				newbp.recycle();
				return false;
			}
		}
		
		try{
			// The cached image is the final cropped bitmap, so readCache hits can be applied with
			// no further processing.
			if(key != null)
				writeCache(m_Context, cbp, key);
			
			WallpaperManager wm = WallpaperManager.getInstance(m_Context);
			
			// Falls back to Context.setWallpaper when no WallpaperManager instance is returned.
			if(wm != null){
				wm.suggestDesiredDimensions(size.x, size.y);
				wm.setBitmap(cbp);
			}
			else{
				m_Context.setWallpaper(cbp);
			}
		}
		catch (IOException e) {
			cbp.recycle();
			e.printStackTrace();
			return false;
		}
		cbp.recycle();
		
		return true;
	}

	/**
	 * The cache name joins the key with the current wallpaper width and height, so a change of
	 * wallpaper size misses the cache instead of returning an image of the wrong size. A missing
	 * or unreadable file yields null from decodeFile.
	 */
	public Bitmap readCache(Context context, String key){
		Bitmap image = null;
		if(key == null)
			return null;
		
		Size size = Common.getWallpaperSize(context);
		File file = new File(CacheHelper.getCacheDir(context, "wall") + File.separator 
				+ String.format("%s,%d,%d", key, size.x, size.y));
		image = BitmapFactory.decodeFile(file.getAbsolutePath());
		return image;
	}
	
	/**
	 * Uses the same file naming as readCache; any existing entry is deleted and replaced, and
	 * write errors are only printed.
	 */
	public void writeCache(Context context, Bitmap image, String key){
		FileOutputStream fos;

		if(image == null || key == null)
			return;
		
		Size size = Common.getWallpaperSize(context);
		File file = new File(CacheHelper.getCacheDir(context, "wall") + File.separator 
				+ String.format("%s,%d,%d", key, size.x, size.y));

		if(file.exists())
			file.delete();

		try {
			fos = new FileOutputStream(file);
			image.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 异步设置壁纸
	 * @param file
	 */
	public void setWallpaperAsync(final File file, final OnSetWallpaperListener listener){
		// The wait dialog and the listener callbacks run on the UI thread, while the decoding and
		// applying happen in doInBackground.
		AsyncTask<Void, Void, Integer> async = new AsyncTask<Void, Void, Integer>() {
			private MessageDialog wait = null;
			
			@Override
			protected void onPreExecute() {
				wait = MessageDialog.makeWaitDialog(m_Context, "正在设置壁纸...");
				wait.show();
				
				if(listener != null)
					listener.OnReadey();
				
				super.onPreExecute();
			}
			
			@Override
			protected Integer doInBackground(Void... params) {
				// A false return from setWallpaper(File) is reported as out-of-memory, and any
				// thrown exception as failed.
				int status = OnSetWallpaperListener.STATE_SUCCEEDED;
				
				try{
					if(!setWallpaper(file))
						status = OnSetWallpaperListener.STATE_OUTMEMORY;
				} catch (Exception e) {
					status = OnSetWallpaperListener.STATE_FAILED;
				}
				
				return status;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				try{
					wait.cancel();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				
				// A result outside the three states leaves resourceID at 0, so no toast is shown.
				int resourceID = 0;
				
				switch (result) {
				case OnSetWallpaperListener.STATE_FAILED:
					resourceID = R.string.setwallpaper_failed;
					break;
				case OnSetWallpaperListener.STATE_OUTMEMORY:
					resourceID = R.string.setwallpaper_outofmemory;
					break;
				case OnSetWallpaperListener.STATE_SUCCEEDED:
					resourceID = R.string.setwallpaper_succeeded;
					break;
				}
				
				if(resourceID > 0)
					Toast.makeText(m_Context, resourceID, Toast.LENGTH_SHORT).show();
				
				if(listener != null)
					listener.OnFinash(result);
				
				super.onPostExecute(result);
			}
		};
		
		async.execute();
	}
	
	/**
	 * 设置本地图片为壁纸
	 * @param file
	 */
	public boolean setWallpaper(File file){
		// The key is an MD5 of the file's bytes, so identical content under different paths shares
		// one cache entry. Any exception here just falls through to a full decode, in which case
		// key may stay null and nothing is cached.
		String key = null;
		try{
			key = CacheHelper.encodeMD5(new FileInputStream(file));
			Bitmap bp = readCache(m_Context, key);
			// A cache hit is applied as stored and returns at once, without scaling; the path is
			// still recorded in the preferences.
			if(bp != null){
				WallpaperManager wm = WallpaperManager.getInstance(m_Context);
				if(wm != null){
					Size size = Common.getWallpaperSize(m_Context);
					wm.suggestDesiredDimensions(size.x, size.y);
					wm.setBitmap(bp);
				}
				else{
					m_Context.setWallpaper(bp);
				}
				setSharedWallpaper(file.getPath());
				return true;
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		
		// A bounds-only decode reads the dimensions without allocating pixels.
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), option);
		
		Size size = Common.getWallpaperSize(m_Context);
		Point bsize = new Point(option.outWidth, option.outHeight);
		float wratio = (float)size.x / (float)size.y;
		float bratio = (float)bsize.x / (float)bsize.y;
		
		int ratio = 1;
		
		// The sample size comes from the limiting side, truncated so the decoded image still
		// covers the target. Example: a 3000x2000 image (1.5) for a 960x800 wallpaper (1.2) gives
		// (int)(2000/800)=2, so about 1500x1000 is decoded and then scaled down by
		// setWallpaper(Bitmap). The decoder rounds inSampleSize down to a power of two.
		if(wratio > bratio)
			ratio = (int)((float)bsize.x / size.x);
		else
			ratio = (int)((float)bsize.y / size.y);
		
		// Images smaller than the target give 0, so they are decoded at full size.
		if(ratio <= 0)
			ratio = 1;
		
		boolean status = true;
		
		option.inJustDecodeBounds = false;

		Bitmap newbp;
		try {
			if(ratio > 1){
				option.inSampleSize = ratio;
				newbp = BitmapFactory.decodeFile(file.getPath(), option);
			}
			else
				newbp = BitmapFactory.decodeFile(file.getPath());
			
			// isCenter is true, so the target is the wallpaper size and not the screen size.
			// Passing the key makes a successful result be cached.
			status = setWallpaper(newbp, true, key);
			
			if(status)
				setSharedWallpaper(file.getPath());
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			status = false;
		}

		return status;
	}
	
	/**
	 * Results of setWallpaperByRandom, which the async wrapper also passes to OnFinash. Their
	 * values coincide numerically with the STATE_ constants.
	 */
	public static final int RANDOM_SUCCEEDED = 0x1001;
	public static final int RANDOM_FAILED = 0x1002;
	public static final int RANDOM_NOFIND = 0x1003;
	
	public void setWallpaperByRandomAsync(final OnSetWallpaperListener listener){
		if(isFree){
			isFree = false;
			AsyncTask<Void, Void, Integer> async = new AsyncTask<Void, Void, Integer>() {
				
				@Override
				protected void onPreExecute() {
					File path0 = getSavePath(PathSave);
					File path1 = getSavePath(PathInclude);
					
					// The file count is used only to decide whether to show the "changing"
					// message, which needs at least two candidates.
					int capacity = 0;
					if(path0 != null)
						capacity += path0.listFiles().length;
					if(path1 != null)
						capacity += path1.listFiles().length;
					
					if(capacity >= 2)
						Common.showMessage(m_Context, R.string.nowchanging);
					
					if(listener != null)
						listener.OnReadey();
					
					((LoveApplication)m_Context.getApplicationContext()).clearBitmap();
					
					super.onPreExecute();
				}
				
				@Override
				protected Integer doInBackground(Void... params) {
					return setWallpaperByRandom();
				}
				
				@Override
				protected void onPostExecute(Integer result) {
					// Any result other than success or not-found is shown as a failure.
					if(result == RANDOM_SUCCEEDED)
						Common.showMessage(m_Context, R.string.changesuccess);
					else if(result == RANDOM_NOFIND)
						Common.showMessage(m_Context, R.string.noenough);
					else
						Common.showMessage(m_Context, R.string.changefail);
					
					// The flag is released before the listener runs, so the listener can start
					// another change.
					isFree = true;
					
					((LoveApplication)m_Context.getApplicationContext()).restoreBitmap(null);
					
					if(listener != null)
						listener.OnFinash(result);
					
					super.onPostExecute(result);
				}
			};
			
			async.execute();
		}
	}
	
	/**
	 * Gathers every file from both folders, skipping a folder when getSavePath returns null.
	 */
	public int setWallpaperByRandom(){
		int status = RANDOM_FAILED;
		
		SharedPreferences prefs = m_Context.getSharedPreferences(sharedName, 
				Context.MODE_PRIVATE);
		
		ArrayList<File> list = new ArrayList<File>();
		
		File path = getSavePath(PathSave);
		File[] files;
		if(path != null){
			files = path.listFiles();
			for(int i=0; i<files.length; i++){
				list.add(files[i]);
			}
		}
		
		path = getSavePath(PathInclude);
		
		if(path != null){
			files = path.listFiles();
			for(int i=0; i<files.length; i++){
				list.add(files[i]);
			}
		}
		
		Random rand = new Random(System.currentTimeMillis());

		while(true){
			// Read again on each pass, because the loop repeats after a failing file has been
			// removed.
			String backup = prefs.getString("Wallpaper", null);
			
			File fs = null;
			
			int capacity = list.size();
			
			if(capacity > 0){
				// A single candidate that is already the current wallpaper cannot give a change.
				if(capacity < 2 && list.get(0).getPath().equalsIgnoreCase(backup)){//仅有一张图且为背景图
					status = RANDOM_NOFIND;
					break;
				}

				int randval = 0;
				
				// Draws again until the chosen path differs from the stored wallpaper path; the
				// comparison ignores case.
				while (true) {
					randval = rand.nextInt(capacity);
					File tmp = list.get(randval);
					if(!tmp.getPath().equalsIgnoreCase(backup))
						break;
				}

				// If setWallpaper throws, the file is deleted from storage, removed from the list,
				// and another is tried. A false return leaves the status as failed and ends the
				// loop.
				try{
					fs = list.get(randval);
					if(setWallpaper(fs))
						status = RANDOM_SUCCEEDED;
				} catch (Exception e) {
					e.printStackTrace();
					fs.delete();
					list.remove(fs);
					capacity = list.size();
					continue;
				}
			}
			else{
				status = RANDOM_NOFIND;
			}

			break;
		}
		
		// "Last" is written on every outcome, including failure and not-found.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("Last", System.currentTimeMillis());
		editor.commit();
		
		return status;
	}
	
	/**
	 * The stored path is what setWallpaperByRandom avoids picking next time.
	 */
	private void setSharedWallpaper(String path){
		SharedPreferences prefs = m_Context.getSharedPreferences(sharedName, 
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("Wallpaper", path);
		editor.commit();
	}
	
	/**
	 * Returns the extension with its dot and original case, only for jpg or png. For example,
	 * "a/b.PNG" gives ".PNG", while "x.jpeg" or a name with no dot gives null.
	 */
	public String getSupportFormat(String url){
		String formate = null;
		
		int index = url.lastIndexOf('.');
		
		if(index >= 0){
			formate = url.substring(index);
			if(formate.equalsIgnoreCase(".jpg") 
					|| formate.equalsIgnoreCase(".png"))
				return formate;
		}
		
		return null;
	}
	
	/**
	 * True only if the file exists with content, since length() is 0 for a missing file.
	 */
	public boolean checkSvaeImageExists(String url, String storagename){		
		File file = getSaveImageFile(url, storagename);
		
		if(file != null && file.length() > 0)
			return true;
		
		return false;
	}
	
	/**
	 * The name is storagename plus the url's extension, placed in the save folder. It is null when
	 * storage is unmounted or the extension is unsupported.
	 */
	public File getSaveImageFile(String url, String storagename){
		File path = getSavePath(PathSave);
		if(path == null)
			return null;
		
		String formate = getSupportFormat(url);
		
		if(formate != null){
			return new File(path.getAbsolutePath() + File.separator + storagename + formate);
		}
		
		return null;
	}
	
	/**
	 * Copies only when the target is empty or missing, or when alreadywrite forces an overwrite;
	 * an existing target is deleted first. A close error on the output makes the result false,
	 * while one on the input is ignored.
	 */
	private boolean save(File cachefile, File taget, boolean alreadywrite){
		boolean status = true;
		
		if(taget.length() <= 0 || alreadywrite){
			InputStream is = null;
			FileOutputStream fos = null;
			try{
				if(taget.exists())
					taget.delete();
				
				is = new FileInputStream(cachefile);
				fos = new FileOutputStream(taget);
				
				int size = 0;
				int maxsize = 8192;
				byte[] buffer = new byte[maxsize];
				while((size = is.read(buffer, 0, maxsize)) > 0){
					fos.write(buffer, 0, size);
				}
			} catch (Exception e) {
				e.printStackTrace();
				status = false;
			} finally {
				try{
					if(fos != null)
						fos.close();
				} catch (IOException e) {
					e.printStackTrace();
					status = false;
				}
				try{
					if(is != null)
						is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return status;
	}

	/**
	 * The background step classifies the image as Exists (already in the save folder), Cache (in
	 * the request cache) or Download. onPostExecute then copies cached data into the save folder
	 * and performs the style action.
	 */
	public void saveAndSetup(final String url, final String key, final int style, final String recountUrl, final OnSetWallpaperListener listener){		
		AsyncTask<String, Integer, Integer> async = new AsyncTask<String, Integer, Integer>(){
			ProgressBarDialog progressDialog;
			
			private final int Exists = 0x1001;
			private final int Cache = 0x1002;
			private final int Download = 0x1003;
			private final int Failed = 0x1004;
			
			private final int ProgressCreate = 0x2001;
			private final int ProgressInit = 0x2002;
			private final int ProgressStep = 0x2003;
			
			protected Integer doInBackground(String... params) {
				Integer state; 
				
				if(checkSvaeImageExists(url, key))
					state = Exists;
				else if(CacheHelper.checkCacheFile(m_Context, url))
					state = Cache;
				else{
					publishProgress(ProgressCreate);
					
					// params[0] is the url. Only a non-null stream counts, as a sign of success;
					// it is closed unread, and onPostExecute later takes the file from
					// CacheHelper.requestFile.
					InputStream stream = HttpHelper.request(m_Context, params[0], new HttpHelper.OnDownloadProgress() {
						public void OnStart(int count){
							Integer[] args = {ProgressInit, count};
							publishProgress(args);
						}
						
						public void OnOver() {
							
						}
						
						public void OnLoading(int index) {
							Integer[] args = {ProgressStep, index};
							publishProgress(args);
						}

					});
					
					state = Failed;
					if(stream != null){
						try {
							stream.close();
							state = Download;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				return state;
			}
			
			// The dialog is created here but shown only when a download begins (ProgressCreate).
			protected void onPreExecute() {
				try{
					progressDialog = new ProgressBarDialog(m_Context);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				
				super.onPreExecute();
			}
			
			protected void onProgressUpdate(Integer... values) {
				if(progressDialog != null){
					try{
						// values[0] is a tag; values[1] holds the total count for ProgressInit and
						// the current index for ProgressStep.
						switch (values[0]) {
						case ProgressCreate:
							progressDialog.show();
							break;
						case ProgressInit:
							progressDialog.setIndeterminate(false);
							progressDialog.setMax(values[1]);
							break;
						case ProgressStep:
							progressDialog.setProgress(values[1]);
							break;
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				super.onProgressUpdate(values);
			}
			
			protected void onPostExecute(Integer result) {
				if(progressDialog != null){
					try{
						progressDialog.cancel();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				if(result != Failed){
					File taget = getSaveImageFile(url, key);
					
					// Both Download and Cache copy the cache file over the target, with overwrite
					// forced.
					if(result == Download || result == Cache){
						File cachefile = CacheHelper.requestFile(m_Context, url);
						
						if(taget == null || !save(cachefile, taget, true))
							Common.showMessage(m_Context, R.string.sdcard_failded);
					}
					
					// The follow-up action requires the target to exist with content, so a failed
					// copy skips it.
					if(!isCancel && taget != null && taget.length() > 0){//文件显示存在时
						if(style == Save){
							if(result == Exists)
								Common.showMessage(m_Context, R.string.image_already_exists);
							else
								Common.showMessage(m_Context, R.string.write_file_succeeded);
						}
						else if(style == SaveAndSetup)
							setWallpaperAsync(taget, listener);
						else if(style == SaveAndCrop){
							Intent intent = new Intent(m_Context, CropImage.class);
							intent.putExtra("data", taget.getPath());
							m_Context.startActivity(intent);
						}
						else if(style == SaveAndView){
							Intent intent = new Intent(m_Context, FullScreenActivity.class);
							intent.putExtra("file", taget.getPath());
							m_Context.startActivity(intent);
						}
					}
				}
				else
					Common.showMessage(m_Context, R.string.request_data_failed);

				// Only after a fresh download is recountUrl's cache cleared and the url requested
				// again.
				if(recountUrl != null && result == Download){
					CacheHelper.clearCache(m_Context, recountUrl);
					HttpHelper.request(m_Context, recountUrl, true);
				}
				super.onPostExecute(result);
			}
		};
		
		async.execute(new String[]{url});
	}
	
	/**
	 * Returns null when external storage is not mounted or type is neither selector. The root and
	 * the subfolder are created as needed, and mkdirs results are not checked.
	 */
	public File getSavePath(int type){
		File path = null;

		String state = Environment.getExternalStorageState();
		
		if(Environment.MEDIA_MOUNTED.equals(state)){
			String nameSDcard = Environment.getExternalStorageDirectory().getAbsolutePath();
			
			File root = new File(nameSDcard + File.separator + "LoveWallpaper");
			
			if(!root.exists())
				root.mkdirs();
			
			switch (type) {
			case PathSave:
				path = new File(root.getAbsolutePath() + File.separator + "save");
				break;
			case PathInclude:
				path = new File(root.getAbsolutePath() + File.separator + "include");
				break;
			}

			if(path != null)
				path.mkdirs();
		}
		
		return path;
	}
	
	/**
	 * OnReadey is called on the UI thread before the work starts, and OnFinash afterwards with the
	 * task's result code.
	 */
	public interface OnSetWallpaperListener extends EventListener  {
		public static final int STATE_SUCCEEDED = 0x1001;
		public static final int STATE_FAILED = 0x1002;
		public static final int STATE_OUTMEMORY = 0x1003;

		public abstract void OnReadey();
		public abstract void OnFinash(int state);
	}
}
