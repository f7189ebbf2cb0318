/*
 * Plays a full-screen slideshow of the image list pulled from the application dictionary under
 * "list", starting at the "index" intent extra. Each PlayTask loads one image in the background
 * and pads the wait up to the configured step. On the main thread it shows the image through the
 * ImageSwitcher with freshly randomized animations and then starts the task for the next image. A
 * wake lock keeps the screen on while playing and is released on pause, completion or failure.
 * Touching the screen or pressing back returns the last shown position as the result code.
 */
package com.nordebex.wallpaper.activity;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.nordebex.wallpaper.LoveApplication;
import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.bitmap.BitmapReference;
import com.nordebex.wallpaper.bitmap.BitmapTask;
import com.nordebex.wallpaper.controls.ImageXView;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.Rand;
import com.nordebex.wallpaper.model.Api2Item;

import java.util.List;

public class FilmActivity extends BaseActivity implements ViewSwitcher.ViewFactory{
	
	private ImageSwitcher mSwitcher;
	private int minWidth;
	private List<Api2Item> images;
	private PowerManager.WakeLock wakeLock = null;
	private PowerManager powerManager = null;
	private boolean isplaying = false;
	private int playPos = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Caps the decode width at 720 pixels: if getMinPixels returns 1080, images decode at 720;
		// if it returns 480, they decode at 480.
		minWidth = Math.min(720, Common.getMinPixels(this));
		mSwitcher = new ImageSwitcher(this);
		mSwitcher.setBackgroundResource(R.color.black);
		setContentView(mSwitcher);
		// setFactory has the switcher call makeView for each of its two child views, so it must
		// run before any image is set.
		mSwitcher.setFactory(this);
		mSwitcher.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				stopAnim();
				Common.showMessage(FilmActivity.this, "停止播放");
				// The result code carries the index of the last image attempted, not a success or
				// cancel status.
				setResult(playPos);
				finish();
				return true;
			}
		});
		// Animations are set before the first image so the first switch is animated as well.
		randomAnim();
		try {
			powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock"); //屏幕锁，不进行休眠
			// Not reference-counted, so the acquires from onCreate and onResume are undone by a
			// single release.
			wakeLock.setReferenceCounted(false);
		} catch (Exception | Error e) {}
		int index = getIntent().getIntExtra("index", 0);
		isplaying = true;
		try {wakeLock.acquire();} catch (Exception e) {}
		images = (List<Api2Item>) LoveApplication.current().pullDictionary("list");
		// The first task passes wait as false so the first image appears as soon as it loads;
		// later tasks pass true.
		new PlayTask(index, false).execute();
	}
	
	@Override
	public void onBackPressed() {
		setResult(playPos);
		super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
		try {
			// The isHeld check skips release when the lock was never acquired or has already been
			// released.
			if(wakeLock.isHeld()) {
				wakeLock.release();
			}
		} catch (Exception e) {}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Only reacquires while playback is running, so a finished or failed slideshow lets the
		// screen sleep after resume.
		if(isplaying) {
			try {wakeLock.acquire();} catch (Exception e) {}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Clearing the flag makes a task that finishes after destruction skip the display and
		// start no further task.
		isplaying = false;
		super.onDestroy();
	}
	
	/**
	 * Loads the image at pos; wait says whether to pad the interval between images.
	 */
	public class PlayTask extends AsyncTask<Void, Void, BitmapDrawable> {
		private int pos;
		private boolean wait;
		
		public PlayTask(int p, boolean w) {
			pos = p; wait = w;
		}
		
		@Override
		protected BitmapDrawable doInBackground(Void... params) {
			try {
				// The "film_step" setting is in seconds and defaults to 5.
				int sleep = Common.getConfig(FilmActivity.this, "film_step", 5);
				long start = System.currentTimeMillis();
				String img = images.get(pos).image.big;
				if(Common.stringIsEmpty(img)) {
					// Falls back to the small image when the big URL is empty.
					img = images.get(pos).image.small;
				}
				BitmapReference br = new BitmapReference(img, null, minWidth, null, null);
				if(BitmapTask.request(br, null)) {
					// The delay counts from task start, so download time is part of the interval:
					// with a step of 5, a 2000 ms load sleeps 3000 ms, while a 6000 ms load gives
					// -1000 and no sleep.
					long step = start + sleep * 1000 - System.currentTimeMillis();
					if(step > 0 && wait) {
						try {
							Thread.sleep(step);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					return new BitmapDrawable(getResources(), br.bitmap);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A failed request or any exception, including an out-of-range pos, yields null, which
			// onPostExecute treats as a playback failure.
			return null;
		}
		
		@Override
		protected void onPostExecute(BitmapDrawable result) {
			// Set before the null check, so after a failure the result code reports the index that
			// failed.
			playPos = pos;
			if(result != null) {
				if(isplaying) {
					randomAnim();
					mSwitcher.setImageDrawable(result);
					boolean over = false, loop = Common.getConfig(FilmActivity.this, "film_loop", true);
					// Example with 3 images at pos 2: pos becomes 3; with looping it wraps to 0,
					// otherwise playback ends after the third image.
					pos++;
					if(pos >= images.size() && !loop) {
						over = true;
					}
					if(pos >= images.size() && loop) {
						pos = 0;
					}
					if(over) {
						isplaying = false;
						stopAnim();
						Common.showMessage(FilmActivity.this, "播放完毕");
					} else {
						// Each task starts the next, so only one image load is in flight at a
						// time.
						new PlayTask(pos, true).execute();
					}
				}
			} else {
				// Playback stops and the wake lock is released. The activity stays open on the last image.
				isplaying = false;
				stopAnim();
				Common.showMessage(FilmActivity.this, "请求图片失败停止播放，请检查您的网络。");
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Only releases the wake lock; the switcher's animations are left unchanged.
	 */
	public void stopAnim() {
		try {
			if(wakeLock.isHeld()) {
				wakeLock.release();
			}
		} catch (Exception e) {}
	}

	@Override
	public View makeView() {
		// Black background with FIT_CENTER letterboxes images of any aspect ratio.
		ImageXView iView = new ImageXView(this);
		iView.setBackgroundColor(0xFF000000);
		iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iView.setLayoutParams(new ImageSwitcher.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return iView;
	}
	
	/**
	 * Builds a matched enter/exit pair of translate, scale and rotate animations from fresh random
	 * values.
	 */
	public class AnimSet {
		AnimationSet inAnim = new AnimationSet(true); 
		AnimationSet outAnim = new AnimationSet(true); 
		
		public AnimSet() {
			//位移
			float pf1 = (Rand.nextFloat()-Rand.nextFloat())*2, pf2 = (Rand.nextFloat()-Rand.nextFloat())*2;
			// Offsets are multiples of the view's own size; the incoming view moves from (pf1,
			// pf2) to 0 and the outgoing from 0 to (-pf1, -pf2), so both travel in the same
			// direction.
			TranslateAnimation p1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, pf1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, pf2, Animation.RELATIVE_TO_SELF, 0);
			inAnim.addAnimation(p1); 
			TranslateAnimation p2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -pf1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -pf2);
			outAnim.addAnimation(p2); 
			//缩放
			ScaleAnimation s1 = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f); 
			inAnim.addAnimation(s1); 
			ScaleAnimation s2 = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			outAnim.addAnimation(s2); 
			//旋转
			float r = (Rand.nextFloat()-Rand.nextFloat())*360;
			// The incoming view turns from r to 0 and the outgoing from 0 to r, so the two spin in
			// opposite directions.
			RotateAnimation r1 = new RotateAnimation(r, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f); 
			inAnim.addAnimation(r1); 
			RotateAnimation r2 = new RotateAnimation(0, r, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			outAnim.addAnimation(r2); 
			//播放与插值
			inAnim.setDuration(1000);
			outAnim.setDuration(1000);  
			inAnim.setInterpolator(new DecelerateInterpolator()); 
			outAnim.setInterpolator(new DecelerateInterpolator()); 
		}
		public AnimationSet getAnim(){
			return inAnim;
		}
		public AnimationSet getAnim2(){
			return outAnim;
		}
	}
	
	/**
	 * Called before every switch so each transition gets new random motion.
	 */
	public void randomAnim(){
		AnimSet anim = new AnimSet();
		mSwitcher.setInAnimation(anim.getAnim());
		mSwitcher.setOutAnimation(anim.getAnim2());
	}
}
