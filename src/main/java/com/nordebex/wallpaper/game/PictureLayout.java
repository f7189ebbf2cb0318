/*
 * Builds the puzzle screen as stacked layers. From bottom to top they are a faded copy of the
 * picture, the grid of tile views, a hidden full-picture hint, a left status column (progress,
 * steps, time) and a right ranking column (user, best time, fewest steps). A Handler tick
 * refreshes the time label once a second from IRecode.getTime between startTime and stopTime. The
 * owner repositions tiles through reset and reads the grid bounds through getPuzzleArea.
 */
package com.nordebex.wallpaper.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nordebex.wallpaper.R;
import com.nordebex.wallpaper.controls.StrokeTextView;
import com.nordebex.wallpaper.library.Common;

@SuppressLint("ViewConstructor")
public class PictureLayout extends FrameLayout {

	private RelativeLayout layout;
	private ImageView tip;
	private ImageView background;
	/**
	 * text1, text3 and text2 form the left status column; text6, text5 and text4 form the right
	 * ranking column.
	 */
	private StrokeTextView text1, text2, text3, text4, text5, text6;
	/**
	 * Read only once, when setLayout fills text3, and still null at that point.
	 */
	String message = null;
	private Handler handler = new Handler();
	/**
	 * Each tick reposts itself after 1000 ms, so the loop continues until stopTime removes it.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			updateTime();
			handler.postDelayed(this, 1000);
		}

	};

	public PictureLayout(Context context, ImageView[][] view, int w, int h,
			IRecode r) {
		super(context);
		// Recode must be set before setLayout, which reads the time for the initial time label.
		this.Recode = r;
		setLayout(context, view, w, h);
		setBackgroundColor(Color.BLACK);
	}

	public interface IRecode {
		int getStep();

		int getTime();
	}

	private IRecode Recode;

	/**
	 * Returns true only when the hint's visibility actually changed, false when it was already in
	 * the requested state.
	 */
	public boolean showAll(boolean isAll) {
		int v = View.GONE;
		if (isAll) {
			v = View.VISIBLE;
		}
		if (tip.getVisibility() != v) {
			this.tip.setVisibility(v);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 停止计时
	 */
	public void stopTime() {
		handler.removeCallbacks(runnable);
	}

	/**
	 * 启动计时
	 */
	public void startTime() {
		// Removing any pending tick first keeps repeated startTime calls from running two loops at
		// once.
		handler.removeCallbacks(runnable);
		handler.postDelayed(runnable, 1000);
	}

	/**
	 * 更新时间
	 */
	public void updateTime() {
		this.text2.setText(String.format("时间：%1$s",
				Common.second2String(Recode.getTime())));
	}

	/**
	 * 更新时间
	 */
	public void updateTime(int time) {
		// Shows the given seconds without asking Recode, e.g. to display a fixed final time.
		this.text2.setText(String.format("时间：%1$s",
				Common.second2String(time)));
	}

	/**
	 * 更新进度和步数
	 * 
	 * @param mess
	 * @param sum
	 * @param step
	 */
	public void progress(int mess, int sum, int step) {
		if (getContext() != null) {
			this.text1.setText(String.format("进度：%d/%d", mess, sum));
			this.text3.setText(getContext().getString(R.string.stpecount, step));
		}
	}

	/**
	 * 显示排行
	 * 
	 * @param userName
	 * @param bestTime
	 * @param leastStpe
	 */
	public void showPaihang(String userName, String bestTime, String leastStpe) {
		Resources r = getResources();
		String s1 = r.getString(R.string.game_rank_user, userName);
		String s2 = r.getString(R.string.besttime,  bestTime);
		String s3 = r.getString(R.string.lessstpe, leastStpe);
		
		
		// A line with empty input is hidden but still gets its text set, so it reads correctly
		// once it is shown again.
		this.text6
		.setVisibility(TextUtils.isEmpty(userName) ? View.GONE : View.VISIBLE);
		this.text5
				.setVisibility(TextUtils.isEmpty(bestTime) ? View.GONE : View.VISIBLE);
		this.text4
				.setVisibility(TextUtils.isEmpty(leastStpe) ? View.GONE : View.VISIBLE);
		this.text6.setText(s1);
		this.text5.setText(s2);
		this.text4.setText(s3);

	}

	/**
	 * 重置
	 * 
	 * @param view
	 * @param w
	 * @param h
	 */
	public void reset(ImageView[][] view, int w, int h) {
		// The first call adds the tiles to the grid; later calls find children already present and
		// only move the tiles.
		boolean add = layout.getChildCount() > 0;

		for (int i = 0, c = view.length; i < c; i++) {
			for (int j = 0, d = view[i].length; j < d; j++) {
				ImageView img = view[i][j];
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) img.getLayoutParams();
				if (params == null)
					params = new RelativeLayout.LayoutParams(w, h);
				// Left and top margins place tile [i][j] at column j and row i, e.g. tiles of
				// 100x80 put view[2][3] at left 300, top 160.
				params.setMargins(w * j, h * i, 0, 0);

				if (add) {
					img.setLayoutParams(params);
				} else {
					img.setLayoutParams(params);
					layout.addView(img);
				}
			}
		}
	}

	/**
	 * 设置背景图
	 * 
	 * @param bmp
	 */
	public void setImageBitmap(Bitmap bmp) {
		background.setImageBitmap(bmp);
		tip.setImageBitmap(bmp);
	}

	/**
	 * Bounds of the tile grid in this layout's own coordinates.
	 */
	protected Rect getPuzzleArea() {
		Rect out = new Rect();
		layout.getHitRect(out);
		return out;
	}

	/**
	 * 设置布局
	 * 
	 * @param context
	 * @param view
	 * @param w
	 * @param h
	 */
	private void setLayout(Context context, ImageView[][] view, int w, int h) {
		layout = new RelativeLayout(context);
		layout.setPadding(0, 0, 0, 0);
		reset(view, w, h);
		FrameLayout.LayoutParams params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		layout.setLayoutParams(params);

		background = new ImageView(context);
		background.setScaleType(ScaleType.CENTER_CROP);
		background.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		// The integer overload takes 0 to 255, so 50 leaves the background at about a fifth of
		// full opacity.
		background.setAlpha(50);

		// Labels are white with a half-transparent black outline, since the alpha byte 0x7f is
		// about 50 percent.
		int inaColor = Color.WHITE, outColor = 0x7f000000;

		int six = 5;
		LinearLayout ll2 = new LinearLayout(context);
		ll2.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams lyp2 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lyp2.gravity = Gravity.START;
		ll2.setLayoutParams(lyp2);
		ll2.setPadding(six, six, 0, 0);
		text1 = new StrokeTextView(context);
		text1.setColor(inaColor, outColor);
		text3 = new StrokeTextView(context);
		text3.setColor(inaColor, outColor);
		text3.setText(message);

		text2 = new StrokeTextView(context);
		text2.setColor(inaColor, outColor);
		text2.setText(String.format("时间：%1$s",
				Common.second2String(Recode.getTime())));

		ll2.addView(text1);
		ll2.addView(text3);
		ll2.addView(text2);

		tip = new ImageView(context);
		tip.setScaleType(ScaleType.FIT_CENTER);
		// The hint covers the whole grid: columns times tile width by rows times tile height, e.g.
		// a 4x4 grid of 100x80 tiles gives 400x320.
		FrameLayout.LayoutParams params2 = new LayoutParams(view[0].length * w,
				view.length * h);
		params2.gravity = Gravity.CENTER;
		tip.setLayoutParams(params2);
		tip.setVisibility(GONE);
		tip.setBackgroundColor(0x00000000);

		LinearLayout ll1 = new LinearLayout(context);
		ll1.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams lyp3 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lyp3.gravity = Gravity.END;
		ll1.setLayoutParams(lyp3);
		ll1.setPadding(0, six, six, 0);

		text5 = new StrokeTextView(context);
		text5.setColor(inaColor, outColor);
		text4 = new StrokeTextView(context);
		text4.setColor(inaColor, outColor);
		text6 = new StrokeTextView(context);
		text6.setColor(inaColor, outColor);
		ll1.addView(text6);
		ll1.addView(text5);
		ll1.addView(text4);

		// The order of the addView calls sets the stacking: background lowest, then the tiles, the
		// hint over the tiles, and both text columns on top.
		addView(this.background);
		addView(layout);
		addView(tip);
		addView(ll2);
		addView(ll1);
	}
}
