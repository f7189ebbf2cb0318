/*
 * Runs a live wallpaper that shows one image on the home screen and another while the keyguard is
 * up. When the service starts, it registers a receiver for screen on, screen off and user-present
 * broadcasts. It also copies the system wallpaper into both image files in app storage if either
 * file is missing. Each engine loads both files, fits them to the surface once its size is known,
 * and redraws on visibility, size, offset or preference changes. The isLock flag picks which image
 * to paint, and preview mode paints the desktop or system image under overlaid text.
 */
package com.nordebex.wallpaper.live.lock;

import android.app.KeyguardManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.SurfaceHolder;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.library.Common;

import java.io.File;
import java.io.FileOutputStream;

public class LockWallpaper extends WallpaperService {

	/**
	 * Preference file name plus the keys used by this engine; the two wallpaper keys also serve as
	 * file names under getFilesDir().
	 */
	public static final String SHARED_PREFS_NAME = "com.nordebex:wallpaper";
	public static final String SHARED_KEY_WALLPAPER = "desktop.wallpaper";
	public static final String SHARED_KEY_WALLPAPER_LOCK = "lock.wallpaper";
	public static final String SHARED_KEY_DISABLE_TIPS = "disable.tips";
	public static final String SHARED_KEY_EXCEPTION = "exception.url";

	private LockReceiver receiver;
	private SharedPreferences mShared;
	
	@Override
	public void onCreate() {

		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);

		this.receiver = new LockReceiver();
		this.registerReceiver(receiver, filter);

