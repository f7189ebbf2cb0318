/*
 * Turns touch events into moves, scales and rotations of one model supplied by a ViewCallback. On
 * the first finger down it asks the callback for a model and snapshots both the model's state and
 * the touch. Each move then sets params to that snapshot plus the change since, and passes them to
 * updateBounds. Adding or lifting a finger retakes the snapshot, so the model continues from where
 * it is instead of jumping. The last finger up, or a cancel, releases the model.
 */
package com.dradetor.api.v3.library;

import android.view.MotionEvent;

/**
 * 单指拖动，双指缩放和旋转。每当手指数变化时，从模型当前的状态重新开始计算。
 */
public class GestureHandler {
    private final ViewCallback callback;
    private final RenderContext touch = new RenderContext();
    private final RenderContext startTouch = new RenderContext();
    private final DrawParams start = new DrawParams();
    private final DrawParams params = new DrawParams();
    private Object model;

    public GestureHandler(ViewCallback callback) {
        this.callback = callback;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // On a pointer-up the lifting finger is skipped, so the snapshot taken in restart holds
        // only the fingers that remain.
        touch.set(event, action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                model = callback.resolveModel(touch);
                if (model == null) return false;
                callback.prepareModel(model, touch);
                restart();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                if (model != null) restart();
                break;
            case MotionEvent.ACTION_MOVE:
                if (model != null && touch.count > 0) {
                    float scale = start.getScale();
                    float angle = start.getAngle();
                    // Scale and angle change only while two fingers are down both now and at the
                    // snapshot. For example, start scale 1 with fingers 100 px apart that spread
                    // to 150 px gives scale 1.5.
                    if (touch.count == 2 && startTouch.count == 2) {
                        if (start.updateScale && startTouch.distance > 0) {
                            scale *= touch.distance / startTouch.distance;
                        }
                        if (start.updateAngle) {
                            angle += touch.angle - startTouch.angle;
                        }
                    }
                    // Translation follows the finger midpoint: start x 50, snapshot midpoint 200
                    // and current midpoint 230 give x 80.
                    params.set(start.getX() + touch.x - startTouch.x, start.getY() + touch.y - startTouch.y,
                            start.updateScale, scale, false, scale, scale, start.updateAngle, angle);
                    callback.updateBounds(model, params, touch);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (model != null) {
                    model = null;
                    callback.prepareModel(null, touch);
                }
                break;
        }
        // True while a model is held; false when none was found or it has been released.
        return model != null;
    }

    /**
     * Reads the model's current state into start through drawModel, then copies the current touch,
     * so later moves are measured from this moment.
     */
    private void restart() {
        callback.drawModel(model, start);
        startTouch.set(touch);
    }
}
