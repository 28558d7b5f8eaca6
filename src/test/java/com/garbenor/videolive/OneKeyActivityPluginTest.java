package com.garbenor.videolive;

import static com.garbenor.videolive.LiveDevice.after;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garbenor.camera.CameraTestSupport;
import com.garbenor.camera.NativeLibraryTestRunner;
import com.garbenor.camera.XCamera;
import com.garbenor.waiqing.vediolive.BackendProcess;
import com.garbenor.waiqing.vediolive.MainScreen;
import com.garbenor.waiqing.vediolive.OnLiveCameraActivity;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * One-key presses from the device's keys: intents into the main screen with the key's type and
 * the time of the press.
 */
@RunWith(NativeLibraryTestRunner.class)
public class OneKeyActivityPluginTest {

	@ClassRule
	public static final BackendProcess backend = new BackendProcess();

	@Before
	public void setUp() {
		LiveDevice.setUp();
	}

	static Intent key(String type, long time) {
		return new Intent(RuntimeEnvironment.getApplication(), OnLiveCameraActivity.class)
				.putExtra("action", "down").putExtra("type", type).putExtra("time", time);
	}

	/**
	 * The press that started the screen is taken once: a screen started again with the same
	 * intent (from the recent apps, or after the process ended) takes no second picture.
	 */
	@Test
	public void photoKeyStartsTheScreenAndTakesOnePicture() throws Exception {
		Intent press = key("photo", 1234567L);
		MainScreen first = MainScreen.start(new Intent(press));
		assertTrue(MainScreen.waitUntil(XCamera::isCameraAlive, 5000));
		after(350);
		CameraTestSupport.drainCameraThread();
		assertTrue(LiveDevice.asked());
		LiveDevice.shoot();
		first.controller.pause().stop().destroy();
		first.service.destroy();

		LiveDevice.setUp(); // a new process: a new camera
		MainScreen.start(new Intent(press));
		assertTrue(MainScreen.waitUntil(XCamera::isCameraAlive, 5000));
		after(350);
		CameraTestSupport.drainCameraThread();
		assertFalse(LiveDevice.asked());
	}

	@Test
	public void videoKeyStartsRecordingAndTheNextPressStopsIt() throws Exception {
		MainScreen screen = LiveDevice.start(backend, "demo", "demo123");

		screen.controller.newIntent(key("vedio", System.currentTimeMillis()));
		after(350);
		CameraTestSupport.drainCameraThread();
		assertTrue(screen.activity.isVideoRecording());

		after(2100);
		screen.controller.newIntent(key("vedio", System.currentTimeMillis()));
		assertFalse(screen.activity.isVideoRecording());
	}
}
