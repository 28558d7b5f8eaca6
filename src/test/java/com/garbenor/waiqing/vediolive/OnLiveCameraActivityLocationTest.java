/*
 * Checks that a location requested by the activity itself goes onto the camera's watermark
 * parameter while local recording runs. The service's request ends with the first fix, and
 * recording starts before requestGetLocation, so the second fix can reach the watermark only
 * through the activity's request. The last assert confirms this, because the service still holds
 * the first fix.
 */
package com.garbenor.waiqing.vediolive;

import static com.garbenor.map.TestFixes.coordinates;
import static com.garbenor.map.TestFixes.fix;
import static com.garbenor.map.TestFixes.locations;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.location.Location;

import com.garbenor.camera.CameraTestSupport;
import com.garbenor.camera.XCamera;
import com.garbenor.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class OnLiveCameraActivityLocationTest {

	@Test
	public void requestGetLocationPutsTheNewFixOnTheRecordingWatermark() throws Exception {
		CameraTestSupport.setUpDevice();
		// the device's ROM draws the recording watermark
		Camera device = Camera.open(0);
		device.getParameters().set("xbcx-watermark-on", "off");
		device.release();
		final MainScreen screen = MainScreen.start();
		ShadowLocationManager locations = locations();
		Location first = fix(30.2741, 120.1551, System.currentTimeMillis());
		locations.simulateLocation(first);
		assertTrue(MainScreen.waitUntil(() -> screen.service.get().getLocation() != null, 5000));
		screen.activity.findViewById(R.id.video).performClick();
		CameraTestSupport.drainCameraThread();

		screen.activity.requestGetLocation();
		Location second = fix(30.2812, 120.1623, first.getTime() + 1000);
		locations.simulateLocation(second);
		// Polls the parameter rather than the service, because the service's location is expected
		// to stay at the first fix.
		assertTrue(MainScreen.waitUntil(() -> coordinates(second).equals(
				XCamera.get().getCamera().getParameters().get("xbcx-watermark-string2")), 5000));
		// the fix came through the activity's own request: the service's had ended with its fix
		assertEquals(first.getLatitude(), screen.service.get().getLocation().getLatitude(), 0);
	}
}
