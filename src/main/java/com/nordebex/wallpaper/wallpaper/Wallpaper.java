/*
 * Fetches, saves and applies wallpaper images from remote items, local files or rotating source
 * lists, and hands images to cropping, preview, sharing and other screens. The static Create picks
 * a WallpaperScroll or WallpaperSigned subclass from the stored wallpaper mode, and that subclass
 * supplies the final setWallpaper step. saveAndSetup resolves a local copy of the image,
 * downloading it on a background task with a progress dialog when needed. setup then dispatches on
 * the option code. Setting a wallpaper first tries a pre-decoded file named from the MD5 of the
 * image path and the screen sizes, and only then falls back to the subclass.
 * setWallpaperByRandomAsync rotates through local folders, favourites and a category list kept in
 * a LoveConfig, with the static isFree flag blocking overlapping runs. The last applied path and
 * other flags are kept in shared preferences.
 */
package com.nordebex.wallpaper.wallpaper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.activity.BaseActivity;
import com.nordebex.wallpaper.activity.MainActivity;
import com.nordebex.wallpaper.activity.PreviewFullActivity;
import com.nordebex.wallpaper.controls.MessageDialog;
import com.nordebex.wallpaper.controls.ProgressBarDialog;
import com.nordebex.wallpaper.cropimage.CropImage;
import com.nordebex.wallpaper.cropimage.Util;
import com.nordebex.wallpaper.download.BackgroundService;
import com.nordebex.wallpaper.fragment.HistoryFragment;
import com.nordebex.wallpaper.fragment.SettingsAutoChangeFragment;
import com.nordebex.wallpaper.game.Main;
import com.nordebex.wallpaper.library.AsyncTaskForHttpUrl;
import com.nordebex.wallpaper.library.CacheEx;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Folder;
import com.nordebex.wallpaper.library.Http;
import com.nordebex.wallpaper.library.HttpEx;
import com.nordebex.wallpaper.library.JsonEx;
import com.nordebex.wallpaper.library.LoveConfig;
import com.nordebex.wallpaper.library.Md5Utils;
import com.nordebex.wallpaper.library.Rand;
import com.nordebex.wallpaper.library.Settings;
import com.nordebex.wallpaper.library.Size;
import com.nordebex.wallpaper.model.Api2Item;
import com.nordebex.wallpaper.model.Api2Result;
import com.nordebex.wallpaper.model.Api2Source;
import com.nordebex.wallpaper.model.Api2Sources;
import com.nordebex.wallpaper.ndk.BitmapDecoder;
import com.nordebex.wallpaper.oauth.OAuth;
import com.nordebex.wallpaper.oauth.QQSdk;
import com.nordebex.wallpaper.wxapi.SendToWXActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.TreeMap;

/**
 * Implements Http.OnCompleteRequest so the view-count request sent after a successful download in
 * saveAndSetup reports back through onComplete.
 */
@SuppressLint({"WorldWriteableFiles","WorldReadableFiles"})
public abstract class Wallpaper implements Http.OnCompleteRequest{

	// Shared by every instance; it is false while a random change runs and reset in onPostExecute,
	// so a call made meanwhile does nothing and fires no listener callbacks.
	public static boolean isFree = true;
	// Option codes carried by WallpaperTaskInfo and dispatched in setup; SaveAndPlay with an http
	// image is handled before any WallpaperTaskInfo is built.
	public static final int Save = 1;
	public static final int SaveAndSetup = 2;
	public static final int SaveAndCrop = 3;
	public static final int SaveAndView = 4;
	public static final int SaveAndPlay = 5;
	public static final int SaveAndSetLock = 6;
	public static final int SaveAndSetOther = 7;
	public static final int SaveAndShareOther = 8;
	public static final int SaveAndWeiXinGroup = 9;
	public static final int SaveAndWeiXinFirend = 10;	
	public static final int SaveAndDiy = 11;
	public static final int SaveAndQQAvatar = 12;
	
	// Preference file holding the NDK test result, the last applied wallpaper path under
	// "Wallpaper" and the "ShowAutoChangeTips" flag.
	public static String sharedName = "AutoChangeWallpaper";
	
	private final boolean enableNdk = true;
	protected Context mContext = null;
	// Snapshot of the mode at construction; getCache file naming and the crop decision in
	// setWallpaperAsync read it, and it is not refreshed if the setting changes later.
	protected int currentMode = 0;
		
	// May be null; then hasLock is false, hasWallpaper is true and setWallpaperByFile goes
	// straight to WallpaperManager.
	private LockWallpaper lockWallaper = null;
	public boolean hasLock(){
		return lockWallaper != null && lockWallaper.isEnable();
	}
	public boolean hasWallpaper(){
		return lockWallaper == null || lockWallaper.supportWallpaper();
	}
	// Fallback used by setSubWallpaper when no non-empty decoded cache file exists or applying it
	// threw; a true result makes the path get recorded as the current wallpaper.
	protected abstract boolean setWallpaper(File cache,boolean islock,boolean force);
	
	public Wallpaper(Context context){
		this.mContext = context;
		currentMode = Settings.getWallpaperMode(context);
		lockWallaper = LockWallpaper.Create(context);
	}

	// Modes 2 and 3 both give WallpaperSigned; mode 1 and any other value, such as 0, give
	// WallpaperScroll.
	public static Wallpaper Create(Context context){
		int mode = Settings.getWallpaperMode(context);
		if(mode == 3){
			return new WallpaperSigned(context);
		}else if (mode == 2) {
			return new WallpaperSigned(context);
		}else if (mode == 1) {
			return new WallpaperScroll(context);
		}else{
			return new WallpaperScroll(context);
		}
	}
	
