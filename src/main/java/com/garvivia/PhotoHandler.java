/*
 * Writes the picture bytes that the camera hands to this callback into a new IMG_ file in the
 * photo folder, creating the folder first. The name carries the time down to the millisecond in US
 * digits, so two shots in the same second get different names.
 */
package com.garvivia;

import android.content.Context;
import android.hardware.Camera;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Saves the intruder's photo as a new JPEG in the photo folder.
 */
public class PhotoHandler implements Camera.PictureCallback {

	private final Context context;

	public PhotoHandler(Context context) {
		this.context = context;
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		try {
			File dir = Utils.getPhotoDir();
			dir.mkdirs();
			String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
			FileOutputStream fos = new FileOutputStream(new File(dir, "IMG_" + name + ".jpg"));
			fos.write(data);
			fos.close();
		} catch (Exception e) {
			// A failed write is reported to the server instead of being thrown back to the camera.
			ErrorReporter.getInstance().sendToServer(e, Utils.APP_CODE + ".savePhoto");
		}
	}
}
