package com.nordebex.wallpaper.game.flipcard;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about the vertical axis through (pivotX, pivotY), given as fractions of the view's
 * size. Past 90 degrees the view shows its other side, so it is drawn turned by 180 less and
 * never appears mirrored. The listener hears the current angle on every frame.
 */
public class Rotate3DAnimation extends Animation {
    public interface RotateDegreesListener {
        void onDegrees(float degrees);
    }

    private final float mFromDegrees;
    private final float mToDegrees;
    private final float mPivotX;
    private final float mPivotY;
    private final float mDepthZ;
    private final boolean mReverse;
    private final Camera mCamera = new Camera();
    private float mCenterX;
    private float mCenterY;
    private RotateDegreesListener mListener;

    public Rotate3DAnimation(float fromDegrees, float toDegrees, float pivotX, float pivotY, float depthZ, boolean reverse) {
        mFromDegrees = fromDegrees;
        mToDegrees = toDegrees;
        mPivotX = pivotX;
        mPivotY = pivotY;
        mDepthZ = depthZ;
        mReverse = reverse;
    }

    public void setDegreesListener(RotateDegreesListener listener) {
        mListener = listener;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        mCenterX = width * mPivotX;
        mCenterY = height * mPivotY;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
        if (mListener != null) {
            mListener.onDegrees(degrees);
        }
        Matrix matrix = t.getMatrix();
        mCamera.save();
        mCamera.translate(0, 0, mDepthZ * (mReverse ? interpolatedTime : 1 - interpolatedTime));
        mCamera.rotateY(degrees > 90 ? degrees - 180 : degrees);
        mCamera.getMatrix(matrix);
        mCamera.restore();
        matrix.preTranslate(-mCenterX, -mCenterY);
        matrix.postTranslate(mCenterX, mCenterY);
    }
}
