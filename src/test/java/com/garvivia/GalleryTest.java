/*
 * Robolectric tests of the photo viewer that MainActivity opens. Real JPEGs with spaced
 * modification times are written into the photo folder, and the viewer is reached by clicking the
 * gallery button. The tests then check the drawn image matrix, the page counter or the files on
 * disk. Idling the main looper drives zoom animations and the pager's settling.
 */
package com.garvivia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garvivia.imagemanager.ImageViewTouch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

	/** Photos 1..n, photo 1 the newest. */
	private static File[] photos(int n) throws Exception {
		File dir = Utils.getPhotoDir();
		dir.mkdirs();
		File[] files = new File[n];
		for (int i = 0; i < n; i++) {
			files[i] = new File(dir, "IMG_" + i + ".jpg");
			try (FileOutputStream out = new FileOutputStream(files[i])) {
				// Real JPEGs, so the viewer has something to decode.
				Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			// Each file is an hour older than the one before it, so files[0] is the newest and
			// getPhotos returns them in array order.
			files[i].setLastModified(1700000000000L - i * 3600000L);
		}
		return files;
	}

	private static ImageZoomActivity openViewer() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.layGal).getVisibility());
		main.findViewById(R.id.btnGallery).performClick();
		return Robolectric.buildActivity(ImageZoomActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static String text(ImageZoomActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void swipe(View pager) {
		long t = SystemClock.uptimeMillis();
		// Drags from x 280 to 30 in ten 25-pixel steps over 110 ms, which is a leftward swipe to
		// the next page.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 280, 100, 0));
		for (int i = 1; i <= 10; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 280 - i * 25, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 30, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static Matrix drawn(ImageZoomActivity a) {
		// Measures the page view tagged 0, and copies its matrix so later changes to the view do
		// not alter the copy.
		return new Matrix(((ImageViewTouch) a.findViewById(R.id.imagepager).findViewWithTag(0)).getImageMatrix());
	}

	private static float[] values(Matrix m) {
		float[] v = new float[9];
		m.getValues(v);
		return v;
	}

	private static boolean pagingOn(ImageZoomActivity a) {
		// Uses the pager's answer to a fresh ACTION_DOWN as the test of whether paging is on.
		return a.findViewById(R.id.imagepager).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	@Test
	public void withNoPhotosTheGalleryIsHidden() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.GONE, main.findViewById(R.id.layGal).getVisibility());
		// Opened directly with no photos, the viewer has to finish itself.
		assertTrue("opened anyway, the viewer closes", Robolectric.buildActivity(ImageZoomActivity.class).setup().get().isFinishing());
	}

	@Test
	public void theViewerPagesThroughThePhotosNewestFirst() throws Exception {
		File[] files = photos(3);
		ImageZoomActivity a = openViewer();
		assertEquals("1/3", text(a, R.id.txtNro));
		Date newest = new Date(files[0].lastModified());
		assertEquals(DateFormat.getDateFormat(a).format(newest) + " " + DateFormat.getTimeFormat(a).format(newest), text(a, R.id.txtName));
		swipe(a.findViewById(R.id.imagepager));
		assertEquals("2/3", text(a, R.id.txtNro));
	}

	@Test
	public void rotationTurnsTheDrawnPhotoAndBack() throws Exception {
		photos(1);
		ImageZoomActivity a = openViewer();
		Matrix upright = drawn(a);
		a.rotateRight(null);
		float[] right = values(drawn(a));
		// A quarter turn right leaves no x scale and a negative x skew in the drawn matrix.
		assertEquals(0, right[Matrix.MSCALE_X], 1e-4);
		assertTrue(right[Matrix.MSKEW_X] < 0);
		a.rotateLeft(null);
		// Two left turns after the right one end a quarter turn left, where the x skew is
		// positive; one more right turn returns to upright within 1e-3.
		a.rotateLeft(null);
		assertTrue(values(drawn(a))[Matrix.MSKEW_X] > 0);
		a.rotateRight(null);
		assertArrayEquals(values(upright), values(drawn(a)), 1e-3f);
	}

	@Test
	public void zoomingInStopsPagingUntilZoomedOutAgain() throws Exception {
		photos(2);
		ImageZoomActivity a = openViewer();
		float fit = values(drawn(a))[Matrix.MSCALE_X];
		assertTrue(pagingOn(a));
		a.zoomIn(null);
		// 300 ms of looper time lets the zoom animation run to its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(2 * fit, values(drawn(a))[Matrix.MSCALE_X], 1e-3);
		assertFalse(pagingOn(a));
		// While zoomed, the swipe pans the photo, so the counter stays at 1/2.
		swipe(a.findViewById(R.id.imagepager));
		assertEquals("1/2", text(a, R.id.txtNro));
		a.zoomOut(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(fit, values(drawn(a))[Matrix.MSCALE_X], 1e-3);
		assertTrue(pagingOn(a));
		// A second zoomOut at the fit is clamped, so the scale stays at the fit.
		a.zoomOut(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("no zoom below the fit", fit, values(drawn(a))[Matrix.MSCALE_X], 1e-3);
	}

	@Test
	public void deletingReloadsAndDeletingTheLastCloses() throws Exception {
		File[] files = photos(3);
		ImageZoomActivity a = openViewer();
		// Moves to the second-newest photo, files[1], before deleting it.
		swipe(a.findViewById(R.id.imagepager));
		a.deleteImage(null);
		assertFalse(files[1].exists());
		// After the delete the list reloads, and the counter reads 1/2 on files[0].
		assertEquals("1/2", text(a, R.id.txtNro));
		a.deleteImage(null);
		assertFalse(files[0].exists());
		a.deleteImage(null);
		// Deleting the last remaining photo, files[2], closes the viewer.
		assertTrue(a.isFinishing());
	}
}
