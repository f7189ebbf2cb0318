package com.nordebex.wallpaper.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose height follows its width times the height ratio. A ratio of 0 or less keeps
 * normal measuring.
 */
public class ImageXView extends ImageView
{
	private double mHeightRatio = 0;

	public ImageXView(Context context)
	{
		super(context);
	}

	public ImageXView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setHeightRatio(double ratio)
	{
		if (ratio != mHeightRatio)
		{
			mHeightRatio = ratio;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (mHeightRatio > 0)
		{
			int width = MeasureSpec.getSize(widthMeasureSpec);
			setMeasuredDimension(width, (int) (width * mHeightRatio));
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