	public int getMode(){
		return this.currentMode;
	}
	/** 支持NDK **/
	private boolean supportNdk()
    { 	
    	if(!enableNdk){
    		return false;
    	}
    	// The result is cached under "ndk" and only reused while "lasttest" equals the app version
    	// code, so after an upgrade BitmapDecoder.testNdk runs again. If the native class fails to
    	// load, false is returned and nothing is stored, so the test repeats on the next call.
    	boolean supportNdk = false;
    	SharedPreferences preferences = mContext.getSharedPreferences(sharedName,Context.MODE_PRIVATE);
    	
    	if(preferences.contains("ndk") && preferences.contains("lasttest") && 
    			preferences.getInt("lasttest", 0) == Common.getAppVersionCode(mContext)){
    		return preferences.getBoolean("ndk", false);
    	}
    	try {
			supportNdk = BitmapDecoder.testNdk(mContext);
			// 保存NDK支持信息
			SharedPreferences.Editor edit = preferences.edit();
			edit.putBoolean("ndk", supportNdk);
			edit.putInt("lasttest", Common.getAppVersionCode(mContext));
			edit.apply();
			return supportNdk;
		} catch (ExceptionInInitializerError e) {
			e.printStackTrace();
		} catch (NoClassDefFoundError e) {
			e.printStackTrace();
		}
        return supportNdk;
    }
	
		//ScalingLogic defines how scaling should be carried out if source and
		//destination image has different aspect ratio.
		//
		//CROP: Scales the image the minimum amount while making sure that at least
		//one of the two dimensions fit inside the requested destination area.
		//Parts of the source image will be cropped to realize this.
		//
		//FIT: Scales the image the minimum amount while making sure both
		//dimensions fit inside the requested destination area. The resulting
		//destination dimensions might be adjusted to a smaller size than
		//requested.
		public enum ScalingLogic {CROP, FIT}
		
