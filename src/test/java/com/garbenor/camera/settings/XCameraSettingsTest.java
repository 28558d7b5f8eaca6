/*
 * XCameraSettings returns built-in defaults until a value is stored; a default setter stores its
 * value only when nothing is there, and an explicit setter wins over later defaults.
 */
package com.garbenor.camera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garbenor.core.XApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class XCameraSettingsTest {

	@Test
	public void defaultsHoldUntilSomethingIsStored() {
		assertEquals("", XCameraSettings.getPictureSize()); // the camera then takes its largest
		assertEquals("1280x720", XCameraSettings.getVideoSize());
		assertTrue(XCameraSettings.soundEnable());
		assertFalse(XCameraSettings.isSupportWater());

		// The first default is stored because nothing was there; the second is ignored.
		XCameraSettings.setDefaultVideoSize("1920x1080");
		XCameraSettings.setDefaultVideoSize("1280x720");
		assertEquals("1920x1080", XCameraSettings.getVideoSize());
		// An explicit picture size is kept even when a default is set afterwards.
		XCameraSettings.setPictureSize("5120x3072");
		XCameraSettings.setDefaultPictureSize("3600x2160");
		assertEquals("5120x3072", XCameraSettings.getPictureSize());
	}
}
