package com.nordebex.wallpaper.cropimage;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;

/**
 * The crop rectangle drawn over a CropImageView. mCropRect is in bitmap pixels; mMatrix maps it
 * to view pixels. It can be moved inside the image and grown or shrunk from its edges.
 */
public class HighlightView {

	public static final int GROW_NONE = 1;
	public static final int GROW_LEFT_EDGE = 2;
	public static final int GROW_RIGHT_EDGE = 4;
	public static final int GROW_TOP_EDGE = 8;
	public static final int GROW_BOTTOM_EDGE = 16;
	public static final int MOVE = 32;

	enum ModifyMode {
		None, Move, Grow
	}

	// Default smallest crop side in bitmap pixels, used when no minimum is given.
	private static final float MIN_SIZE = 25F;

	private final View mContext;
	Matrix mMatrix;
	Rect mDrawRect;
	private RectF mCropRect;
	private RectF mImageRect;
	private Rect mMin;
	private boolean mCircle;
	private boolean mMaintainAspectRatio;
	private float mInitialAspectRatio;
	private boolean mIsFocused;
	private boolean mHidden;
	private ModifyMode mMode = ModifyMode.None;

	private final Paint mFocusPaint = new Paint();
	private final Paint mNoFocusPaint = new Paint();
	private final Paint mOutlinePaint = new Paint();

	public HighlightView(View context) {
		mContext = context;
	}

	/**
	 * min, when not null, is the smallest crop size in bitmap pixels.
	 */
	public void setup(Matrix m, Rect imageRect, RectF cropRect, Rect min, boolean circle, boolean maintainAspectRatio) {
		mMatrix = new Matrix(m);
		mCropRect = cropRect;
		mImageRect = new RectF(imageRect);
		mMin = min;
		mCircle = circle;
		mMaintainAspectRatio = circle || maintainAspectRatio;
		mInitialAspectRatio = mCropRect.width() / mCropRect.height();
		mDrawRect = computeLayout();

		mFocusPaint.setARGB(125, 50, 50, 50);
		mNoFocusPaint.setARGB(125, 50, 50, 50);
		mOutlinePaint.setStrokeWidth(3F);
		mOutlinePaint.setStyle(Paint.Style.STROKE);
		mOutlinePaint.setAntiAlias(true);
		mOutlinePaint.setColor(0xFFFF8A00);
		mMode = ModifyMode.None;
	}

	public boolean hasFocus() {
		return mIsFocused;
	}

	public void setFocus(boolean f) {
		mIsFocused = f;
	}

	public void setHidden(boolean hidden) {
		mHidden = hidden;
	}

	void setMode(ModifyMode mode) {
		if (mode != mMode) {
			mMode = mode;
			mContext.invalidate();
		}
	}

	void draw(Canvas canvas) {
		if (mHidden || mDrawRect == null) {
			return;
		}
		Path path = new Path();
		if (mCircle) {
			path.addOval(new RectF(mDrawRect), Path.Direction.CW);
		} else {
			path.addRect(new RectF(mDrawRect), Path.Direction.CW);
		}
		if (mIsFocused) {
			// Dims everything outside the crop.
			Rect viewDrawingRect = new Rect();
			mContext.getDrawingRect(viewDrawingRect);
			canvas.save();
			canvas.clipPath(path, Region.Op.DIFFERENCE);
			canvas.drawRect(viewDrawingRect, mFocusPaint);
			canvas.restore();
			mOutlinePaint.setColor(mMode == ModifyMode.None ? 0xFFFF8A00 : 0xFFFFFFFF);
		} else {
			mOutlinePaint.setColor(0xFF000000);
		}
		canvas.drawPath(path, mOutlinePaint);
	}

	/**
	 * Which edges (or MOVE, inside) the view point x,y touches, within a 20 px margin.
	 */
	int getHit(float x, float y) {
		Rect r = computeLayout();
		final float hysteresis = 20F;
		int retval = GROW_NONE;

		boolean verticalCheck = (y >= r.top - hysteresis) && (y < r.bottom + hysteresis);
		boolean horizCheck = (x >= r.left - hysteresis) && (x < r.right + hysteresis);

		if ((Math.abs(r.left - x) < hysteresis) && verticalCheck) {
			retval |= GROW_LEFT_EDGE;
		}
		if ((Math.abs(r.right - x) < hysteresis) && verticalCheck) {
			retval |= GROW_RIGHT_EDGE;
		}
		if ((Math.abs(r.top - y) < hysteresis) && horizCheck) {
			retval |= GROW_TOP_EDGE;
		}
		if ((Math.abs(r.bottom - y) < hysteresis) && horizCheck) {
			retval |= GROW_BOTTOM_EDGE;
		}
		if (retval == GROW_NONE && r.contains((int) x, (int) y)) {
			retval = MOVE;
		}
		return retval;
	}

