package com.nordebex.wallpaper.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows the bitmap to crop, fitted and centred, with the HighlightViews over it. Touches move or
 * resize the highlight; while CropImageBase.mWaitingToPick is set they pick one of several.
 */
public class CropImageView extends ImageView {

	ArrayList<HighlightView> mHighlightViews = new ArrayList<HighlightView>();
	private HighlightView mMotionHighlightView = null;
	private float mLastX, mLastY;
	private int mMotionEdge;

	private Bitmap mBitmap;
	// Fits the bitmap into the view.
	private final Matrix mBaseMatrix = new Matrix();
	// Extra translation applied by center().
	private final Matrix mSuppMatrix = new Matrix();

	public CropImageView(Context context) {
		this(context, null);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * Shows bitmap; the base matrix is computed now if the view has a size, else at layout.
	 */
	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		mBitmap = bitmap;
		setImageBitmap(bitmap);
		if (getWidth() > 0) {
			computeBaseMatrix();
		}
		if (resetSupp) {
			mSuppMatrix.reset();
		}
		setImageMatrix(getImageMatrix());
	}

	/**
	 * Bitmap pixels to view pixels.
	 */
	@Override
	public Matrix getImageMatrix() {
		Matrix m = new Matrix(mBaseMatrix);
		m.postConcat(mSuppMatrix);
		return m;
	}

	public float getScale() {
		float[] values = new float[9];
		mSuppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Centres the bitmap in the view on the axes asked for.
	 */
	public void center(boolean horizontal, boolean vertical) {
		if (mBitmap == null) {
			return;
		}
		RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		getImageMatrix().mapRect(rect);
		float deltaX = 0, deltaY = 0;
		if (horizontal) {
			deltaX = (getWidth() - rect.width()) / 2 - rect.left;
		}
		if (vertical) {
			deltaY = (getHeight() - rect.height()) / 2 - rect.top;
		}
		mSuppMatrix.postTranslate(deltaX, deltaY);
		updateMatrix();
	}

	public void add(HighlightView hv) {
		mHighlightViews.add(hv);
		invalidate();
	}

	public void remove(HighlightView hv) {
		mHighlightViews.remove(hv);
		if (mMotionHighlightView == hv) {
			mMotionHighlightView = null;
		}
		invalidate();
	}

	private void computeBaseMatrix() {
		mBaseMatrix.reset();
		if (mBitmap == null || mBitmap.getWidth() == 0 || mBitmap.getHeight() == 0) {
			return;
		}
		float w = mBitmap.getWidth();
		float h = mBitmap.getHeight();
		float scale = Math.min(getWidth() / w, getHeight() / h);
		mBaseMatrix.postScale(scale, scale);
		mBaseMatrix.postTranslate((getWidth() - w * scale) / 2F, (getHeight() - h * scale) / 2F);
	}

	private void updateMatrix() {
		Matrix m = getImageMatrix();
		setImageMatrix(m);
		for (HighlightView hv : mHighlightViews) {
			hv.mMatrix.set(m);
			hv.invalidate();
		}
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mBitmap != null) {
			computeBaseMatrix();
			updateMatrix();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (HighlightView hv : mHighlightViews) {
			hv.draw(canvas);
		}
	}

	private CropImageBase owner() {
		return getContext() instanceof CropImageBase ? (CropImageBase) getContext() : null;
	}

	// Gives the focus to the first highlight under the touch.
	private void recomputeFocus(MotionEvent event) {
		for (HighlightView hv : mHighlightViews) {
			hv.setFocus(false);
		}
		for (HighlightView hv : mHighlightViews) {
			if (hv.getHit(event.getX(), event.getY()) != HighlightView.GROW_NONE) {
				hv.setFocus(true);
				break;
			}
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		CropImageBase crop = owner();
		if (crop == null || crop.mSaving) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (crop.mWaitingToPick) {
				recomputeFocus(event);
			} else {
				for (HighlightView hv : mHighlightViews) {
					int edge = hv.getHit(event.getX(), event.getY());
					if (edge != HighlightView.GROW_NONE) {
						mMotionEdge = edge;
						mMotionHighlightView = hv;
						mLastX = event.getX();
						mLastY = event.getY();
						hv.setMode(edge == HighlightView.MOVE ? HighlightView.ModifyMode.Move : HighlightView.ModifyMode.Grow);
						break;
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (crop.mWaitingToPick) {
				// The focused highlight becomes the crop; the others are hidden.
				for (HighlightView hv : mHighlightViews) {
					if (hv.hasFocus()) {
						crop.mCrop = hv;
						for (HighlightView other : mHighlightViews) {
							if (other != hv) {
								other.setHidden(true);
							}
						}
						crop.mWaitingToPick = false;
						invalidate();
						return true;
					}
				}
			} else if (mMotionHighlightView != null) {
				mMotionHighlightView.setMode(HighlightView.ModifyMode.None);
			}
			mMotionHighlightView = null;
			break;
		case MotionEvent.ACTION_MOVE:
			if (crop.mWaitingToPick) {
				recomputeFocus(event);
			} else if (mMotionHighlightView != null) {
				mMotionHighlightView.handleMotion(mMotionEdge, event.getX() - mLastX, event.getY() - mLastY);
				mLastX = event.getX();
				mLastY = event.getY();
			}
			break;
		}
		return true;
	}
}
