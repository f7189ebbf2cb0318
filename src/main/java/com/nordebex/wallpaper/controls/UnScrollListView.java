package com.nordebex.wallpaper.controls;

import android.content.Context;
import android.widget.ListView;

/**
 * ListView that is as tall as all its rows, for use inside another scrolling view.
 */
public class UnScrollListView extends ListView
{
	public UnScrollListView(Context context)
	{
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
