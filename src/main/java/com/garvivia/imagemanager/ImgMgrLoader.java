package com.garvivia.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Decodes a photo, or a drawable when there is no file, scaled down to fit a size.
 */
public class ImgMgrLoader {

	/** Null when the image can't be decoded. */
	public static Bitmap loadFromFileOrResource(Context context, File file, int resId, int maxW, int maxH) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the size, not the pixels.
		opts.inJustDecodeBounds = true;
		decode(context, file, resId, opts);
		// A size of zero or less means the image could not be decoded.
		if (opts.outWidth <= 0 || opts.outHeight <= 0)
			return null;
		int sample = 1;
		// Doubles the power-of-two sample until both sides fit. For example, 4000x3000 into
		// 1000x1000 gives 4.
		while (opts.outWidth / sample > maxW || opts.outHeight / sample > maxH)
			sample *= 2;
		// Fresh options, so inJustDecodeBounds is off for the real decode.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return decode(context, file, resId, opts);
	}

	private static Bitmap decode(Context context, File file, int resId, BitmapFactory.Options opts) {
		if (file != null)
			return BitmapFactory.decodeFile(file.getPath(), opts);
		return BitmapFactory.decodeResource(context.getResources(), resId, opts);
	}
}
