/*
 * Runs the launch screen. It shows a channel logo from the assets, hands the background to the
 * WelPage library, may show a splash ad, and requests storage permission before starting API init.
 * Three flags must all be true before it moves on to MainActivity: the welcome page has finished
 * (isFinish), API init is done (isInit) and the splash step is over (isSplash). A tap on the app
 * button or a "custom" action forces the move earlier. Navigation is held back while the activity
 * is paused, and onResume tries again. A reference on the application is taken in onCreate and
 * dropped in onDestroy.
 */
package com.nordebex.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.welpage.WelPage;

import com.nordebex.wallpaper.activity.HelpActivity;
import com.nordebex.wallpaper.activity.MainActivity;
import com.nordebex.wallpaper.activity.ShortcutOnclickActivity;
import com.nordebex.wallpaper.library.AsyncTaskForHttpImage;
import com.nordebex.wallpaper.library.CacheEx;
import com.nordebex.wallpaper.library.Common;
import com.nordebex.wallpaper.library.ImageEx;
import com.nordebex.wallpaper.library.ImageInfo;
import com.nordebex.wallpaper.library.Settings;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;

public class WelcomeActivity extends Activity implements Common.OnInitApiListener {

	private Handler mHandler = new Handler();
	private TextView tvProgress;
	private ImageView imgChannel;
	private Button btApp;
	private LinearLayout linInfo;
	private String mNumber;
	/**
	 * unCancel is false while paused. hasWel records that the welcome page had ad content. going
	 * makes sure MainActivity is started at most once.
	 */
	private boolean unCancel = true, hasWel = false, isFinish = false, isInit = false, isSplash = false, going = false;
	Runnable mainRunnable = new Runnable() {
		@Override
		public void run() {
			// A posted run that arrives while the activity is paused does nothing; onResume calls
			// goMainAsync again so it can go ahead.
			if (unCancel) goMain();
		}
	};

