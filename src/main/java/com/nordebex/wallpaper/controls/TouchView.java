/*
 * Draws one Drawable that the user can pan with one finger and zoom with two, and also zoom
 * through scaleUp and scaleDown. On the first draw, and after reset, the image is scaled to cover
 * the view and centred. After that, point holds the translation and scale the zoom factor; touch
 * handling changes both and onDraw applies them. The listener gets onChanged(true) on any pan or
 * zoom and onChanged(false) on reset.
 */
package com.nordebex.wallpaper.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import java.util.EventListener;

public class TouchView extends View {

	/**
	 * NONE, DRAG and ZOOM are gesture modes; BIGGER and SMALLER are step directions for setScale.
	 */
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private static final int BIGGER = 3;
	private static final int SMALLER = 4;

	private int mode = NONE;
	private float scale = 1.0f;
	private float beforeLenght;
	private float afterLenght;
	private int bitmapWidth;
    private int bitmapHeight;

	private Drawable mDrawable = null;

	/**
	 * Each step changes the scale by 10 percent, clamped between 0.2 and 5.
	 */
	private final float scaleSpeed = 0.1f;
	private final float minScale = 0.2f;
	private final float maxScale = 5f;

	private PointF point = new PointF(0, 0);
	/**
	 * The last finger position, used to turn drag moves into deltas.
	 */
	private PointF temp = new PointF(-1, -1);

	private boolean isfirst = true;

	private OnChangedListener mListener = null;

	public TouchView(Context context) {
		super(context);
	}

	public TouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Needs a non-null drawable. Its intrinsic size becomes the draw bounds. isfirst is not reset
	 * here, so a new drawable keeps the current offset and scale until reset is called.
	 */
	public void setImageDrawable(Drawable drawabele) {
		this.mDrawable = drawabele;
		this.bitmapWidth = this.mDrawable.getIntrinsicWidth();
		this.bitmapHeight = this.mDrawable.getIntrinsicHeight();
	}
	
	public void setListener(OnChangedListener listener) {
		this.mListener = listener;
	}

	public void setImageResource(int id) {
		setImageDrawable(this.getContext().getResources().getDrawable(id));
	}

	public void reset() {
		this.isfirst = true;
		invalidate();
		if (this.mListener != null) {
			this.mListener.onChanged(false);
		}
	}

	public void scaleUp() {
		this.setScale(this.scale, BIGGER);
		this.invalidate();
	}

	public void scaleDown() {
		this.setScale(this.scale, SMALLER);
		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Cover fit: for a 1080x1920 view and a 1000x1000 image, scaleWidth is 1.08 and
		// scaleHeight is 1.92, so the scale is 1.92. Because the scale pivots on the image centre,
		// the first term cancels that shift: point.x = 460 + (1080 - 1920) / 2 = 40, which puts
		// the scaled left edge at 40 + 500 - 960 = -420, centred.
		if (isfirst) {
			isfirst = false;
			float scaleWidth = this.getWidth() * 1.0f / bitmapWidth;
			float scaleHeight = this.getHeight() * 1.0f / bitmapHeight;
			this.scale = Math.max(scaleWidth, scaleHeight);

			point.x = -(this.bitmapWidth - this.bitmapWidth * scale) / 2 + (this.getWidth() - this.bitmapWidth * scale) / 2;
			point.y = -(this.bitmapHeight - this.bitmapHeight * scale) / 2 + (this.getHeight() - this.bitmapHeight * scale) / 2;
		}
		canvas.save();
		mDrawable.setBounds(0, 0, bitmapWidth, bitmapHeight);
		canvas.translate(point.x, point.y);
		// The scale pivots on the image centre, not on the origin.
		canvas.scale(scale, scale, this.bitmapWidth / 2, this.bitmapHeight / 2);
		mDrawable.draw(canvas);
		canvas.translate(-point.x, -point.y);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking the action lets second-finger down and up events match their cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			this.mode = DRAG;
			this.temp.set(event.getX(), event.getY());
			if (event.getPointerCount() == 2) {
				this.beforeLenght = this.spacing(event);
  		    }
			break;

		case MotionEvent.ACTION_MOVE:

			if (this.mode == DRAG) {
				float x = event.getX();
				float y = event.getY();
				// Moves by the delta since the last event, then updates temp so the next move is
				// also relative.
				this.point.offset(x - this.temp.x, y - this.temp.y);
				this.temp.set(x, y);
				if (this.mListener != null) {
					this.mListener.onChanged(true);
				}
			} else if (this.mode == ZOOM) {
				// Fingers closer than 10 px are ignored. A spread change above 5 px gives one 10
				// percent step, for example 100 to 106 px zooms in. The baseline then resets, so
				// each further step needs another 5 px.
				if (this.spacing(event) > 10f) {
					this.afterLenght = this.spacing(event);
					float gapLenght = this.afterLenght - this.beforeLenght;
					if (gapLenght == 0) {
						break;
					} else if (Math.abs(gapLenght) > 5f) {
						if (gapLenght > 0) {
							this.setScale(this.scale, BIGGER);
						} else {
							this.setScale(this.scale, SMALLER);
						}
						this.beforeLenght = this.afterLenght;
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			this.mode = NONE;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (this.spacing(event) > 10f) {
				this.mode = ZOOM;
				this.beforeLenght = this.spacing(event);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting a second finger ends the gesture, so the remaining finger does not drag
			// until a new down.
			this.mode = NONE;
			break;
		}
		this.invalidate();
		return true;
	}

	/**
	 * Steps multiply: 1.0 becomes 1.1 going up or 0.9 going down; after that the result is clamped
	 * to the allowed range.
	 */
	private void setScale(float temp, int flag) {
		if (this.mListener != null) {
			this.mListener.onChanged(true);
		}
		if (flag == BIGGER) {
			this.scale *= 1 + this.scaleSpeed;
		} else if (flag == SMALLER) {
			this.scale *= 1 - this.scaleSpeed;
		}
		if (this.scale > this.maxScale) {
			this.scale = this.maxScale;
		} else if (this.scale < this.minScale) {
			this.scale = this.minScale;
		}
	}

	/**
	 * Distance between the first two pointers, so the event must carry at least two.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	public interface OnChangedListener extends EventListener {

		void onChanged(boolean hasChanged);

	}

}
