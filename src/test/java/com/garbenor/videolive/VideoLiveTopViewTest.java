/*
 * Runs the main screen as on an X1 and presses top-bar buttons. The setup registers the device's
 * providers before the application exists, adds a front camera as id 1 and puts the infrared lamp
 * out. Results are read from the camera parameters, from the static polarizer field of Infrared,
 * and from toasts and view state. Each press drains the camera thread, since flash and camera
 * switches reach the device there. The lamp, set through OpenLed and announced by the LIGHT down
 * and up broadcasts, decides whether near is accepted.
 */
package com.garbenor.videolive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.widget.ImageView;

import com.android.infraredlamp.Infrared;
import com.garbenor.camera.CameraConfig;
import com.garbenor.camera.CameraTestSupport;
import com.garbenor.camera.XCamera;
import com.garbenor.video.R;
import com.garbenor.waiqing.vediolive.MainScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main screen's top bar on an X1: the "near" button (the polarizer) and the "more" panel
 * (flash, camera switch; no account item on the company's own devices).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VideoLiveTopViewTest {

	private MainScreen mScreen;

	/** An X1 with a back and a front camera, its lamp out. */
	@Before
	public void start() throws Exception {
		// X1Device is installed before anything that makes the application, and the camera device
		// is set up after it, as X1Device requires.
		X1Device.install();
		// The lamp starts out in every test, so near is accepted unless a test lights it.
		Infrared.OpenLed(0);
		CameraTestSupport.setUpDevice();
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// A front camera mounted at 270 degrees as id 1 gives the camera switch a second device to
		// open.
		front.orientation = 270;
		ShadowCamera.addCameraInfo(1, front);
		mScreen = MainScreen.start();
		CameraTestSupport.drainCameraThread();
	}

	@After
	public void backCamera() {
		// The switch test changes CameraConfig.position. Resetting it to 0 here keeps the next
		// test on the back camera.
		CameraConfig.position = 0;
	}

	private void press(int id) throws InterruptedException {
		mScreen.activity.findViewById(id).performClick();
		CameraTestSupport.drainCameraThread();
	}

	/**
	 * Reads the last polarizer state that Infrared keeps in a private static field. The tests
	 * below expect 101 after near is switched on and 102 after it is switched off.
	 */
	private static int polarizer() {
		return ReflectionHelpers.getStaticField(Infrared.class, "sPolarizer");
	}

	@Test
	public void nearButtonSetsThePolarizerAndTurnsTheFlashOff() throws Exception {
		press(R.id.more);
		// The flash is turned on first so the test can see near force it off.
		press(R.id.flashopen);
		assertEquals(Camera.Parameters.FLASH_MODE_ON, XCamera.get().getCamera().getParameters().getFlashMode());

		ImageView near = (ImageView) mScreen.activity.findViewById(R.id.near);
		assertTrue(near.isShown());
		// Near on gives polarizer 101, the opened toast, flash off, the pressed icon and a
		// near_opened extra on the activity's intent, and it hides the more button.
		press(R.id.near);
		assertEquals(101, polarizer());
		assertEquals(mScreen.activity.getString(R.string.near_opened), ShadowToast.getTextOfLatestToast());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, XCamera.get().getCamera().getParameters().getFlashMode());
		assertEquals(R.drawable.top_mirco_p, shadowOf(near.getDrawable()).getCreatedFromResId());
		assertTrue(mScreen.activity.getIntent().getBooleanExtra("near_opened", false));
		assertFalse(mScreen.activity.findViewById(R.id.more).isShown());

		// A second press reverses it: polarizer 102, the close toast, the normal icon, and the
		// more button shown again.
		press(R.id.near);
		assertEquals(102, polarizer());
		assertEquals(mScreen.activity.getString(R.string.near_close), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.top_mirco, shadowOf(near.getDrawable()).getCreatedFromResId());
		assertTrue(mScreen.activity.findViewById(R.id.more).isShown());
	}

	@Test
	public void nearIsRefusedWhileTheLampIsLitAndEndsWhenTheScreenIsLeft() throws Exception {
		// Lighting the lamp and broadcasting LIGHT.down shows the red indicator. Near is then
		// refused with the near_must toast, and the polarizer keeps its earlier value.
		Infrared.OpenLed(100);
		mScreen.activity.sendBroadcast(new Intent("com.garbenor.xdeamon.hardware.LIGHT.down"));
		assertTrue(MainScreen.waitUntil(() -> mScreen.activity.findViewById(R.id.red).isShown(), 3000));
		int before = polarizer();
		press(R.id.near);
		assertEquals(mScreen.activity.getString(R.string.near_must), ShadowToast.getTextOfLatestToast());
		assertEquals(before, polarizer());

		// Putting the lamp out and broadcasting LIGHT.up hides the indicator, after which near
		// works. Pausing the screen then sets the polarizer back to 102.
		Infrared.OpenLed(0);
		mScreen.activity.sendBroadcast(new Intent("com.garbenor.xdeamon.hardware.LIGHT.up"));
		assertTrue(MainScreen.waitUntil(() -> !mScreen.activity.findViewById(R.id.red).isShown(), 3000));
		press(R.id.near);
		assertEquals(101, polarizer());
		mScreen.controller.pause();
		assertEquals(102, polarizer());
	}

	@Test
	public void morePanelTurnsTheFlashOnAndOffAndSwitchesTheCamera() throws Exception {
		press(R.id.more);
		assertTrue(mScreen.activity.findViewById(R.id.flashopen).isShown());
		assertFalse(mScreen.activity.findViewById(R.id.layoutAccount).isShown());
		press(R.id.flashopen);
		assertEquals(Camera.Parameters.FLASH_MODE_ON, XCamera.get().getCamera().getParameters().getFlashMode());
		// Choosing flash on closes the panel. When the panel is opened again, flash on shows as
		// selected.
		assertFalse(mScreen.activity.findViewById(R.id.flashopen).isShown());
		press(R.id.more);
		assertTrue(mScreen.activity.findViewById(R.id.flashopen).isSelected());
		press(R.id.flashclose);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, XCamera.get().getCamera().getParameters().getFlashMode());

		press(R.id.more);
		// Switching to the front camera hides near and disables the flash-on item. Switching back
		// returns to camera 0 and shows near again.
		press(R.id.camera);
		assertEquals(1, XCamera.getCameraId());
		assertFalse(mScreen.activity.findViewById(R.id.near).isShown());
		press(R.id.more);
		assertFalse(mScreen.activity.findViewById(R.id.flashopen).isEnabled());
		press(R.id.camera);
		assertEquals(0, XCamera.getCameraId());
		assertTrue(mScreen.activity.findViewById(R.id.near).isShown());
	}
}
