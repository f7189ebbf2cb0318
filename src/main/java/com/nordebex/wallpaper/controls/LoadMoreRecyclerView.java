package com.nordebex.wallpaper.controls;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView that asks its listener for more items whenever the last item is on screen after
 * a scroll or a layout. The listener drops calls while a load is running.
 */
public class LoadMoreRecyclerView extends RecyclerView
{
	public interface OnLoadMoreListener
	{
		void onLoadMore();
	}

	private OnLoadMoreListener mListener;

	public LoadMoreRecyclerView(Context context)
	{
		super(context);
	}

	public void setOnMoreListener(OnLoadMoreListener listener)
	{
		mListener = listener;
	}

	@Override
	public void onScrolled(int dx, int dy)
	{
		super.onScrolled(dx, dy);
		LayoutManager lm = getLayoutManager();
		if (mListener != null && lm instanceof LinearLayoutManager && lm.getItemCount() > 0
				&& ((LinearLayoutManager) lm).findLastVisibleItemPosition() >= lm.getItemCount() - 1)
		{
			mListener.onLoadMore();
		}
	}
}
