/*
 * Checks that the camera activity's location follows simulated fixes across pause and resume, with
 * the address given as the fix's coordinates. It also checks that a pause leaves no GPS request
 * open. The waits poll for up to 5 s because the fix reaches the activity asynchronously.
 */
package com.garbenor.videolive;

import static com.garbenor.map.TestFixes.coordinates;
import static com.garbenor.map.TestFixes.fix;
import static com.garbenor.map.TestFixes.gpsRequests;
import static com.garbenor.map.TestFixes.locations;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.garbenor.camera.CameraTestSupport;
import com.garbenor.waiqing.vediolive.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VideoCameraActivityLocationTest {

	@Test
	public void everyResumeAsksForAFixAndPauseCancelsTheRequest() throws Exception {
		CameraTestSupport.setUpDevice();
		ActivityController<VideoCameraActivity> controller = Robolectric.buildActivity(VideoCameraActivity.class).setup();
		final VideoCameraActivity activity = controller.get();
		Location first = fix(30.2741, 120.1551, System.currentTimeMillis());
		locations().simulateLocation(first);
		assertTrue(MainScreen.waitUntil(() -> activity.getLocation() != null, 5000));
		assertEquals(coordinates(first), activity.getLocation().getAddress());

		controller.pause().resume();
		// This fix is 1000 ms newer than the first and at another place. The wait below can
		// therefore pass only once this fix, not the first, is the one reported.
		Location second = fix(30.2812, 120.1623, first.getTime() + 1000);
		locations().simulateLocation(second);
		assertTrue(MainScreen.waitUntil(() -> coordinates(second).equals(activity.getLocation().getAddress()), 5000));

		// After another pause and resume exactly one GPS request is open, so repeated resumes do
		// not add requests. The final pause brings the count to zero.
		controller.pause().resume();
		assertEquals(1, gpsRequests());
		controller.pause();
		assertEquals(0, gpsRequests());
	}
}