	/**
	 * Applies a finger move of dx,dy view pixels to the edges given by edge (a getHit result).
	 */
	void handleMotion(int edge, float dx, float dy) {
		Rect r = computeLayout();
		if (edge == GROW_NONE || r.width() == 0 || r.height() == 0) {
			return;
		}
		// View pixels to bitmap pixels.
		float xDelta = dx * (mCropRect.width() / r.width());
		float yDelta = dy * (mCropRect.height() / r.height());
		if (edge == MOVE) {
			moveBy(xDelta, yDelta);
		} else {
			if (((GROW_LEFT_EDGE | GROW_RIGHT_EDGE) & edge) == 0) {
				xDelta = 0;
			}
			if (((GROW_TOP_EDGE | GROW_BOTTOM_EDGE) & edge) == 0) {
				yDelta = 0;
			}
			growBy((((edge & GROW_LEFT_EDGE) != 0) ? -1 : 1) * xDelta,
					(((edge & GROW_TOP_EDGE) != 0) ? -1 : 1) * yDelta);
		}
	}

	void moveBy(float dx, float dy) {
		mCropRect.offset(dx, dy);
		// Keeps the crop inside the image.
		mCropRect.offset(Math.max(0, mImageRect.left - mCropRect.left), Math.max(0, mImageRect.top - mCropRect.top));
		mCropRect.offset(Math.min(0, mImageRect.right - mCropRect.right), Math.min(0, mImageRect.bottom - mCropRect.bottom));
		invalidate();
		mContext.invalidate();
	}

	/**
	 * Grows (or shrinks, when negative) each side by dx and dy, about the centre.
	 */
	void growBy(float dx, float dy) {
		if (mMaintainAspectRatio) {
			if (dx != 0) {
				dy = dx / mInitialAspectRatio;
			} else if (dy != 0) {
				dx = dy * mInitialAspectRatio;
			}
		}
		RectF r = new RectF(mCropRect);
		if (dx > 0F && r.width() + 2 * dx > mImageRect.width()) {
			dx = (mImageRect.width() - r.width()) / 2F;
			if (mMaintainAspectRatio) {
				dy = dx / mInitialAspectRatio;
			}
		}
		if (dy > 0F && r.height() + 2 * dy > mImageRect.height()) {
			dy = (mImageRect.height() - r.height()) / 2F;
			if (mMaintainAspectRatio) {
				dx = dy * mInitialAspectRatio;
			}
		}
		r.inset(-dx, -dy);

		float minW = mMin != null ? mMin.width() : MIN_SIZE;
		float minH = mMin != null ? mMin.height() : MIN_SIZE;
		if ((dx < 0F && r.width() < minW) || (dy < 0F && r.height() < minH)) {
			return;
		}

		if (r.left < mImageRect.left) {
			r.offset(mImageRect.left - r.left, 0F);
		} else if (r.right > mImageRect.right) {
			r.offset(-(r.right - mImageRect.right), 0F);
		}
		if (r.top < mImageRect.top) {
			r.offset(0F, mImageRect.top - r.top);
		} else if (r.bottom > mImageRect.bottom) {
			r.offset(0F, -(r.bottom - mImageRect.bottom));
		}

		mCropRect.set(r);
		invalidate();
		mContext.invalidate();
	}

	/**
	 * The crop in bitmap pixels.
	 */
	public Rect getCropRect() {
		return new Rect((int) mCropRect.left, (int) mCropRect.top, (int) mCropRect.right, (int) mCropRect.bottom);
	}

	private Rect computeLayout() {
		RectF r = new RectF(mCropRect);
		mMatrix.mapRect(r);
		return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
	}

	/**
	 * Recomputes the view rectangle after mCropRect or mMatrix changed.
	 */
	void invalidate() {
		mDrawRect = computeLayout();
	}
}
