/*
 * A TextView with a height computed from its width. With a positive aspect, onMeasure substitutes
 * an exact height of width times aspect, so the text gets a fixed box whatever its length. Zero
 * measures normally. setAspect requests a layout only when given a different value.
 */
package com.nordebex.wallpaper.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AspectTextView extends TextView
{
	private double mAspect = 0;

	public AspectTextView(Context context)
	{
		super(context);
	}

	public AspectTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
	}

	public AspectTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
	}

	public void setAspect(double aspect)
	{
		if (aspect != mAspect)
		{
			mAspect = aspect;

			// 强行重置布局
			requestLayout();
		}
	}
	
	public double getAspect(){
		return mAspect;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Example: width 200 with aspect 0.25 gives height 50; a result like 50.9 would truncate
		// to 50.
		if (mAspect > 0)
		{
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = (int) (width * mAspect);

			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height,
					MeasureSpec.EXACTLY);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
