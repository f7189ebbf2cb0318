/*
 * Mutable position, scale (starting at 1) and angle of a model. set ignores updateScaleXY, scaleX
 * and scaleY. The package-private flags let GestureHandler read whether scale and angle may
 * change.
 */
package com.dradetor.api.v3.library;

/**
 * 模型在视图中的位置(x, y)、缩放和角度(弧度)
 */
public class DrawParams {
    private float x, y, scale = 1.0f, angle;
    boolean updateScale, updateAngle;

    /**
     * updateScale/updateAngle 表示手势可否改变缩放/角度；scaleXY、scaleX、scaleY 不使用
     */
    public void set(float x, float y, boolean updateScale, float scale, boolean updateScaleXY,
                    float scaleX, float scaleY, boolean updateAngle, float angle) {
        this.x = x;
        this.y = y;
        this.updateScale = updateScale;
        this.scale = scale;
        this.updateAngle = updateAngle;
        this.angle = angle;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getScale() {
        return scale;
    }

    public float getAngle() {
        return angle;
    }
}
