/*
 * RestartManager keeps one plain restart flag and separate named flags; reset clears the named
 * ones, and creating CameraServiceActivity clears the plain one.
 */
package com.garbenor.camera.video;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garbenor.camera.CameraServiceActivity;
import com.garbenor.core.XApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class RestartManagerTest {

	@Test
	public void flagsStayApartUntilReset() {
		assertFalse(RestartManager.needRestart());
		RestartManager.setRestart(true);
		// Clearing the plain flag leaves the named flag set, and reset then clears the named flag.
		RestartManager.setRestart("videoback_run", true);
		RestartManager.setRestart(false);
		assertFalse(RestartManager.needRestart());
		assertTrue(RestartManager.isRestart("videoback_run"));
		RestartManager.reset();
		assertFalse(RestartManager.isRestart("videoback_run"));
	}

	@Test
	public void openingTheCameraScreenCancelsAResume() {
		RestartManager.setRestart(true);
		// Creating the activity, without starting it, is enough to clear the flag.
		Robolectric.buildActivity(CameraServiceActivity.class).create();
		assertFalse(RestartManager.needRestart());
	}
}
