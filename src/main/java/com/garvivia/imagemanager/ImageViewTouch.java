/*
 * The drawn matrix is mBaseMatrix followed by mSuppMatrix. Only the second changes with gestures,
 * while the first is rebuilt whenever the view is laid out or given a new bitmap. Every change
 * ends in applyMatrix, which recentres the image before drawing. Zooms also call onZoomChanged,
 * and zoom animations run as frames posted to the view's handler.
 */
package com.garvivia.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.garvivia.MediaActivity;

/**
 * Shows a bitmap fitted to the view and rotated; a double tap zooms in or out about the tap, a
 * drag pans while zoomed. Paging of its MediaActivity is on only while the zoom is 1.
 */
public class ImageViewTouch extends ImageView {

	/**
	 * Zoom limits are relative to the fitted size: 1 is fitted, and 4 is four times that.
	 */
	private static final float MAX_ZOOM = 4f;
	private static final float ZOOM_STEP = 2f;
	private static final int FRAME_MS = 16;

	/** 1 zooms in, -1 zooms out at the next doubleTapZoom. */
	public int mDoubleTapDirection = 1;

	/** Fits the rotated bitmap to the view. */
	private final Matrix mBaseMatrix = new Matrix();
	/** The user's zoom and pan. */
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	private final Handler mHandler = new Handler();
	private final GestureDetector mGestureDetector;
	private RotateBitmap mBitmapDisplayed;

	public ImageViewTouch(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// At the ceiling the next tap zooms out and at the fit it zooms in; in between it
				// keeps the last direction. For example, from 1 the taps go 2, 4, 2, 1, 2.
				if (getScale() >= MAX_ZOOM)
					mDoubleTapDirection = -1;
				else if (getScale() <= 1f)
					mDoubleTapDirection = 1;
				doubleTapZoom(e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (getScale() <= 1f)
					return false;
				// The detector gives the distance as previous minus current position, so negating
				// it moves the image with the finger.
				mSuppMatrix.postTranslate(-dx, -dy);
				applyMatrix();
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	public void setImageBitmapReset(Bitmap bitmap, boolean reset) {
		setImageBitmapReset(bitmap, 0, reset);
	}

	public void setImageBitmapReset(Bitmap bitmap, int rotation, boolean reset) {
		mBitmapDisplayed = new RotateBitmap(bitmap, rotation);
		super.setImageBitmap(bitmap);
		if (reset)
			mSuppMatrix.reset();
		fitToView();
		onZoomChanged();
	}

	public RotateBitmap getDisplayBitmap() {
		return mBitmapDisplayed;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		fitToView();
	}

	private void fitToView() {
		mBaseMatrix.reset();
		float w = getWidth(), h = getHeight();
		if (mBitmapDisplayed != null && w > 0 && h > 0) {
			// Uses the rotated size. For example, an 80x40 photo in a 480x800 view scales by
			// min(6, 20) = 6 to 480x240, then moves down by (800 - 240) / 2 = 280.
			float scale = Math.min(w / mBitmapDisplayed.getWidth(), h / mBitmapDisplayed.getHeight());
			mBaseMatrix.set(mBitmapDisplayed.getRotateMatrix());
			mBaseMatrix.postScale(scale, scale);
			mBaseMatrix.postTranslate((w - mBitmapDisplayed.getWidth() * scale) / 2f,
					(h - mBitmapDisplayed.getHeight() * scale) / 2f);
		}
		applyMatrix();
	}

	public float getScale() {
		float[] values = new float[9];
		mSuppMatrix.getValues(values);
		// Reads the x scale of the supp matrix alone, so 1 means fitted whatever the base scale
		// is. This holds because supp only ever gets uniform scales and translations.
		return values[Matrix.MSCALE_X];
	}

	public void doubleTapZoom(float x, float y) {
		float target = mDoubleTapDirection > 0 ? getScale() * ZOOM_STEP : getScale() / ZOOM_STEP;
		zoomTo(target, x, y, 200);
	}

	public void zoomTo(float scale, float durationMs) {
		zoomTo(scale, getWidth() / 2f, getHeight() / 2f, durationMs);
	}

	/** Goes from the current zoom to scale, in frames, over durationMs. */
	private void zoomTo(float scale, final float x, final float y, final float durationMs) {
		final float from = getScale();
		// Clamped so the zoom never drops below the fit or rises above MAX_ZOOM; for example, 0.5
		// becomes 1.
		final float to = Math.max(1f, Math.min(MAX_ZOOM, scale));
		final long start = SystemClock.uptimeMillis();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// t grows linearly from 0 to 1 with elapsed time, and the last frame lands exactly
				// on the target.
				float t = Math.min(1f, (SystemClock.uptimeMillis() - start) / durationMs);
				zoomTo(from + (to - from) * t, x, y);
				if (t < 1f)
					mHandler.postDelayed(this, FRAME_MS);
			}
		});
	}

	private void zoomTo(float scale, float x, float y) {
		// postScale multiplies, so the ratio of wanted to current scale is applied; going from 2
		// to 3 scales by 1.5 about (x, y).
		float delta = scale / getScale();
		mSuppMatrix.postScale(delta, delta, x, y);
		applyMatrix();
		onZoomChanged();
	}

	/** Keeps the zoomed image over the view: centred where it is smaller, without gaps where not. */
	private void applyMatrix() {
		if (mBitmapDisplayed != null) {
			RectF rect = new RectF(0, 0, mBitmapDisplayed.getBitmap().getWidth(), mBitmapDisplayed.getBitmap().getHeight());
			getImageViewMatrix().mapRect(rect);
			mSuppMatrix.postTranslate(shift(rect.left, rect.right, getWidth()), shift(rect.top, rect.bottom, getHeight()));
		}
		setImageMatrix(getImageViewMatrix());
	}

	private static float shift(float start, float end, int size) {
		// Examples with size 100: content at 20..80 is smaller and moves by (100 - 60) / 2 - 20 =
		// 0. Content at 10..210 is larger with a start above 0 and moves by -10. Content at
		// -150..50 moves by 50, so that it ends at 100.
		if (end - start < size)
			return (size - (end - start)) / 2f - start;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}

	private Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		// Base applies first, then supp, so zoom and pan act in view coordinates on the already
		// rotated and fitted image.
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	private void onZoomChanged() {
		if (getContext() instanceof MediaActivity)
			((MediaActivity) getContext()).setPagingEnabled(getScale() <= 1f);
	}
}
