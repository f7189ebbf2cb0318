// Stand-in for the pull-to-refresh library's PullToRefreshBase: the refreshable view under a text header; pulling down at the top past the header's height and letting go calls the OnRefreshListener.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/** The header's texts while pulling, past the release point, and while refreshing. */
	public static class LoadingLayoutProxy {
		CharSequence pull = "下拉刷新", release = "松开刷新", refreshing = "正在刷新";

		public void setPullLabel(CharSequence label) {
			pull = label;
		}

		public void setReleaseLabel(CharSequence label) {
			release = label;
		}

		public void setRefreshingLabel(CharSequence label) {
			refreshing = label;
		}
	}

	private final T mRefreshableView;
	private final TextView mHeader;
	private final LoadingLayoutProxy mLabels = new LoadingLayoutProxy();
	private final int mHeaderHeight, mTouchSlop;
	private OnRefreshListener<T> mOnRefreshListener;
	private float mInitialY;
	private boolean mBeingDragged, mRefreshing;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mHeaderHeight = (int) (60 * getResources().getDisplayMetrics().density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setVisibility(GONE);
		// The header is a plain TextView showing only the labels, where the library's loading
		// layout also has an image and progress indicator.
		super.addView(mHeader, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		mRefreshableView = createRefreshableView(context);
		super.addView(mRefreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	/**
	 * Unlike the library, whose createRefreshableView also receives the AttributeSet, this stub
	 * passes only the Context, so layout attributes never reach the refreshable view.
	 */
	protected abstract T createRefreshableView(Context context);

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public LoadingLayoutProxy getLoadingLayoutProxy() {
		return mLabels;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public final void onRefreshComplete() {
		mRefreshing = false;
		showHeader(0, null);
	}

	/** Children from a layout file go into the refreshable view. */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		((ViewGroup) mRefreshableView).addView(child, index, params);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return track(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		track(ev);
		return true;
	}

	private boolean track(MotionEvent ev) {
		float pulled = (ev.getY() - mInitialY) / 2;
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mInitialY = ev.getY();
				mBeingDragged = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Only a pull down from the top starts a drag here; the library's other pull
				// modes, such as pulling from the end, are absent.
				if (!mBeingDragged && !mRefreshing && pulled * 2 > mTouchSlop && mRefreshableView.getScrollY() == 0)
					mBeingDragged = true;
				if (mBeingDragged)
					showHeader((int) pulled, pulled >= mHeaderHeight ? mLabels.release : mLabels.pull);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!mBeingDragged) break;
				mBeingDragged = false;
				if (ev.getActionMasked() == MotionEvent.ACTION_UP && pulled >= mHeaderHeight && mOnRefreshListener != null) {
					mRefreshing = true;
					showHeader(mHeaderHeight, mLabels.refreshing);
					mOnRefreshListener.onRefresh(this);
				} else {
					onRefreshComplete();
				}
				return true;
		}
		return mBeingDragged;
	}

	private void showHeader(int height, CharSequence label) {
		mHeader.getLayoutParams().height = Math.max(height, 0);
		mHeader.setText(label);
		mHeader.setVisibility(height > 0 ? VISIBLE : GONE);
		mHeader.requestLayout();
	}
}
