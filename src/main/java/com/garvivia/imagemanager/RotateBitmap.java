package com.garvivia.imagemanager;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bitmap with the rotation, in degrees, that it is drawn with.
 */
public class RotateBitmap {

	private final Bitmap mBitmap;
	private final int mRotation;

	public RotateBitmap(Bitmap bitmap, int rotation) {
		mBitmap = bitmap;
		// rotateLeft and rotateRight step past 0 and 360: keep it in 0..359
		mRotation = ((rotation % 360) + 360) % 360;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public int getRotation() {
		return mRotation;
	}

	public boolean isOrientationChanged() {
		return mRotation % 180 != 0;
	}

	/** Rotates about the bitmap's centre and moves the result back to the origin. */
	public Matrix getRotateMatrix() {
		Matrix matrix = new Matrix();
		matrix.postRotate(mRotation, mBitmap.getWidth() / 2f, mBitmap.getHeight() / 2f);
		matrix.postTranslate((getWidth() - mBitmap.getWidth()) / 2f, (getHeight() - mBitmap.getHeight()) / 2f);
		return matrix;
	}

	public int getWidth() {
		return isOrientationChanged() ? mBitmap.getHeight() : mBitmap.getWidth();
	}

	public int getHeight() {
		return isOrientationChanged() ? mBitmap.getWidth() : mBitmap.getHeight();
	}
}