		//Utility function for creating a scaled version of an existing bitmap
		//
		public static Rect calculateSrcRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
			// CROP takes a centred part of the source with the destination's aspect ratio. For
			// example, a 1000x500 source (2.0) and a 400x400 target (1.0) give a width of 500*1.0
			// = 500, a left edge of (1000-500)/2 = 250, and so the rect (250,0,750,500). FIT keeps
			// the whole source.
			Rect srcRect;
			if (scalingLogic == ScalingLogic.CROP) {
				final float srcAspect = (float)srcWidth / (float)srcHeight;
				final float dstAspect = (float)dstWidth / (float)dstHeight;

				if (srcAspect > dstAspect) {
					final int srcRectWidth = (int)(srcHeight * dstAspect);
					final int srcRectLeft = (srcWidth - srcRectWidth) / 2;
					srcRect = new Rect(srcRectLeft, 0, srcRectLeft + srcRectWidth, srcHeight);
				} else {
					// Taller source case: a 500x1000 source and a 400x200 target (2.0) give a
					// height of 500/2 = 250 and a top of 375, so the rect is (0,375,500,625).
					final int srcRectHeight = (int)(srcWidth / dstAspect);
					final int scrRectTop = (srcHeight - srcRectHeight) / 2;
					srcRect = new Rect(0, scrRectTop, srcWidth, scrRectTop + srcRectHeight);
				}
			} else {
				srcRect = new Rect(0, 0, srcWidth, srcHeight);
			}
			return srcRect;
		}

		public static Rect calculateDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
			// FIT shrinks one side to keep the source ratio, anchored at the top-left. A 1000x500
			// source into 400x400 gives 400x200, and a 500x1000 source gives 200x400. CROP always
			// fills the full target.
			Rect dstRect;
			if (scalingLogic == ScalingLogic.FIT) {
				final float srcAspect = (float)srcWidth / (float)srcHeight;
				final float dstAspect = (float)dstWidth / (float)dstHeight;

				if (srcAspect > dstAspect) {
					dstRect = new Rect(0, 0, dstWidth, (int)(dstWidth / srcAspect));
				} else {
					dstRect = new Rect(0, 0, (int)(dstHeight * srcAspect), dstHeight);
				}
			} else {
				dstRect = new Rect(0, 0, dstWidth, dstHeight);
			}
			return dstRect;
		}

		public static Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
			// Both rects come from the same inputs, so CROP draws a centred slice into the full
			// target while FIT draws the whole image into a possibly smaller bitmap.
			Rect srcRect = calculateSrcRect(unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), dstWidth, dstHeight, scalingLogic);
			Rect dstRect = calculateDstRect(unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), dstWidth, dstHeight, scalingLogic);
			// RGB_565 has no alpha channel, so any transparency in the source is lost; the filter
			// and dither flags smooth the resampling.
			Bitmap scaledBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(scaledBitmap);
			Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
			canvas.drawBitmap(unscaledBitmap, srcRect, dstRect, mPaint);
			return scaledBitmap;
		}
		
		// Result codes of setWallpaperByRandom and wallpaper(); RANDOM_SUCCEEDED and RANDOM_FAILED
		// share their values with STATE_SUCCEEDED and STATE_FAILED. wallpaper() can also return 0,
		// which the async caller reports as changefail.
		public static final int RANDOM_SUCCEEDED = 0x1001;
		public static final int RANDOM_FAILED = 0x1002;
		public static final int RANDOM_NOFIND = 0x1003;
		public static final int RANDOM_NOWIFI = 0x1004;
		public static final int RANDOM_NOFAVS = 0x1005;
		public static final int RANDOM_NOOAUTH = 0x1006;

	public interface OnSetWallpaperListener extends EventListener{
		/**
		 * Codes produced by the background step of setWallpaperAsync and mapped there to toast
		 * strings.
		 */
		public final int STATE_SUCCEEDED = 0x1001;
		public final int STATE_FAILED = 0x1002;
		public final int STATE_OUT_MEMORY = 0x1003;

		/**
		 * OnReady runs before work starts; setWallpaperAsync passes whether a decoded cache file
		 * exists, while the random path always passes false. OnFinish gets the task info, or null
		 * from the random path.
		 */
		public void OnReady(boolean isCache);
		public void OnFinish(WallpaperTaskInfo wpi);
	}

	// For SaveAndPlay with an http big image, the image is fetched in the background with the
	// activity marked busy, and Main.go starts only if the request succeeded. That path never
	// calls the listener; every other case is wrapped into a WallpaperTaskInfo.
	public void saveAndSetup(final Api2Item info,int option,OnSetWallpaperListener listener){
		if(option == SaveAndPlay && Common.isHttpUrl(info.image.big)){
			final String key = info.key;
			AsyncTaskForHttpUrl<String, Void, Http.HttpResult> async = new AsyncTaskForHttpUrl<String, Void, Http.HttpResult>(){
				@Override
				protected void onPreExecute() {
					if(mContext instanceof BaseActivity){
						((BaseActivity)mContext).setBusy(true);
					}
					super.onPreExecute();
				}
				@Override
				protected Http.HttpResult doInBackground(String... params) {
					return HttpEx.request(params[0]);
				}
				@Override
				protected void onPostExecute(Http.HttpResult result) {
					if(mContext instanceof BaseActivity){
						((BaseActivity)mContext).setBusy(false);
					}
					if(result.succeeded()){
						Main.go(mContext, null, result.cache, key, true, null,OAuth.Build.create(info));
					}
					super.onPostExecute(result);
				}
			};
			async.execute(info.image.big);
		}else{
			saveAndSetup(new WallpaperTaskInfo(info, option, listener));
		}
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("InlinedApi")
	private void setup(WallpaperTaskInfo wpinfo) {
		// Expects wpinfo.cache to already point to a readable local image; both saveAndSetup
		// overloads call this only after resolving it.
		switch (wpinfo.option) {
		case Save:{
			// getTarget may return null, in which case nothing is copied and only the auto-change
			// tip runs. The media scan broadcast lets the gallery index the new copy.
			File target = wpinfo.getTarget();
			if(target != null){
				if(target.equals(wpinfo.cache)){
					Common.showMessage(mContext, R.string.image_already_exists);
				}else{
					Common.copy(wpinfo.cache, target, true);
					mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
							Uri.fromFile(target)));
					Common.showMessage(mContext, R.string.write_file_succeeded);
				}
			}
			openAutoChangeTip();
		}
			break;
		case SaveAndSetup:
		case SaveAndSetLock:
		{
			File target = wpinfo.getTarget();
			// islock must be set before setWallpaperAsync, which reads it for crop, dialog text
			// and lock handling.
			wpinfo.islock = wpinfo.option == SaveAndSetLock;
			if(target != null){
				if(!target.equals(wpinfo.cache)){					
					Common.copy(wpinfo.cache, target, true);
					//目标路径和源路径不一样时，广播文件刷新
					mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.fromFile(target)));	
				}	
				// Pointing cache at the saved target means the wallpaper is applied from that copy
				// and its MD5 cache key is computed from the target path.
				wpinfo.cache = target;
			}
			setWallpaperAsync(wpinfo);
			// History is recorded only when the task carries an Api2Item.
			if(wpinfo.item != null){
				HistoryFragment.add(mContext, wpinfo.item);
			}
		}
			break;
		case SaveAndCrop:
		{
			Intent intent = new Intent(mContext,CropImage.class);
			intent.putExtra("data", wpinfo.cache.getAbsolutePath());							
			mContext.startActivity(intent);
		}
			break;
		case SaveAndView:{
			Intent intent = new Intent(mContext,PreviewFullActivity.class);
			intent.putExtra("file", wpinfo.cache.getAbsolutePath());
			mContext.startActivity(intent);
		}
			break;		
		case SaveAndPlay:
		{
			Main.go(mContext, null, wpinfo.cache, wpinfo.key, true, null,OAuth.Build.create(wpinfo.item));
		}
			break;
		case SaveAndSetOther:
		{
			Intent intent = Util.createSetAsIntent(Uri.fromFile(wpinfo.cache), "image/jpeg");							
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);							
			// Wraps the set-as intent in a chooser so the user picks which app receives the image;
			// the read-permission flag lets that app open the file URI.
			intent = Intent.createChooser(intent, "更多设置");						
			mContext.startActivity(intent);
		}
			break;
		case SaveAndShareOther:{
			Common.shareByLocalApp(mContext, wpinfo.cache, mContext.getString(R.string.sharepiccontent));
		}
			break;
		case SaveAndWeiXinGroup:{
			String url = null;
			// The share URL is optional and stays null when the item or its share data is missing.
			if(wpinfo.item != null && wpinfo.item.share != null){
				url = wpinfo.item.share.url;
			}
			SendToWXActivity.share(mContext,url, wpinfo.cache.getPath(),null,null,true);
		}
			break;
		case SaveAndWeiXinFirend:{
			String url = null;
			if(wpinfo.item != null && wpinfo.item.share != null){
				url = wpinfo.item.share.url;
			}
			SendToWXActivity.share(mContext,url, wpinfo.cache.getPath(),null,null,false);
		}
			break;	
		case SaveAndDiy:{
			// group_id falls back to 0 when the task has no item.
			int group_id = 0;
			if(wpinfo.item != null){
				group_id = wpinfo.item.group_id;
			}
			Common.goDiy(mContext,wpinfo.cache,group_id);
		}
			break;	
		case SaveAndQQAvatar:{
			// Needs an Activity context; the image is decoded to a 512x512 temp file keyed by the
			// cache path plus ".qq", and the avatar is set only if that decode succeeds.
			if(mContext instanceof Activity){		
				File temp = CacheEx.requestFile(wpinfo.cache.getPath()+".qq");
				if(BitmapDecoder.decodeFileToFile(wpinfo.cache.getPath(), temp.getPath(), 1, 512, 512,false)){
					new QQSdk().setAvatar((Activity)mContext,Uri.fromFile(temp));
				}
			}
		}
			break;							
		default:
			break;
		}
	}
	
	public void saveAndSetup(final WallpaperTaskInfo wpinfo){
		// Steps run in a fixed order: storage check, empty URI, local file, already-saved file,
		// background-service download, and finally an async download with progress.
		if(Folder.mounted() == false){
			Common.showMessage(mContext, R.string.sdcard_failded);
			return;
		}		
		if(Common.stringIsEmpty(wpinfo.uri)){
			return;
		}

		// A non-http URI is taken as a local path. When a path is set, the file is also written to
		// the target and media-scanned. Here OnFinish is called synchronously after setup.
		if(!Common.isHttpUrl(wpinfo.uri)){
			wpinfo.cache = new File(wpinfo.uri);
			if(wpinfo.path != null){
				File tr = wpinfo.getTarget();
				if(WallpaperStatic.saveImageToFile(mContext, wpinfo.cache, tr)){
					mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.fromFile(tr)));
					Common.showMessage(mContext, R.string.write_file_succeeded);
				}
			}
			setup(wpinfo);
			if(wpinfo.listener != null){
				wpinfo.listener.OnFinish(wpinfo);
			}
			return;
		}
		
		// An already-saved image goes straight to setup with no download; the listener's OnFinish
		// is not called on this branch.
		if(WallpaperStatic.checkSvaeImageExists(wpinfo.uri,wpinfo.key,wpinfo.path)){
			wpinfo.cache = WallpaperStatic.getSaveImageFile(wpinfo.uri,wpinfo.key,wpinfo.path);
			setup(wpinfo);
			return;
		}
		
		// Save with the VIP download setting hands the job to BackgroundService. wpinfo.item must
		// be non-null here, and only its image and key are serialised into the intent.
		if(wpinfo.option == Save && Settings.getWallpaperVipDownload(mContext)){
			Intent intent = new Intent(mContext,BackgroundService.class);
			Api2Item temp = new Api2Item();
			temp.image = wpinfo.item.image;
			temp.key = wpinfo.item.key;
			intent.putExtra("data", JsonEx.toJSONString(temp));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startService(intent);
			return;
		}
		
		AsyncTaskForHttpUrl<String, Integer, Boolean> backTask = new AsyncTaskForHttpUrl<String, Integer, Boolean>(){
			ProgressBarDialog progressDialog;
			
			// Negative progress values are control signals that onProgressUpdate tells apart from
			// the 0..100 percentages.
			private final int ProgressLoading = -1;
			private final int ProgressParsing = -2;
			// isLoading stays true until onPostExecute, so only a cancel during the work sets
			// isCancel.
			private boolean isLoading = true;
			private boolean isCancel = false;
			
			@Override
			protected Boolean doInBackground(String... params) {
				// The download is skipped when the URI is already in the cache.
				if(!CacheEx.checkCacheFile(wpinfo.uri)){
					HttpEx.request(params[0],false,true,new Http.OnDownloadProgress() {
						private long len = 0;
						
						@Override
						public void onStart(long len, String mime) {
							this.len = len;
							publishProgress(ProgressLoading);
						}
						
						@Override
						public void onOver() {
						}
						
						@Override
						public boolean onLoading(long count) {
							// The percentage is computed in long arithmetic: 512000 of 1024000
							// bytes gives 50. An unknown length (len <= 0) always reports 100, and
							// returning isCancel asks the downloader to stop.
							if(len > 0)
								publishProgress((int)(100 * count/len));
							else
								publishProgress(100);
							return isCancel;
						}
					});
				}				
				// After a cancel the parse step is skipped and the task returns false.
				if(!isCancel){
					publishProgress(ProgressParsing);	
					File file = CacheEx.requestFile(wpinfo.uri);				
					File target = wpinfo.getTarget();
					if(target != null){
						// The image is decoded into a cache file keyed by the target path;
						// wpinfo.cache changes only when saveImageToFile succeeds.
						File cache = CacheEx.requestFile(target.getPath());
						if(WallpaperStatic.saveImageToFile(mContext, file, cache)){
							wpinfo.cache = cache;
							return true;
						}
					}					
				}				
				return false;
			}
			
			@Override
			protected void onPreExecute() {
				try {
					// Dialog setup sits in a try block, so a failure leaves progressDialog null;
					// later uses are also wrapped in try or null-checked.
					progressDialog = new ProgressBarDialog(mContext);
					progressDialog.show();
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if(isLoading) isCancel = true;
						}
					});
					// The dialog stays indeterminate until onStart reports a length.
					progressDialog.setIndeterminate(true);
					progressDialog.setMax(100);	
				} catch (Exception e) {
					e.printStackTrace();
				}			
				super.onPreExecute();
			}
			
			@Override
			protected void onProgressUpdate(Integer... values) {
				try {
					int s = values[0];
					if(s < 0){
						switch (s) {				
						case ProgressLoading:
							progressDialog.setIndeterminate(false);
							break;
						case ProgressParsing:
							progressDialog.setIndeterminate(true);
							progressDialog.setProgressTitle(R.string.loadingoriginal_parse);
							break;
						default:
							break;
						}
					}else{
						progressDialog.setIndeterminate(false);
						progressDialog.setProgress(s);	
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.onProgressUpdate(values);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Clearing isLoading before cancel() stops the dialog's own cancel callback from
				// being taken as a user cancel.
				isLoading = false;
				if(progressDialog != null){
					try {
						progressDialog.cancel();
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}
				if(!isCancel){
					// setup runs only for a true result with a non-empty file. A false result
					// shows the failure message, while a true result with an empty file does
					// nothing visible.
					if(result && wpinfo.cache != null){
						if(wpinfo.cache.length() > 0){
							setup(wpinfo);
						}
					}else {
						Common.showMessage(mContext, R.string.request_data_failed);
					}
					// The view URL is requested only after success, and its reply arrives in
					// onComplete.
					if(wpinfo.viewUrl != null && result){
						HttpEx.requestAsync(mContext, wpinfo.viewUrl, false, Wallpaper.this);
					}
				}	
				// OnFinish fires on every outcome, including a user cancel.
				if(wpinfo.listener != null){
					wpinfo.listener.OnFinish(wpinfo);
				}
				super.onPostExecute(result);
			}
		};
		backTask.execute(wpinfo.uri);
	}
	
	// Parses the view-count response as an Api2Result and passes it to Common.showEcho for
	// display.
	@Override
	public void onComplete(String url, String html) {
		//对于统计url的返回值直接做提示
		Common.showEcho(mContext, JsonEx.parse(html,Api2Result.class));
	}

	protected void setWallpaperAsync(final WallpaperTaskInfo wpinfo){
		// Cropping is offered only when the lock helper asks for it for this target, the mode is 0
		// or 1, and the wallpaper size and screen size differ in orientation. CropImage then takes
		// over, and no listener callback or toast follows.
		if(lockWallaper != null && lockWallaper.isRequestCrop(wpinfo.islock)
				&& (currentMode == 0
				|| currentMode == 1))
		{						
			Size size = Common.getWallpaperSize(mContext);
			Size pixels = Common.getPixels(mContext,true);
			if(!size.equalsOrientation(pixels)){
				Intent intent = new Intent(mContext,CropImage.class);
				intent.putExtra("data", wpinfo.cache.getAbsolutePath());
				intent.putExtra("lock", wpinfo.islock);								
				mContext.startActivity(intent);
				return;
			}
		}
		// When the lock helper needs the main thread, the wallpaper is set synchronously with no
		// wait dialog, listener calls or toast.
		if(lockWallaper != null && lockWallaper.isRequestMainThread(wpinfo.islock)){
			setSubWallpaper(wpinfo.cache,wpinfo.islock,true);
		}else{
			new AsyncTaskForHttpUrl<Void, Void, Integer>()
			{
				private MessageDialog wait = null;
				
				@Override
				protected void onPreExecute() {
					// OnReady gets isCache computed on the main thread; an MD5 failure leaves it
					// false.
					wait = MessageDialog.makeWaitDialog(mContext, wpinfo.islock?"正在设置锁屏壁纸...":"正在设置壁纸...");
					wait.show();
					if(wpinfo.listener != null){
						boolean isCache = false;
						try {
							String cacheKey = Md5Utils.computeMD5(wpinfo.cache.getAbsolutePath());
							isCache = checkCache(mContext,cacheKey);
						} catch (Exception e) {
							e.printStackTrace();						
						}						
						wpinfo.listener.OnReady(isCache);
					}
					super.onPreExecute();
				}

				@Override
				protected Integer doInBackground(Void... params) {				
					// Exceptions map to STATE_FAILED and OutOfMemoryError to STATE_OUT_MEMORY, so
					// the UI step always receives one of the three codes.
					int isSucceeded = OnSetWallpaperListener.STATE_SUCCEEDED;
					try {
						if(!setSubWallpaper(wpinfo.cache,wpinfo.islock,true)){
							isSucceeded = OnSetWallpaperListener.STATE_FAILED;
						}
					} catch (Exception e1) {
						e1.printStackTrace();
						isSucceeded = OnSetWallpaperListener.STATE_FAILED;
					} catch (OutOfMemoryError e) {
						//内存不足
						e.printStackTrace();
						isSucceeded = OnSetWallpaperListener.STATE_OUT_MEMORY;
					}
					return isSucceeded;
				}
				
				@Override
				protected void onPostExecute(Integer result) {
					try {
						wait.cancel();
					} catch (Exception e) {
						e.printStackTrace();
					}				
					int resId = 0;
					switch (result) {
					case OnSetWallpaperListener.STATE_SUCCEEDED:
						resId = R.string.setwallpaper_succeeded;
						break;
					case OnSetWallpaperListener.STATE_FAILED:
						resId = R.string.setwallpaper_failed;
						break;
					case OnSetWallpaperListener.STATE_OUT_MEMORY:
						resId = R.string.setwallpaper_outofmemory;
						break;
					default:
						break;
					}
	        		// Any other code leaves resId at 0, so no toast is shown.
	        		if(resId > 0){
	        			Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
	        		}
	        		if(wpinfo.listener != null){
	        			wpinfo.listener.OnFinish(wpinfo);
					}
					super.onPostExecute(result);
				}				
			}.execute();
		}		
	}
	
	// Empty hook called just before suggestDesiredDimensions, so a subclass can adjust disp first.
	protected void hack(Size disp){
		
	}
	
	public void setWallpaperByFile(File cache,Size disp,boolean islock,boolean force)
		throws Exception
	{
		//设置解码壁纸
		if(lockWallaper == null || !lockWallaper.setWallpaperByFile(cache, islock,force)){
			WallpaperManager manager = WallpaperManager.getInstance(mContext);
			if(islock == false){	
				hack(disp);
				manager.suggestDesiredDimensions(disp.x, disp.y);
				FileInputStream fis = new FileInputStream(cache);
				try {
					manager.setStream(fis);
				} finally {
					fis.close();
				}
				// After a successful setStream, the applied image is copied to last.jpg in the app
				// files directory.
				File last = new File(mContext.getFilesDir(),"last.jpg");
				Common.copy(cache, last, true);
			}
		}
	}

	private boolean setSubWallpaper(File cache,boolean islock,boolean force){
		try {
			// The pre-decoded file is named from the MD5 of the source path. If it exists and is
			// non-empty it is applied directly; a throw there falls through to the subclass
			// setWallpaper.
			String cacheKey = Md5Utils.computeMD5(cache.getAbsolutePath());
			File bmp = getCache(mContext,cacheKey);
			if(bmp != null && bmp.length() > 0){
				Size size = Common.getWallpaperSize(mContext);	
				setWallpaperByFile(bmp,size,islock,force);
				setSharedWallpaper(cache.getPath());
				return true;	
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(setWallpaper(cache,islock,force)){
			setSharedWallpaper(cache.getPath());
			return true;
		}
		return false;
	}
	
	private void setSharedWallpaper(String wallpaper){
		// The stored path lets the random change skip the current wallpaper and find its position
		// in sequential order.
		SharedPreferences shared = mContext.getSharedPreferences(sharedName, Context.MODE_PRIVATE);
		shared.edit().putString("Wallpaper", wallpaper).apply();
	}
	
	// Names the file "<md5>,<wallW>,<wallH>", and for modes 2 and 3 above API 10 also appends the
	// screen pixels. For example, key k, wallpaper 1440x1280 and screen 720x1280 give
	// "k,1440,1280,720,1280". A null key gives null.
	public File getCache(Context context,String cacheKey){
		File file;
		if(cacheKey != null){
			Size p = Common.getWallpaperSize(context);
			// 保存全屏状态信息，避免2.3以下横竖屏两个尺寸的问题
			if((currentMode == 3 || currentMode == 2)
					&& Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
			{
				Size d = Common.getPixels(mContext);
				file = new File(CacheEx.getCacheDir("wall"),
						String.format("%s,%d,%d,%d,%d",cacheKey,p.x,p.y,d.x,d.y));
			}else{
				file = new File(CacheEx.getCacheDir("wall"),
						String.format("%s,%d,%d",cacheKey,p.x,p.y));
			}
		}else {
			file = null;
		}
		return file;
	}
	
	public boolean checkCache(Context context,String cacheKey){
		// Only existence is checked, while setSubWallpaper also requires a non-zero length.
		File file = getCache(context, cacheKey);		
		if(file != null && file.exists()){
			return true;
		}
		return false;
	}
		
	// Lets the background random change report which source it is fetching from.
	private interface OnRandomListener extends EventListener{
		public void showMsg(int resid);
	}
	
	public void setWallpaperByRandomAsync(final OnSetWallpaperListener listener,final boolean showMessage,final boolean force){
		if(isFree){
			isFree = false;
			AsyncTaskForHttpUrl<Void, Integer, Integer> async = new AsyncTaskForHttpUrl<Void, Integer, Integer>(){
				private OnRandomListener list = new OnRandomListener() {
					
					@Override
					public void showMsg(int resid) {
						// Messages are published only when showMessage is set, and
						// onProgressUpdate formats them into nowchangingfromhttp.
						if(showMessage){
							publishProgress(resid);
						}
					}
				};
				
				@Override
				protected void onPreExecute() {
					if(listener != null){
						listener.OnReady(false);
					}
					super.onPreExecute();
				}
				@Override
				protected void onProgressUpdate(Integer... values) {
					int msgResId = R.string.str_network;
					if(values.length > 0){
						msgResId = values[0];
					}
					Resources res = mContext.getResources();
					Common.showMessage(mContext, res.getString(R.string.nowchangingfromhttp,res.getString(msgResId)));
					super.onProgressUpdate(values);
				}
	        	
	        	@Override
	    		protected void onPostExecute(Integer result) {
	        		Log.i("Auto", String.valueOf(result));
	        		if(showMessage){	        			
	        			if(result == RANDOM_SUCCEEDED){
	        				Common.showMessage(mContext, R.string.changesuccess);
	        			}else if (result == RANDOM_NOFIND){
	        				Common.showMessage(mContext, R.string.noenough);
						}
	        			else if (result == RANDOM_NOWIFI){
	        				Common.showMessage(mContext, R.string.nowifi);
						}else if(result == RANDOM_NOFAVS){
							Common.showMessage(mContext, R.string.nofavs);
						}else if(result == RANDOM_NOOAUTH){
							Common.showMessage(mContext, R.string.noauth);
						}
	        			else{
	        				Common.showMessage(mContext, R.string.changefail);
	        			}
	        		}
	        		// isFree is reset before OnFinish, so the listener may start another change at
	        		// once.
	        		isFree = true;			
	        		if(listener != null){
	        			listener.OnFinish(null);
					}
	    			super.onPostExecute(result);
	    		}
	        	
				@Override
				protected Integer doInBackground(Void... params) {
					// After a successful change, "analyse.url" from "Configuration" is requested
					// at most once per 12-hour span, as judged by Common.timeSpan. "analyze.last"
					// is updated whenever the URL exists, even if the request failed; only
					// deleting the response cache depends on success. Any exception is logged and
					// the result is kept.
					int result = setWallpaperByRandom(list,force);
					if(result == Wallpaper.RANDOM_SUCCEEDED){
						try {//自动更新时，不定时处理自身统计
							SharedPreferences properties = mContext.getSharedPreferences("Configuration", Context.MODE_PRIVATE);
							long last = properties.getLong("analyze.last", 0);
							boolean alert = false;							
							if(Common.timeSpan(System.currentTimeMillis(), last, 12 * 60 * 60 * 1000L)){
								alert = true;
							}
							if(alert){
								String url = properties.getString("analyse.url", null);
								if(url != null){
									//在后台请求url，成功的 清空cache 保存当前时间
									Http.HttpResult hr = HttpEx.request(url);
									if(hr.succeeded()){
										hr.cache.delete();
									}
									SharedPreferences.Editor edit = properties.edit();
									edit.putLong("analyze.last", System.currentTimeMillis());
									edit.apply();
								}								
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return result;
				}
	        };
	        async.execute();
		}
	}
	
	private int wallpaper(LoveConfig config,
			Api2Source src,String key,boolean useFit,OnRandomListener listener)
	{
		int result = 0;
		// Each source keeps its list under "<key>.list" and its last used index under "<key>.pos";
		// pos is advanced to the candidate index.
		String listKey = String.format("%s.list", key);
		String posKey = String.format("%s.pos", key);
		Api2Item[] array = config.get(listKey, Api2Item[].class);
		Integer pos = config.get(posKey, Integer.class, -1);
		pos++;
		
		// A missing or used-up list is refetched. For example, a stored pos of 4 with 5 items
		// gives pos 5, which triggers a refetch, and pos becomes 0.
		if(array == null || pos >= array.length){//当目标集合不存在或已经到末尾
			TreeMap<String, String> map = new TreeMap<String, String>();
			Api2Sources sources = new Api2Sources();
			// All three sources are cleared so the request options carry only the one being
			// refreshed.
			sources.local = null;
			sources.loved = null;
			sources.category = null;
			
			try {
				// Reflection sets the Api2Sources field whose name equals key, so key must match a
				// field name; a failure is logged and the request is sent with no source.
				Api2Sources.class.getField(key).set(sources, src);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			//设置配置信息
			map.put("options", JsonEx.toJSONString(sources));
			String url =  config.get("auto.url", String.class);
			if(Common.stringHasContent(url)){
				//重新获取列表
				String html = HttpEx.post(url, map);
				array = JsonEx.parse(html,Api2Item[].class);
				// pos is reset even if parsing fails; a null array then ends with result 0.
				pos = 0;
				if(array != null) {
					//保存列表
					config.set(listKey, array);
				}
			}		
		}
		
		if(array != null){//目标集合存在
			if(array.length > pos){//还有数据
				//取当前元素
				Api2Item item = array[pos];
				boolean is_wifi = Common.isWiFi(mContext);
				boolean is3g = Common.is3G(mContext) && config.get("is3G", boolean.class,false);
				// An image is fetched only on WiFi, on 3G when "is3G" is enabled, or when the
				// original is already cached; otherwise the result is RANDOM_NOWIFI.
				if(is_wifi || is3g || CacheEx.checkCacheFile(item.image.original)){//如果符合缓存条件
					int resId = R.string.str_network;
					if(key.equals("loved")){
						resId = R.string.settings_source_fav_title;
					}else if (key.equals("category")) {
						resId = R.string.settings_source_category;
					}
					listener.showMsg(resId);
					Http.HttpResult hr = HttpEx.request(item.image.original,false);
					if(hr.succeeded()){						
						File target = CacheEx.getCacheDir("img");
						target = new File(target,String.valueOf(System.currentTimeMillis()));
						if(WallpaperStatic.saveImageToFile(mContext, hr.cache, target)
								&& setSubWallpaper(target,false,useFit)){
							// pos is stored only after success, so a failed item is retried on the
							// next run.
							config.set(posKey, pos);
							
							//更新历史记录
							HistoryFragment.add(mContext,item);																	
							result = RANDOM_SUCCEEDED;
							//设置成功后 取下一个元素 请求缓存
							pos++;//准备请求下一张图片作为缓冲
							if(pos < array.length){
								item = array[pos];
								if(is_wifi || is3g){
									HttpEx.request(item.image.original,false);
								}
							}
						}		
					}								
				}else{//等待缓存
					result =  RANDOM_NOWIFI;
				}
			}else if(key.equals("loved")){
				result = RANDOM_NOFAVS;
			}
		}
		return result;		
	}
	
	public int setWallpaperByRandom(OnRandomListener listener,boolean force){
		int result = RANDOM_FAILED;
		LoveConfig config = new LoveConfig(mContext,"setup.source.config");
		Api2Sources sources = config.get("data", Api2Sources.class);
		
		//初始化配置数据
		if(sources == null){
			sources = new Api2Sources();
		}
		
		//设置可以拉取数据的集合和优先级别
		ArrayList<String> keys = new ArrayList<String>();
		if(sources.local.open)keys.add("local");
		if(sources.loved.open)keys.add("loved");
		if(sources.category.open)keys.add("category");
		// When no source is open, local files are used.
		if(keys.size() == 0)keys.add("local");
		
		//取上次设置壁纸的位置		
		String last = config.get("last", String.class, "local");
		// The source after the last successful one goes first. With [local, loved, category] and
		// last "loved", the index goes 1 to 2 and two rotations give [category, local, loved]. An
		// unknown last gives -1, then 0, and no rotation.
		int lastIndex = keys.indexOf(last);
		//设置下一个
		lastIndex++;
		if(lastIndex >= keys.size()){
			lastIndex = 0;
		}
		//从当前位置开始，一直轮询，最后才回到初始
		for(int i = 0; i < lastIndex;i++){
			keys.add(keys.get(0));
			keys.remove(0);
		}
		
		// The first success stops the loop. Otherwise the result is that of the last source tried.
		for(String key : keys){
			if(key.equals("loved")){
				// Favourites require an available OAuth session; without one the result is
				// RANDOM_NOOAUTH.
				if(OAuth.current().available()){
					result = wallpaper(config, sources.loved, "loved", force, listener);
				}else{
					result = RANDOM_NOOAUTH;
				}
			}else if(key.equals("category")){
				result = wallpaper(config, sources.category, "category", force, listener);
			}else{
				// Candidates are the files of both the save folder and the include folder
				// combined.
				ArrayList<File> list = new ArrayList<File>();
				
				File save = Folder.save();
				if(save != null && save.exists() && save.isDirectory()){
					File[] array = save.listFiles();
					if(array != null)
						Collections.addAll(list, array);
				}
				
				File include = Folder.include();
				if(include != null && include.exists() && include.isDirectory()){
					File[] array = include.listFiles();
					if(array != null)
						Collections.addAll(list, array);
				}
				
				if(list.size() == 0){
					result = RANDOM_NOFIND;
					continue;
				}
				
				//排序
				Collections.sort(list, new Comparator<File>() {

					@Override
					public int compare(File lhs, File rhs) {
						long ex = lhs.lastModified() - rhs.lastModified();
						if(ex < Integer.MIN_VALUE){
							return Integer.MIN_VALUE;
						}else if (ex > Integer.MAX_VALUE) {
							return Integer.MAX_VALUE;
						}
						return (int)ex;
					}
				});
				
				SharedPreferences shared = mContext.getSharedPreferences(sharedName, Context.MODE_PRIVATE);
				// 获取当前设置壁纸的信息，如果为null就是第一次换壁纸
				String wallpaper = shared.getString("Wallpaper", null);				
				
				int randomIndex = 0;
				// Order 1 is sequential and steps to the entry before the current wallpaper. If
				// the path is not found, the index becomes -1 and wraps to the newest file below.
				// Any other order picks a random index.
				Integer wayKey = config.get("order", int.class, 0);	
				//已经设置了顺序选择
				if(wayKey == 1){
					//取当前壁纸的上一张
					for(int i = 0; i < list.size(); i++){
						if(list.get(i).getPath().equalsIgnoreCase(wallpaper)){
							randomIndex = i;
							break;
						}
					}					
					randomIndex--;
				}else{
					//随机一个FileIndex
					randomIndex = Rand.nextInt(list.size());
				}
				
				// Repeats after a file fails with an exception; that file is deleted and removed
				// from the list first.
				while(true){
					int count = list.size();//取相同列表所有大小，避免中间变动
					if(count > 0){//列表大于0,证明有可供设置的壁纸
						// A single file that is already the wallpaper leaves nothing to change to,
						// so the result is RANDOM_NOFIND.
						if(count < 2){//只有一张
							if(list.get(0).getPath().equalsIgnoreCase(wallpaper)){//第一张就是设置的壁纸；
								result = RANDOM_NOFIND;//无可以设置的壁纸提示
								break;
							}						
						}
					}else{//列表为空,提示没有足够的壁纸
						result = RANDOM_NOFIND;
						break;
					}					
					// Walks backwards, skipping the current wallpaper path (ignoring case) and
					// wrapping from -1 to the last entry.
					while(true){						
						if(randomIndex < 0){
							randomIndex = list.size() - 1;
						}
						File f = list.get(randomIndex);
						if(f.getPath().equalsIgnoreCase(wallpaper)){//当前设置的壁纸就是取得的壁纸，重新取
							randomIndex--;
						}else{
							break;
						}
					}
					File filter = list.get(randomIndex);
					try {			
						// A false return ends the loop with the earlier result. A thrown exception
						// deletes the file from disk and the list and tries again.
						// OutOfMemoryError stops without retrying.
						if(setSubWallpaper(filter,false,force)){		
							result = RANDOM_SUCCEEDED;
							HistoryFragment.add(mContext, filter);
						}
						break;
					} catch (Exception e1) {
						e1.printStackTrace();
						//删除文件
						filter.delete();
						//移除列表
						list.remove(filter);
						//退出把
						if(result == RANDOM_SUCCEEDED){
							break;
						}
					}
					catch (OutOfMemoryError e) {
						e.printStackTrace();
						break;
					}
				}				
			}
			
			// Only a success records which source was used, so the next run rotates from it.
			if(result == RANDOM_SUCCEEDED){
				config.set("last",key);
				config.save();
				break;
			}
		}
		return result;
	}
	
	// The tip is shown at most once. The flag is cleared as soon as the save folder holds two or
	// more files, and the dialog appears only if neither timed nor unlock-triggered changes are
	// configured. A null listFiles leaves the count at 0, and any exception or error is logged and
	// ignored.
	private void openAutoChangeTip(){
		Context context = mContext;
		try {
			SharedPreferences set = context.getSharedPreferences(sharedName, Context.MODE_PRIVATE);
			boolean showTip = set.getBoolean("ShowAutoChangeTips", true);
			if(showTip){
				int c = 0;
				File fFolder = Folder.save();
				if(fFolder != null && fFolder.exists() && fFolder.isDirectory()){
					try {
						c = fFolder.listFiles().length;
					} catch (NullPointerException e) {
					}
				}
				if(c>=2){
					SharedPreferences.Editor edit = set.edit();
					edit.putBoolean("ShowAutoChangeTips", false);
					edit.apply();
					int time = SettingsAutoChangeFragment.getTimeForConfig(context, set);
					int onlock = Settings.getUnLockChangeFromConfig(context);
					if(time <= 0 && onlock <= 0){
						String tips = context.getResources().getString(R.string.changeautotips,c);
						Common.alert(context)
						.setTitle(R.string.smalltips)
						.setMessage(tips)
						.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {					
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The "settings.auto" extra is sent to MainActivity; CLEAR_TOP
								// with SINGLE_TOP reuses an existing instance instead of stacking
								// a new one.
								Intent intent=new Intent(mContext,MainActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								intent.putExtra("settings.auto",true);
								mContext.startActivity(intent);
							}
						})
						.setNeutralButton(R.string.cancel, null)
						.create()
						.show();
					}					
				}
			}			
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		catch (Error e) {
			e.printStackTrace();
		}			
	}
}
