/*
 * Checks that the address line of a photo's watermark shows the service's last location fix, given
 * as coordinates, and that a later fix replaces it for the next photo. watchAddressLine wraps the
 * picture plugin's watermark drawing so it can catch the address TextView as each photo is
 * stamped. takePhoto clears that catch, fires the shutter, gives the camera a 640x480 JPEG and
 * waits until the line is caught again.
 */
package com.garbenor.videolive.picture;

import static com.garbenor.map.TestFixes.coordinates;
import static com.garbenor.map.TestFixes.fix;
import static com.garbenor.map.TestFixes.locations;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garbenor.camera.CameraTestSupport;
import com.garbenor.camera.XCamera;
import com.garbenor.video.R;
import com.garbenor.waiqing.vediolive.MainScreen;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoWatermarkLocationTest {

	@Test
	public void addressLineShowsTheLastFix() throws Exception {
		CameraTestSupport.setUpDevice();
		final MainScreen screen = MainScreen.start();
		CameraTestSupport.waitUntil(() -> XCamera.get().getParameters() != null);
		final AtomicReference<TextView> line = watchAddressLine(screen);
		Location first = fix(30.2741, 120.1551, System.currentTimeMillis());
		locations().simulateLocation(first);
		assertTrue(MainScreen.waitUntil(() -> screen.service.get().getLocation() != null, 5000));

		assertEquals(coordinates(first), takePhoto(screen, line));

		// Three minutes of main looper time are run. The second fix's timestamp, 180000 ms after
		// the first, matches that step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		Location second = fix(30.2812, 120.1623, first.getTime() + 180000);
		locations().simulateLocation(second);
		// Waits until the service holds the second fix, compared by latitude, so the next photo
		// cannot pick up the first.
		assertTrue(MainScreen.waitUntil(() -> screen.service.get().getLocation().getLatitude() == second.getLatitude(), 5000));

		assertEquals(coordinates(second), takePhoto(screen, line));
	}

	/** The watermark layer's address line, as the app fills it for each photo. */
	static AtomicReference<TextView> watchAddressLine(MainScreen screen) {
		final XPicturePlugin plugin = screen.activity.getPlugins(XPicturePlugin.class).iterator().next();
		final AtomicReference<TextView> line = new AtomicReference<TextView>();
		// The replacement calls the plugin's own drawing first, so the layer is already filled
		// when its address view is captured.
		plugin.mWaterMarkHandler.setWaterBmpProvider(new WaterMarkHandler.WaterBmpProvider() {
			@Override
			public void onDrawWaterBmp(View layer, Bitmap taken, float scale) {
				plugin.onDrawWaterBmp(layer, taken, scale);
				line.set((TextView) layer.findViewById(R.id.tvLocation));
			}
		});
		return line;
	}

	static String takePhoto(MainScreen screen, AtomicReference<TextView> line) throws Exception {
		// Cleared so the wait below passes only for this photo's drawing, never for the previous
		// one.
		line.set(null);
		screen.activity.findViewById(R.id.picture).performClick();
		CameraTestSupport.drainCameraThread();
		CameraTestSupport.deliverJpeg(CameraTestSupport.jpeg(640, 480));
		assertTrue(MainScreen.waitUntil(() -> line.get() != null, 5000));
		// The line has to be visible, not merely present in the layer.
		assertEquals(View.VISIBLE, line.get().getVisibility());
		return line.get().getText().toString();
	}
}
