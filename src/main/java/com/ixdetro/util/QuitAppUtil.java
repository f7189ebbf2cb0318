/*
 * Implements exit on a second back press for an activity. Each quitApp call records the press time
 * in static state, and a second press within one second finishes the activity through quit. On a
 * first press it shows a toast. When the online config does not mask this channel and an ad is
 * available, it shows a quit-ad dialog instead, whose buttons either exit or open the ad.
 * pressBackTime, quitCount and mDialog are static, so presses from every caller count together.
 */
package com.ixdetro.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixdetro.ad.bean.ixdetro.AdBean;
import com.ixdetro.picasso.dialog.CustomAlertDialog;
import com.ixdetro.picasso.util.AdUtil;
import com.ixdetro.picasso.util.UmengOnlineUtil;
import com.nordebex.wallpaper.R;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

/**
 * Tip:按两次返回键退出应用，可在退出前展示广告对话框
 */
public class QuitAppUtil {

	/**
	 * Wall-clock millis of the latest back press. It starts at 0, so the first press always comes
	 * more than a second later and resets the count.
	 */
	private static Long pressBackTime = 0l;

	/**
	 * Presses counted in the current one-second window; a value of 1 at the next press means exit.
	 */
	private static int quitCount = 0;

	/**
	 * Holds the shown ad dialog so the image click listener, attached after show, can dismiss it.
	 */
	private static CustomAlertDialog mDialog = null;

	/**
	 * Returns true when the quit ad must be suppressed: the config value is missing, contains
	 * "all,", or contains this channel followed by a comma. For example, "a,b," masks channel "b"
	 * but not "c". Matching is by substring, so each entry needs its trailing comma.
	 */
	private static boolean markQuitAd(Context ctx) {
		String mask_channels = UmengOnlineUtil.getConfigParam(ctx,
				"quit_ad_mask_channel_new");
		if (mask_channels == null) {
			return true;
		}
		if (mask_channels.contains("all,")) {
			return true;
		}
		if (mask_channels.contains(CtxUtil.getUmengChannel(ctx) + ",")) {
			return true;
		}
		return false;
	}

	public static void quitApp(final Activity ctx, final boolean hasDialog,
			final QuitAppListener listener) {
		// A gap over 1000 ms starts a new window. Presses at 0 ms and 800 ms exit, while presses
		// at 0 ms and 1500 ms show the prompt twice.
		if (Calendar.getInstance().getTimeInMillis() - pressBackTime > 1000l) {
			quitCount = 0;
		}
		pressBackTime = Calendar.getInstance().getTimeInMillis();

		if (quitCount == 1) {
			QuitAppUtil.quit(ctx, listener);
		} else {
			// With hasDialog set, the press only clears the stored dialog and returns before the
			// count is incremented, so it does not arm the exit.
			if (hasDialog) {
				mDialog = null;
				return;
			}
			String msg = ctx.getResources().getString(R.string.pressed_back_quit);
			// Nothing is shown for an activity already finishing, but the press is still counted
			// below.
			if (!ctx.isFinishing()) {
				if (markQuitAd(ctx)) {
					ToastUtil.showToast(ctx, msg);
				} else {
					// False means no ad or a failure while showing, so the plain toast is used
					// instead.
					if (!showQuitDialog(ctx, listener)) {
						ToastUtil.showToast(ctx, msg);
					}
				}
			}

		}
		quitCount++;
	}

	/**
	 * Returns true once the dialog is shown and its exposure recorded; a null ad, or any Exception
	 * or Error, returns false.
	 */
	private static boolean showQuitDialog(final Activity ctx, final QuitAppListener listener) {
		final int position = AdUtil.adQuitIndex();
		final AdBean advItem = AdUtil.getAd(position, AdUtil.AdType.QUIT, null);
		if (advItem == null) {
			return false;
		}
		try {
			MobclickAgent.onEvent(ctx, "quit_banner_ad_show_count");
			showQuitAdDialog(ctx, listener, advItem, position);
			AdUtil.analyticsShow(ctx, advItem, position);
			// 曝光计数
			AdUtil.showAd(position, advItem);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return false;
	}

	private static void showQuitAdDialog(final Activity ctx, final QuitAppListener listener,
			final AdBean advItem, final int position) {
		if (advItem == null || advItem.getMaterialBean() == null) {
			return;
		}

		LayoutInflater inflater = LayoutInflater.from(ctx);
		View view = inflater.inflate(R.layout.ad_quit_view, null);
		// Zero material sizes fall back to 480x320. Height is the dialog width divided by the
		// aspect ratio: a 600x300 ad has rate 2.0, so a 540 px dialog width gives a 540x270 image
		// area.
		int w = advItem.getMaterialBean().getW();
		int h = advItem.getMaterialBean().getH();

		if (w == 0) {
			w = 480;
		}
		if (h == 0) {
			h = 320;
		}

		float rate = (float) w / (float) h;
		int width = ctx.getResources().getDimensionPixelSize(R.dimen.dialog_width);

		view.setLayoutParams(new LinearLayout.LayoutParams(width, (int) (width / rate)));
		final ImageView adImage = (ImageView) view.findViewById(R.id.ad_iv);
		GlideUtil.loadImage(ctx, advItem.getMaterialBean().getImg(), adImage);

		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(ctx);
		builder.setMessage(R.string.quit_ad_msg);
		builder.setViewInWidtherSpeace(view);
		builder.setNegativeButtonSelected(true);
		builder.setCancelWithTouchOutside(true);
		builder.setPositiveButton(R.string.quit_exit, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				MobclickAgent.onEvent(ctx, "quit_banner_exit_count");

				dialog.dismiss();
				quit(ctx, listener);
			}
		});
		builder.setNegativeButton(advItem.isApk() ? R.string.download : R.string.quit_browse,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						MobclickAgent.onEvent(ctx, "quit_banner_browser_count");

						// Reset so the back press after browsing the ad starts a fresh exit
						// window.
						quitCount = 0;
						dialog.dismiss();
						AdUtil.adClickAction(ctx, advItem, position,null);
					}
				});

		// Assigned before the image click listener below can read it.
		mDialog = builder.show();

		adImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				AdUtil.adClickAction(ctx, advItem, position,null);
			}
		});
	}


	/**
	 * The listener runs before finish, while the activity is still alive.
	 */
	private static void quit(Activity ctx, QuitAppListener listener) {
		if (listener != null) {
			listener.quitApp(ctx);
		}
		ctx.finish();
	}

	public interface QuitAppListener {
		public void quitApp(Context ctx);

	}
}
