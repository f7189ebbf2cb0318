/*
 * Live wallpaper that draws a separate picture for each launcher screen and, when enabled, another
 * picture while the device is locked. Each engine reads its sources from the default shared
 * preferences: a file or a folder of .jpg files per screen, falling back to the default source
 * stored under index -1. One service-wide receiver tracks the lock state and applies picture and
 * folder changes sent by the app. After any broadcast it makes every live engine reload. Each
 * frame either follows the scroll offset with a transition, or waits until the launcher settles on
 * a screen and animates the switch at 25 frames per second.
 */
package com.nordebex.wallpaper.live.multi;

import android.app.KeyguardManager;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.nordebex.wallpaper.live.multi.library.Common;
import com.nordebex.wallpaper.live.multi.multi.MultiPictureSetting;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

/**
 * 一屏一景动态壁纸：每个桌面屏显示自己的图片或文件夹，其余屏用默认来源(-1)；
 * 开启锁屏时，锁屏显示 keyguard 来源。设置见 LoveSettings。
 */
public class LoveWallpaper extends WallpaperService {

	/**
	 * Actions the receiver accepts; a refresh only makes the engines reload.
	 */
	public static final String ACTION_REFRESH = "com.nordebex.multiscreen.refresh";
	public static final String ACTION_CHANGE_DESKTOP = "com.nordebex.multiscreen.change.desktop";
	public static final String ACTION_CHANGE_LOCKSCREEN = "com.nordebex.multiscreen.change.lockscreen";
	public static final String ACTION_CHANGE_FOLDER = "com.nordebex.multiscreen.change.settings.folder";

	/**
	 * Preference key pattern passed to MultiPictureSetting.getKey together with a screen index, -1
	 * for the default source, or "keyguard".
	 */
	private static final String KEY_SOURCE = "screen.%s.picsource.service";
	// 固定模式下切换动画的时长(毫秒)
	private static final int SWITCH_TIME = 400;