	void setMsg(String msg) {
		tvProgress.setText(msg);
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		unCancel = true;
		// Checks again after a pause, for example when coming back from the help page, in case
		// every condition became true meanwhile.
		goMainAsync();
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		unCancel = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		WelPage.release();
		super.onDestroy();
		// Pairs with retain() in onCreate. If this drops the count to zero, the application may
		// end the process.
		LoveApplication.current().release();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The saved orientation is applied before super.onCreate and before the layout is set.
		LoveApplication.current().orientation = Settings.getOrientationFromConfig(this);
		Common.resetOrientationWithConfig(this, LoveApplication.current().orientation);
		LoveApplication.current().retain();
		super.onCreate(savedInstanceState);
		MobclickAgent.onEvent(this, "113");

		ShortcutOnclickActivity.refresh(this);
		Common.addOnShortcut(this, new String[]{"57"});

		// Allows 6 concurrent HTTP image loads on Wi-Fi and 2 otherwise.
		int maxNumber = Common.isWiFi(this) ? 6 : 2;
		AsyncTaskForHttpImage.setCorePoolSize(maxNumber);
		setContentView(R.layout.activity_welcome);
		SurfaceView imgBackground = (SurfaceView) findViewById(R.id.image1);
		imgChannel = (ImageView) findViewById(R.id.image2);
		tvProgress = (TextView) findViewById(R.id.text2);
		linInfo = (LinearLayout) findViewById(R.id.linear2);
		btApp = (Button) findViewById(R.id.button1);
		// Hidden until OnInitApi slides it in, and only when the welcome page had content.
		btApp.setVisibility(View.GONE);
		btApp.setOnClickListener(goClickListener);
		try {
			setMsg("设置首发Logo");
			String chl = Common.getChannel(this);
			if (Common.isSmartisanOS()) chl = "48";
			// Loads chl/<channel>.png. A missing asset throws IOException, which is caught below
			// and leaves the layout's default image; an undecodable image gives null and is
			// skipped.
			InputStream is = getAssets().open("chl/" + chl + ".png");
			Bitmap bmp = BitmapFactory.decodeStream(is);
			is.close();
			if (bmp != null) imgChannel.setImageBitmap(bmp);
		} catch (IOException e) {
		}
		setMsg("设置节日壁纸");
		WelPage.initialized(this, "YOUR_WELPAGE_APP_KEY");
		WelPage.handle(imgBackground, 5000, new WelPage.SimpleOnWelpageEventListener() {

			@Override
			public void onShown(boolean hasAd, String toast) {
				// With welcome-page content the splash step counts as done at once. Otherwise
				// Common.getSplashAd decides: 1 shows the ad, and any other value marks the step
				// done.
				hasWel = hasAd;
				isSplash = hasAd;
				if (hasAd) {
					imgChannel.setVisibility(View.GONE);
				} else {
					switch (Common.getSplashAd(WelcomeActivity.this)) {
						case 1:
							Log.i("splash", "SplashAD");
							findViewById(R.id.splashlayout).setVisibility(View.VISIBLE);
							FrameLayout container = (FrameLayout) findViewById(R.id.splashcontainer);
							new SplashAD(WelcomeActivity.this, container, "YOUR_GDT_APP_ID", "YOUR_GDT_SPLASH_POS_ID", new SplashADListener() {

								@Override
								public void onADDismissed() {
									Log.i("splash", "onADDismissed");
									// Both dismissal and no-ad end the splash step and re-check
									// whether to continue.
									isSplash = true;
									goMainAsync();
								}

								@Override
								public void onNoAD(int errorCode) {
									Log.i("splash", "onNoAD");
									isSplash = true;
									goMainAsync();
								}

								@Override
								public void onADPresent() {
									Log.i("splash", "onADPresent");
									// While the ad shows, the logo appears and the progress tips
									// are hidden.
									findViewById(R.id.splashlogo).setVisibility(View.VISIBLE);
									findViewById(R.id.tiplayout).setVisibility(View.INVISIBLE);
								}

								@Override
								public void onADClicked() {
									Log.i("splash", "onADClicked");
								}

							});
							break;
						default:
							isSplash = true;
							break;
					}

				}
				if (Common.stringHasContent(toast)) {
					Common.showMessage(WelcomeActivity.this, toast);
				}
			}

			@Override
			public void onFinish() {
				isFinish = true;
				goMainAsync();
			}

			@Override
			public boolean onClick(String action, String link, String path, String number) {
				if ("custom".equals(action)) {
					// The number is passed to MainActivity as the "number" extra, and the move is
					// forced without waiting for the flags.
					mNumber = number;
					goMainAsync(true);
				} else if ("link".equals(action)) {
					startActivity(new Intent(WelcomeActivity.this, HelpActivity.class).putExtra("url", link));
				} else
					return super.onClick(action, link, path, number);
				return true;
			}

			@Override
			public android.graphics.Bitmap getDefaultImage() {
				InputStream is = null;
				try {
					is = getAssets().open("wel.jpg");
					// Marked so that reset() can rewind the stream after ImageEx.handle has read
					// it, and the same stream can then be decoded.
					is.mark(0);
					ImageInfo ii = ImageEx.handle(is);
					if (ii != null) {
						int minPixels = Common.getMinPixels(WelcomeActivity.this);
						// For example, width 2160 with minPixels 1080 gives 2; width 1500 gives
						// round(1.39) = 1; a smaller image gives 0, which max() raises to 1.
						int sample = (int) Math.round(ii.width * 1.0 / minPixels);
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = Math.max(sample, 1);

						is.reset();
						Bitmap bmp = BitmapFactory.decodeStream(is, null, options);
						is.close();
						return bmp;
					}
				} catch (IOException | OutOfMemoryError e) {
					e.printStackTrace();
				} finally {
					if (is != null) try {
						is.close();
					} catch (IOException e) {
					}
				}
				return null;
			}

		});

		// Requests permission only when it is not granted and no rationale is expected. In every
		// other case, including not granted with a rationale expected, initApi runs straight away.
		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				&& !ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
		} else {
			initApi();
		}
	}

	static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 0x1000;

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_WRITE_STORAGE:
				// Runs whatever the grant result, so init also goes ahead when permission is
				// denied.
				initApi();
				break;
			default:
				break;
		}
	}

	void initApi() {
		// Cache directories are created before init starts.
		CacheEx.makeDirs();
		setMsg("请求初始化线程");
		Common.initApi(this, this);
	}

	@Override
	public void OnInitApi(String json) {
		// When there was welcome-page content, the app button slides in from one width to the
		// right with an overshoot, and the info panel slides down by its own height and is hidden.
		isInit = true;
		if (hasWel) {
			TranslateAnimation animButton = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0);
			animButton.setInterpolator(new OvershootInterpolator());
			animButton.setDuration(500);
			btApp.setVisibility(View.VISIBLE);
			btApp.startAnimation(animButton);

			TranslateAnimation animInfo = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 1);
			animInfo.setInterpolator(new DecelerateInterpolator());
			animInfo.setDuration(500);
			linInfo.startAnimation(animInfo);
			linInfo.setVisibility(View.INVISIBLE);
		}
		goMainAsync();
	}

	@Override
	public void onProgress(String message) {
		setMsg(message);
	}

	private void goMain() {
		if (!going) {
			// Set before startActivity so that later posts of mainRunnable cannot launch a second
			// MainActivity.
			going = true;
			System.out.println("welcome go main activity.");
			Intent intent = new Intent(this, MainActivity.class);
			if (Common.stringHasContent(mNumber)) intent.putExtra("number", mNumber);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	public View.OnClickListener goClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// A tap forces the move without waiting for init, the welcome page or the splash step.
			goMainAsync(true);
		}
	};

	private void goMainAsync() {
		goMainAsync(false);
	}

	// Proceeds once the welcome page, api init and splash ad are all done, or immediately when forced
	private void goMainAsync(boolean forceGo) {
		if ((isFinish && isInit && isSplash) || forceGo) {
			// Removing before posting keeps at most one mainRunnable queued, and posting lets the
			// move happen on a later message loop pass rather than inside the caller.
			mHandler.removeCallbacks(mainRunnable);
			mHandler.post(mainRunnable);
		}
	}
}
