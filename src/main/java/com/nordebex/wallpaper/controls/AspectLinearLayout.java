/*
 * A LinearLayout that derives its height from its width. If the aspect is positive, onMeasure
 * passes an exact height of width times aspect to the normal LinearLayout measuring. With zero it
 * measures as usual. setAspect triggers a new layout only when the value actually changes.
 */
package com.nordebex.wallpaper.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AspectLinearLayout extends LinearLayout {
	private double mAspect = 0;

	public AspectLinearLayout(Context context) {
		super(context);
	}

	public AspectLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public AspectLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}

	public void setAspect(double aspect) {
		if (aspect != mAspect) {
			mAspect = aspect;

			// 强行重置布局
			requestLayout();
		}
	}
	public double getAspect(){
		return mAspect;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: width 720 with aspect 1.5 gives height 1080; the width spec's mode is ignored
		// and only its size is used.
		if (mAspect > 0) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = (int) (width * mAspect);

			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height,
					MeasureSpec.EXACTLY);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
