package com.nordebex.wallpaper.controls;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about the vertical axis through (centerX, centerY), in pixels of the view. The
 * view also moves depthZ along the Z axis: away from the viewer when reverse, back otherwise.
 */
public class Rotate3d extends Animation
{
	private final float mFromDegrees;
	private final float mToDegrees;
	private final float mCenterX;
	private final float mCenterY;
	private final float mDepthZ;
	private final boolean mReverse;
	private final Camera mCamera = new Camera();

	public Rotate3d(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse)
	{
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mCenterX = centerX;
		mCenterY = centerY;
		mDepthZ = depthZ;
		mReverse = reverse;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
		Matrix matrix = t.getMatrix();
		mCamera.save();
		mCamera.translate(0, 0, mDepthZ * (mReverse ? interpolatedTime : 1 - interpolatedTime));
		mCamera.rotateY(degrees);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