		this.mShared = this.getSharedPreferences(LockWallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		try {
			// Each file is written only when it is absent, so images saved earlier are never
			// overwritten here. A non-bitmap system wallpaper leaves both files missing, and any
			// I/O failure is silently dropped.
			File lock = new File(this.getFilesDir(), SHARED_KEY_WALLPAPER_LOCK);
			File desktop = new File(this.getFilesDir(), SHARED_KEY_WALLPAPER);
			if (!desktop.exists() || !lock.exists()) {
				WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
				Drawable wallpaperDrawable = wallpaperManager.getDrawable();
				if (wallpaperDrawable instanceof BitmapDrawable) {
					Bitmap bitmap = ((BitmapDrawable) wallpaperDrawable).getBitmap();
					if (!desktop.exists()) {
						FileOutputStream fos = new FileOutputStream(desktop);
						// Both files get the same system bitmap as JPEG at quality 92.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 92, fos);
						fos.close();
					}
					if (!lock.exists()) {
						FileOutputStream fos = new FileOutputStream(lock);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 92, fos);
						fos.close();
					}
				}
			}
		} catch (Exception e) {

		}

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Runs before unregistering, while the service is still fully alive.
		Common.notifyDisable(this, Launcher.class, R.string.disable_tips);
		this.unregisterReceiver(this.receiver);
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		return new LoveEngine();
	}

	public class LoveEngine extends Engine implements OnSharedPreferenceChangeListener {

		/**
		 * Redraws are posted to this handler; drawFrame removes pending callbacks before
		 * reposting, so at most one redraw is queued.
		 */
		private final Handler mHandler = new Handler();
		private final Runnable mRunnable = new Runnable() {
			public void run() {
				drawFrame();
			}
		};

		/**
		 * Horizontal scroll position in 0..1. It stays at the centred default 0.5 in preview,
		 * since only the non-preview offset path updates it.
		 */
		private float xOffset = 0.5f;
		private final Paint mPaint = new Paint();
		private Bitmap mBitmap = null;
		private Bitmap mLockBitmap = null;
		/**
		 * Despite the name, this is the crop window taken from mBitmap, in bitmap pixels, while
		 * mLockMatrix maps the whole lock bitmap onto the surface.
		 */
		private Rect mMatrix = new Rect();
		private Matrix mLockMatrix = new Matrix();
		private int mWidth, mHeight;
		private RectF rDst;
		private boolean isLock = false;

		public LoveEngine() {
			// --- configuration paint ---
			mPaint.setColor(0xffffffff);
			mPaint.setAntiAlias(true);
			mPaint.setStrokeWidth(2);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStyle(Paint.Style.STROKE);
			// --- get keyguard manager ---
			KeyguardManager km = (KeyguardManager) LockWallpaper.this.getSystemService(Context.KEYGUARD_SERVICE);
			// Starting state comes from the keyguard; afterwards only onSharedPreferenceChanged
			// toggles it.
			isLock = km.inKeyguardRestrictedInputMode();
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			mShared.registerOnSharedPreferenceChangeListener(this);
			mBitmap = loadBitmap(mBitmap, SHARED_KEY_WALLPAPER);
			mLockBitmap = loadBitmap(mLockBitmap, SHARED_KEY_WALLPAPER_LOCK);
			super.onCreate(surfaceHolder);
		}

		@Override
		public void onDestroy() {
			mHandler.removeCallbacks(mRunnable);
			mShared.unregisterOnSharedPreferenceChangeListener(this);
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}
			if (mLockBitmap != null) {
				mLockBitmap.recycle();
				mLockBitmap = null;
			}
			super.onDestroy();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible) {
				drawFrame();
			} else {
				mHandler.removeCallbacks(mRunnable);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			mWidth = width;
			mHeight = height;
			// rDst must be set before either calculate overload runs, because both read its size.
			rDst = new RectF(0, 0, mWidth, mHeight);

			if (mBitmap != null) {
				calculate(mMatrix, mBitmap);
			}
			if (mLockBitmap != null) {
				calculate(mLockMatrix, mLockBitmap);
			}
			drawFrame();
			super.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			if (!isPreview()) {
				this.xOffset = xOffset;
			}
			drawFrame();
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
		}

		/**
		 * Paints only when the surface is not being created. During creation it instead
		 * reschedules itself every 1000/25 = 40 ms while visible, until the surface is ready.
		 */
		void drawFrame() {
			if (isVisible()) {
				final SurfaceHolder holder = getSurfaceHolder();
				boolean isCreating = holder.isCreating();
				if (!isCreating) {
					Canvas c = null;
					try {
						c = holder.lockCanvas();
						synchronized (holder) {
							if (c != null) {
								drawBitmap(c);
							}
						}
					} finally {
						if (c != null) {
							try {
								holder.unlockCanvasAndPost(c);
							} catch (Exception e) {

							}
						}
					}
				}
				mHandler.removeCallbacks(mRunnable);
				if (isCreating) {
					if (isVisible()) {
						mHandler.postDelayed(mRunnable, 1000 / 25);
					}
				}
			}
		}

		void drawBitmap(Canvas c) {
			if (!isPreview()) {
				if (isLock) {
					// 锁屏
					if (mLockBitmap != null && !mLockBitmap.isRecycled()) {
						c.drawBitmap(mLockBitmap, mLockMatrix, mPaint);
					}
				} else {
					// 桌面
					if (mBitmap != null && !mBitmap.isRecycled()) {
						// Slides the crop window across the wide bitmap. For a 2000 px bitmap and
						// a 500 px window at xOffset 0.5, left = 0.5 * (2000 - 500) = 750.
						mMatrix.offsetTo((int) (xOffset * (mBitmap.getWidth() - mMatrix.width())), mMatrix.top);
						c.drawBitmap(mBitmap, mMatrix, rDst, mPaint);
					}
				}
			} else {
				c.save();
				try {
					int padding = 20;
					float vwidth = rDst.width();
					float vheight = rDst.height();

					// --- draw wallpaper --
					Bitmap bitmap = null;
					// Preview falls back to the system wallpaper when no desktop bitmap was
					// loaded.
					if (mBitmap != null) {
						bitmap = mBitmap;
					} else {
						WallpaperManager wallpaperManager = WallpaperManager.getInstance(LockWallpaper.this);
						Drawable wallpaperDrawable = wallpaperManager.getDrawable();
						if (wallpaperDrawable instanceof BitmapDrawable) {
							bitmap = ((BitmapDrawable) wallpaperDrawable).getBitmap();
						}
					}
					if (bitmap != null && !bitmap.isRecycled()) {
						// --- scale ---
						float ratio = 0f;
						float dx = 0, dy = 0;
						float dwidth = bitmap.getWidth();
						float dheight = bitmap.getHeight();
						// Centre-crop scaling: compares aspect ratios by cross-multiplying. For a
						// 2000x1000 bitmap in a 500x1000 view, 2,000,000 > 500,000, so ratio = 1
						// and dx = (500 - 2000) / 2 = -750, which centres it horizontally.
						if (dwidth * vheight > vwidth * dheight) {
							ratio = (float) vheight / (float) dheight;
							dx = (vwidth - dwidth * ratio) * 0.5f;
						} else {
							ratio = (float) vwidth / (float) dwidth;
							dy = (vheight - dheight * ratio) * 0.5f;
						}
						Matrix wallpaperMatrix = new Matrix();
						wallpaperMatrix.setScale(ratio, ratio);
						wallpaperMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
						c.drawBitmap(bitmap, wallpaperMatrix, mPaint);
					}

					// --- calculate text size ---
					float contextSize = (float) vheight / 36;
					float nameSize = (float) vheight / 20;

					// --- configuration text paint ---
					TextPaint contentPaint = new TextPaint();
					contentPaint.setAntiAlias(true);
					contentPaint.setTextSize(contextSize);
					TextPaint namePaint = new TextPaint();
					namePaint.setAntiAlias(true);
					namePaint.setTextSize(nameSize);
					// --- configuration context---
					StaticLayout content = new StaticLayout("点击“设置壁纸”即可开启锁屏功能！您可以直接使用“爱壁纸”来设置桌面壁纸和锁屏壁纸。\n" +
							"温馨提示：如果您的手机已有锁屏壁纸功能，请不要开启此功能。", contentPaint, (int) vwidth - 40, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
					// --- configuration app name---
					StaticLayout name = new StaticLayout(getResources().getString(R.string.lock_app_name), namePaint, (int) vwidth - 40, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
					// --- draw context ---
					c.translate(padding, 0.8f * vheight - content.getLineCount() * contextSize);
					// Each text is drawn black, then white shifted up-left by one pixel, which
					// gives a one-pixel shadow.
					contentPaint.setARGB(255, 0, 0, 0);
					content.draw(c);
					c.translate(-1, -1);
					contentPaint.setARGB(255, 255, 255, 255);
					content.draw(c);
					c.translate(1, 1);
					// --- draw name ---
					c.translate(0, -padding - name.getLineCount() * nameSize);
					namePaint.setARGB(255, 0, 0, 0);
					name.draw(c);
					c.translate(-1, -1);
					namePaint.setARGB(255, 255, 255, 255);
					name.draw(c);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Undoes every translate made above, even when drawing threw.
				c.restore();
			}
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String action) {
			// The changed preference key is compared with the screen broadcast action names and
			// two custom strings; it chooses the lock state or which image to reload.
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				isLock = true;
				drawFrame();
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				isLock = false;
				drawFrame();
			} else if ("com.nordebex.wallpaper.live.lock.change.desktop".equals(action)) {
				// --- load desktop wallpaper bitmap ---
				reloadDesktop();
				drawFrame();
			} else if ("com.nordebex.wallpaper.live.lock.change.lockscreen".equals(action)) {
				// --- load lockscreen wallpaper bitmap ---
				reloadLockscreen();
				drawFrame();
			}
		}

		public void reloadDesktop() {
			mBitmap = loadBitmap(mBitmap, SHARED_KEY_WALLPAPER);
			// No null check is needed here, because the Rect overload skips a null bitmap, while
			// the Matrix overload below reads bmp directly.
			calculate(mMatrix, mBitmap);
			drawFrame();
		}

		public void reloadLockscreen() {
			mLockBitmap = loadBitmap(mLockBitmap, SHARED_KEY_WALLPAPER_LOCK);
			if (mLockBitmap != null) {
				calculate(mLockMatrix, mLockBitmap);
			}
			drawFrame();
		}

		public Bitmap loadBitmap(Bitmap old, String key) {
			return Common.loadBitmap(LockWallpaper.this, old, key);
		}

		/**
		 * Maps the whole bitmap to cover the surface. When bitmap and surface orientations differ,
		 * it first rotates 90° about the bitmap centre, then centres at the origin, scales by the
		 * larger ratio, and moves to the surface centre. A 2000x1000 bitmap on a 1000x2000 surface
		 * gives p = max(1000/1000, 2000/2000) = 1.
		 */
		private void calculate(Matrix matrix, Bitmap bmp) {
			RectF mSrc = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
			// --- check image & view scape ---
			boolean so = (mSrc.width() >= mSrc.height());
			boolean ro = (rDst.width() >= rDst.height());
			if (so ^ ro) {
				float px = rDst.width() / mSrc.height();
				float py = rDst.height() / mSrc.width();
				float p = Math.max(px, py);
				matrix.setScale(p, p);
				matrix.preTranslate(-mSrc.centerX(), -mSrc.centerY());
				matrix.postTranslate(rDst.centerX(), rDst.centerY());
				matrix.preRotate(90, mSrc.centerX(), mSrc.centerY());
			} else {
				float px = rDst.width() / mSrc.width();
				float py = rDst.height() / mSrc.height();
				float p = Math.max(px, py);
				matrix.setScale(p, p);
				matrix.preTranslate(-mSrc.centerX(), -mSrc.centerY());
				matrix.postTranslate(rDst.centerX(), rDst.centerY());
			}
		}

		/**
		 * Picks the largest source window with the surface's aspect ratio. For a 2000x1000 bitmap
		 * on 500x1000, px = 0.25 ≤ py = 1, so right = 500 and the window scrolls horizontally. For
		 * a 1000x1000 bitmap on 1000x500, bottom = 500, offset by 250 to centre it vertically.
		 */
		private void calculate(Rect src, Bitmap bmp) {
			if (bmp != null) {
				// --- srcRect ---
				src.set(0, 0, bmp.getWidth(), bmp.getHeight());
				// --- check image & view scape ---
				float px = rDst.width() / src.width();
				float py = rDst.height() / src.height();
				if (px <= py) {
					src.right = (int) (rDst.width() / py);
				} else {
					int sp = src.height();
					src.bottom = (int) (rDst.height() / px);
					src.offset(0, (sp - src.height()) / 2);
				}
			}
		}

	}

}