	/**
	 * Every engine currently created, preview included, so one broadcast reaches all of them.
	 */
	private final ArrayList<MultiEngine> engines = new ArrayList<MultiEngine>();
	private SharedPreferences mShared;
	/**
	 * Set on screen off and cleared on user present; draw shows the keyguard picture only while it
	 * is true.
	 */
	private boolean locked;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				locked = true;
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				locked = false;
			} else if (ACTION_CHANGE_DESKTOP.equals(action) || ACTION_CHANGE_LOCKSCREEN.equals(action)) {
				// 复制到私有目录：桌面为默认来源(last.jpg，关闭时用来还原)，锁屏为 keyguard 来源
				boolean desktop = ACTION_CHANGE_DESKTOP.equals(action);
				String file = intent.getStringExtra("file");
				File dst = new File(getFilesDir(), desktop ? "last.jpg" : "keyguard.jpg");
				// The source preference changes only after a successful copy, so a failed copy
				// leaves the previous source in place.
				if (file != null && Common.copy(new File(file), dst, true)) {
					mShared.edit().putString(MultiPictureSetting.getKey(KEY_SOURCE, desktop ? -1 : "keyguard"), dst.getPath()).apply();
				}
			} else if (ACTION_CHANGE_FOLDER.equals(action)) {
				// 主程序的保存目录已搬走：默认来源若已不存在，改为新目录
				Object path = intent.getSerializableExtra("path");
				String def = mShared.getString(MultiPictureSetting.getKey(KEY_SOURCE, -1), null);
				// Only a default source that has vanished is replaced; one that still exists is
				// kept, and an unset one stays unset.
				if (path != null && def != null && !new File(def).exists()) {
					mShared.edit().putString(MultiPictureSetting.getKey(KEY_SOURCE, -1), path.toString()).apply();
				}
			}
			// Runs for every action, screen off and user present included, so each engine drops
			// its cached bitmaps and redraws if visible.
			for (MultiEngine engine : engines) {
				engine.reload();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mShared = PreferenceManager.getDefaultSharedPreferences(this);
		// Starts from the device's current lock state, since the receiver hears only later
		// changes.
		locked = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		filter.addAction(ACTION_REFRESH);
		filter.addAction(ACTION_CHANGE_DESKTOP);
		filter.addAction(ACTION_CHANGE_LOCKSCREEN);
		filter.addAction(ACTION_CHANGE_FOLDER);
		// From API 33 the receiver is registered as not exported, so the custom actions are
		// accepted only from this app. System broadcasts such as screen off still arrive.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		return new MultiEngine();
	}

	/**
	 * One drawing surface. The launcher and the preview each get their own engine, with its own
	 * cache and animation state.
	 */
	class MultiEngine extends Engine {

		/**
		 * Created on the thread that builds the engine; drawFrame reschedules itself through it
		 * while a switch animates.
		 */
		private final Handler mHandler = new Handler();
		private final Runnable mRunnable = new Runnable() {
			public void run() {
				drawFrame();
			}
		};
		private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		/**
		 * Decoded bitmaps keyed by file path. Reload recycles them all; growth past six entries
		 * only drops the references.
		 */
		private final HashMap<String, Bitmap> mCache = new HashMap<String, Bitmap>();
		private final Random mRandom = new Random();
		private int mWidth, mHeight;
		private float mOffset;
		/**
		 * Launcher screen count derived from the offset step; it stays 1 until the launcher
		 * reports a step.
		 */
		private int mScreens = 1;
		private long mLastTap;
		/**
		 * Double taps counted so far. The count is added to a folder's file index, so each double
		 * tap advances one file.
		 */
		private int mTaps;
		// 跟随模式：随机效果按所在屏选定
		private int mRandomScreen = -1;
		private String mRandomMode;
		// 固定模式：当前屏、切换前的屏(-1 无切换)、切换开始时间及效果
		private int mShown = -1, mFrom = -1;
		private long mSwitchAt;
		private String mSwitchMode;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			engines.add(this);
		}

		@Override
		public void onDestroy() {
			engines.remove(this);
			// Removing the pending frame before recycling keeps a queued frame from drawing freed
			// bitmaps.
			mHandler.removeCallbacks(mRunnable);
			clearCache();
			super.onDestroy();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible) {
				drawFrame();
			} else {
				// Stops the animation loop while hidden; drawFrame also refuses to draw when
				// invisible.
				mHandler.removeCallbacks(mRunnable);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			mWidth = width;
			mHeight = height;
			reload();
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			mOffset = xOffset;
			// Preview offsets are ignored so the stored count reflects the real launcher. For
			// example, a step of 0.25 gives round(4) + 1 = 5 screens.
			if (xOffsetStep > 0 && !isPreview()) {
				// 桌面屏数，供设置页列出各屏
				int screens = Math.round(1 / xOffsetStep) + 1;
				if (screens != mScreens) {
					mScreens = screens;
					mShared.edit().putInt("launcher.screens.size", screens).apply();
				}
			}
			drawFrame();
		}

		@Override
		public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
			// 双击换下一张(来源为文件夹时)
			if (WallpaperManager.COMMAND_TAP.equals(action) && mShared.getBoolean("folder.changetap", true)) {
				long now = System.currentTimeMillis();
				// Two taps under 400 ms apart count once. mLastTap is then set to 0, so a third
				// quick tap starts a new pair instead of counting again.
				if (now - mLastTap < 400) {
					mTaps++;
					now = 0;
					drawFrame();
				}
				mLastTap = now;
			}
			return null;
		}

		void reload() {
			clearCache();
			drawFrame();
		}

		private void clearCache() {
			for (Bitmap b : mCache.values()) {
				if (b != null) b.recycle();
			}
			mCache.clear();
		}

		void drawFrame() {
			// Clearing any queued frame first keeps at most one pending.
			mHandler.removeCallbacks(mRunnable);
			// mWidth stays 0 until onSurfaceChanged, so nothing is drawn before the size is known;
			// decode divides by it.
			if (!isVisible() || mWidth == 0) return;
			SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			boolean again = false;
			try {
				c = holder.lockCanvas();
				if (c != null) again = draw(c);
			} finally {
				// Released in finally, so the surface is posted even if drawing throws.
				if (c != null) holder.unlockCanvasAndPost(c);
			}
			// 1000 / 25 = 40 ms between frames, requested only while a switch animation is
			// unfinished.
			if (again) mHandler.postDelayed(mRunnable, 1000 / 25);
		}

		/**
		 * Returns true while a switch animation still runs.
		 */
		private boolean draw(Canvas c) {
			c.drawColor(Color.BLACK);
			// The lock picture replaces the screens only outside preview, with keyguard enabled
			// and a decodable picture. Otherwise the normal screens are drawn even while locked.
			if (locked && !isPreview() && mShared.getBoolean(MultiPictureSetting.getKey("screen.%s.enable", "keyguard"), false)) {
				Bitmap b = picture("keyguard");
				if (b != null) {
					drawPicture(c, b, 0, 255);
					return false;
				}
			}
			// Scales the 0..1 offset to a screen position. For example, offset 0.5 with 5 screens
			// gives 2.0, the middle screen; the preview always shows screen 0.
			float pos = isPreview() ? 0 : mOffset * (mScreens - 1);
			if (mShared.getInt("folder.changeslider", 0) == 0) {
				// 跟随滑动：效果随手指进行
				int k = (int) pos;
				// A new effect is picked only when the left screen changes, so one swipe keeps one
				// effect.
				if (k != mRandomScreen) {
					mRandomScreen = k;
					mRandomMode = transition();
				}
				drawPair(c, k, k + 1, pos - k, 1, mRandomMode);
				return false;
			}
			// 固定不动：停到新屏后才切换，效果在 SWITCH_TIME 内播放
			int target = Math.round(pos);
			long now = System.currentTimeMillis();
			// On the first frame the current screen is adopted without animating.
			if (mShown < 0) mShown = target;
			// Each change of target restarts the animation from the screen last shown, even in the
			// middle of a switch.
			if (target != mShown) {
				mFrom = mShown;
				mShown = target;
				mSwitchAt = now;
				mSwitchMode = transition();
			}
			if (mFrom >= 0) {
				// Progress runs from 0 to 1 over SWITCH_TIME. For example, 200 ms after the switch
				// gives 0.5.
				float p = Math.min(1f, (now - mSwitchAt) / (float) SWITCH_TIME);
				// dir is -1 when moving to a lower-numbered screen, so slides run the other way.
				drawPair(c, mFrom, mShown, p, mFrom < mShown ? 1 : -1, mSwitchMode);
				// Returning true keeps drawFrame posting frames. The frame that reaches 1 still
				// draws the pair before mFrom is cleared.
				if (p < 1f) return true;
				mFrom = -1;
				return false;
			}
			Bitmap b = picture(mShown);
			if (b != null) drawPicture(c, b, 0, 255);
			return false;
		}

		private String transition() {
			String t = mShared.getString("draw.transition", "random");
			if ("random".equals(t)) {
				String[] all = { "slide", "fade", "none" };
				// Any stored value other than slide or fade ends in drawPair's last branch, which
				// cuts over at halfway.
				t = all[mRandom.nextInt(all.length)];
			}
			return t;
		}

		/**
		 * Draws screen a turning into screen b at progress f (0..1); dir is 1 when b lies to the
		 * right of a.
		 */
		private void drawPair(Canvas c, int a, int b, float f, int dir, String mode) {
			Bitmap ba = picture(a);
			// At f 0 only a is shown, so b is not decoded.
			Bitmap bb = f > 0 ? picture(b) : null;
			if ("slide".equals(mode)) {
				// Both move by f of the width: a leaves toward -dir while b enters from the dir
				// side.
				if (ba != null) drawPicture(c, ba, -dir * f * mWidth, 255);
				if (bb != null) drawPicture(c, bb, dir * (1 - f) * mWidth, 255);
			} else if ("fade".equals(mode)) {
				if (ba != null) drawPicture(c, ba, 0, 255);
				// b is drawn over a with alpha f * 255.
				if (bb != null) drawPicture(c, bb, 0, (int) (f * 255));
			} else {
				// With no effect the picture cuts over at halfway.
				Bitmap one = f < 0.5f ? ba : bb;
				if (one != null) drawPicture(c, one, 0, 255);
			}
		}

		// 按比例铺满并居中
		private void drawPicture(Canvas c, Bitmap b, float dx, int alpha) {
			// Uses the larger scale so the bitmap covers the surface. For example, a 1000x500
			// bitmap on a 500x1000 surface gets max(0.5, 2) = 2, becomes 2000x1000 and is shifted
			// by -750 to centre it.
			float ratio = Math.max(mWidth / (float) b.getWidth(), mHeight / (float) b.getHeight());
			Matrix m = new Matrix();
			m.setScale(ratio, ratio);
			m.postTranslate((mWidth - b.getWidth() * ratio) / 2 + dx, (mHeight - b.getHeight() * ratio) / 2);
			mPaint.setAlpha(alpha);
			c.drawBitmap(b, m, mPaint);
		}

		/**
		 * The picture of a screen (an index or "keyguard"): its own source, else the default (-1).
		 * A folder source shows one of its .jpg files, chosen by screen, the taps and the time
		 * (one step every "folder.duration_sec").
		 */
		private Bitmap picture(Object screen) {
			String source = mShared.getString(MultiPictureSetting.getKey(KEY_SOURCE, screen), null);
			// The keyguard never falls back to the default, so without a lock picture draw shows
			// the screens.
			if (source == null && !"keyguard".equals(screen)) {
				source = mShared.getString(MultiPictureSetting.getKey(KEY_SOURCE, -1), null);
			}
			if (source == null) return null;
			File file = new File(source);
			if (file.isDirectory()) {
				File[] files = file.listFiles(new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						return pathname.isFile() && pathname.getName().toLowerCase(Locale.getDefault()).endsWith(".jpg");
					}
				});
				if (files == null || files.length == 0) return null;
				// Sorting keeps each index mapped to the same file between calls.
				Arrays.sort(files);
				// Falls back to 3600 seconds if the setting is not a number; the minimum of 1
				// keeps the division below from being by zero.
				long duration = 3600;
				try {
					duration = Math.max(1, Long.parseLong(mShared.getString("folder.duration_sec", "3600")));
				} catch (NumberFormatException e) {
				}
				// The keyguard uses index 0.
				int idx = screen instanceof Integer ? (Integer) screen : 0;
				long step = System.currentTimeMillis() / 1000 / duration;
				// For example, screen 2, one double tap and step 10 with 4 files gives (2 + 1 +
				// 10) % 4 = 1, the second file.
				file = files[(int) ((idx + mTaps + step) % files.length)];
			}
			String path = file.getPath();
			if (!mCache.containsKey(path)) {
				// 只丢弃引用：本帧可能还要画已取出的图
				if (mCache.size() > 6) mCache.clear();
				// A failed decode is cached as null, so that path is not retried until the cache
				// is cleared.
				mCache.put(path, decode(path));
			}
			return mCache.get(path);
		}

		// 解码为不小于屏幕的尺寸
		private Bitmap decode(String path) {
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, op);
			// Unreadable or non-image files give null, which the callers skip.
			if (op.outWidth <= 0 || op.outHeight <= 0) return null;
			op.inJustDecodeBounds = false;
			// Largest sample size that keeps both sides at least the surface size. For example,
			// 4000x3000 on 1080x1920 gives min(3, 1) = 1.
			op.inSampleSize = Math.max(1, Math.min(op.outWidth / mWidth, op.outHeight / Math.max(1, mHeight)));
			return BitmapFactory.decodeFile(path, op);
		}
	}
}
