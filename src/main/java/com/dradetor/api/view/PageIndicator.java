/*
 * Draws count dots centred horizontally, the one at index current in white and the rest in gray.
 * Each setter stores its value and invalidates the view so onDraw repaints.
 */
package com.dradetor.api.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 页码圆点：共count个，当前页为白色，其余为灰色，居中排列
 */
public class PageIndicator extends View {
	private int count;
	private int current;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIndicator(int count) {
		this.count = count;
		invalidate();
	}

	public void setCurrIndicator(int index) {
		this.current = index;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float r = getHeight() / 4f;
		float gap = r * 4;
		// The radius is a quarter of the height and centres are 4 r apart. For example, width 200
		// and height 20 give r 5, gap 20, and three dots at x 80, 100 and 120.
		float x = (getWidth() - gap * (count - 1)) / 2f;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == current ? Color.WHITE : Color.GRAY);
			canvas.drawCircle(x + gap * i, getHeight() / 2f, r, paint);
		}
	}
}
