/*
 * Custom view that draws a DiyModel's decorated bitmap, scaled to fit inside a 40-pixel margin and
 * centered. Touch events go to a GestureHandler built with this view as its callback. The callback
 * methods return the model, fill DrawParams with its center, scale and angle in view pixels, and
 * write changed params back in model units. The scale factor from computeLayout links these
 * conversions. The view registers as the model's listener and redraws on each change.
 */
package com.dradetor.api.v3.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dradetor.api.v3.library.DrawParams;
import com.dradetor.api.v3.library.GestureHandler;
import com.dradetor.api.v3.library.RenderContext;
import com.dradetor.api.v3.library.ViewCallback;

public class DiyView extends View implements ViewCallback, DiyModel.OnDiyModelChangedListener {

    private DiyModel model;
	/**
	 * Factor from model units to view pixels; it stays 0 until computeLayout runs with a model
	 * set.
	 */
	private float scale;
    private GestureHandler gestureHandler = new GestureHandler(this);
	private Rect sourceRect = new Rect();
	private Rect targetRect = new Rect();

	public DiyView(Context context) {
		this(context, null);
	}

	public DiyView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DiyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


    // 四周留出40像素边距, 按比例缩放并居中
    private void computeLayout(int w, int h) {
	    // Without a model, scale and both rects keep their old values; setDiyModel runs this again
	    // once a model is given.
	    if(model == null) return;
        int dw = model.getWidth();
        int dh = model.getHeight();

        float scaleX = (float) (w - 2 * 40) / dw;
        float scaleY = (float) (h - 2 * 40) / dh;
        scale = Math.min(scaleX, scaleY);

        int mappedW = (int) (dw * scale);
        int mappedH = (int) (dh * scale);

        int tw = w - 2 * 40;
        int th = h - 2 * 40;

        // Example: for a 1080x1920 view and a 500x1000 model, scaleX is 2.0 and scaleY is 1.84, so
        // scale is 1.84, the mapped size is 920x1840, tdx is 40 and tdy is 0, and targetRect
        // becomes (80, 40, 1000, 1880).
        int tdx = (tw - mappedW) / 2;
        int tdy = (th - mappedH) / 2;

	    sourceRect.set(0, 0, dw, dh);
	    targetRect.set(tdx + 40, tdy + 40, tw - tdx + 40, th - tdy + 40);
    }

    @Override
    public Object resolveModel(RenderContext renderContext) {
        return findModel(renderContext);
    }

    @Override
    public void onModelChanged(DiyModel model) {
        invalidate();
    }

    public void prepareModel(DiyModel model, RenderContext renderContext) {
    }

    public void drawModel(DiyModel model, DrawParams params) {
        // Center and scale are multiplied by the view scale, and the value in rotate is the model
        // scale times the view scale. The angle passes unchanged, since scaling does not affect
        // it.
        float dw = model.getCenterX() * scale;
        float dh = model.getCenterY() * scale;
        boolean fit = true;
        float rotate = model.getScale() * scale;
        boolean clipRound = false;
        float anchorX = 1.0f;
        float anchorY = 1.0f;
        boolean keepAutoWidth = true;

        params.set(dw, dh, fit, rotate, clipRound, anchorX, anchorY, keepAutoWidth, model.getAngle());
    }

    @Override
    public void prepareModel(Object model, RenderContext renderContext) {
        // A non-DiyModel argument throws ClassCastException here and in the other Object
        // overloads.
        prepareModel((DiyModel) model, renderContext);
    }

    @Override
    public void drawModel(Object model, DrawParams params) {
        drawModel((DiyModel) model, params);
    }

    public boolean updateBounds(DiyModel model, DrawParams params, RenderContext renderContext) {
        // 将视图坐标换算回模型坐标
        model.setPos(params.getX() / scale, params.getY() / scale, params.getScale() / scale, params.getAngle());
        return true;
    }

    @Override
    public boolean updateBounds(Object model, DrawParams params, RenderContext renderContext) {
        return updateBounds((DiyModel) model, params, renderContext);
    }

    public DiyModel findModel(RenderContext rc) {
        // A model whose bitmap is still null counts as absent.
        if (model == null) return null;

        if(model.getBitmap() == null) return null;

        return model;
    }

    public DiyModel getDiyModel() {
        return model;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(model != null) {
            // The field still refers to the destroyed model after detaching.
            model.destroy();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
	    if(model == null) return;
	    canvas.drawBitmap(model.decorateImage(false), sourceRect, targetRect, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
	    computeLayout(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureHandler.onTouchEvent(event);
    }

    public void setDiyModel(DiyModel model) {
        this.model = model;
	    if(this.model != null) {
		    this.model.setListener(this);
	    }
	    // Before the first layout the width and height are 0; onSizeChanged recomputes once the
	    // real size is known.
	    computeLayout(getWidth(), getHeight());
	    invalidate();
    }
}
