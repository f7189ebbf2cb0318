package com.nordebex.wallpaper.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page, with the current page's dot filled.
 */
public class CircleFlowIndicator extends View
{
	private int mCount = 0;
	private int mCurrent = 0;
	private final float mRadius;
	private final Paint mActive = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mInactive = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleFlowIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mRadius = 3 * getResources().getDisplayMetrics().density;
		mActive.setColor(0xFFFFFFFF);
		mInactive.setColor(0x80FFFFFF);
	}

	public void setCount(int count)
	{
		mCount = count;
		requestLayout();
		invalidate();
	}

	public void scrolled(int position)
	{
		mCurrent = position;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Each dot takes two diameters, the gap included.
		int width = (int) (mCount * mRadius * 4) + getPaddingLeft() + getPaddingRight();
		int height = (int) (mRadius * 2) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float step = mRadius * 4;
		float x = (getWidth() - getPaddingLeft() - getPaddingRight() - mCount * step) / 2 + getPaddingLeft() + step / 2;
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < mCount; i++)
		{
			canvas.drawCircle(x + i * step, y, mRadius, i == mCurrent ? mActive : mInactive);
		}
	}
}
