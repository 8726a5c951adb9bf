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
		mRotation = rotation;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public int getRotation() {
		return mRotation;
	}

	public boolean isOrientationChanged() {
		// True for 90, 270, -90 or 450. The width and height then swap.
		return mRotation % 180 != 0;
	}

	/**
	 * Rotates about the bitmap's centre and moves the result back to the origin; any multiple of
	 * 90, negative or past 360, as rotateLeft and rotateRight make them.
	 */
	public Matrix getRotateMatrix() {
		Matrix matrix = new Matrix();
		matrix.postRotate(mRotation, mBitmap.getWidth() / 2f, mBitmap.getHeight() / 2f);
		// Turning about the centre leaves the image off its box by half the size difference. For
		// example, 80x40 turned 90 degrees moves by (40 - 80) / 2 = -20 and (80 - 40) / 2 = 20.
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
