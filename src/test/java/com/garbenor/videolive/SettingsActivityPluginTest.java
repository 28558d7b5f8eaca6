/*
 * Drives the main screen's settings receiver directly with broadcasts, after starting the app
 * against the backend and logging in as demo, and then reads the camera. While the app is idle, a
 * picture-size broadcast reaches the camera at once. Once recording starts, a sound-off broadcast
 * and a smaller picture size leave the shutter sound enabled and the picture width at 640.
 */
package com.garbenor.videolive;

import static com.garbenor.videolive.LiveDevice.after;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garbenor.camera.CameraTestSupport;
import com.garbenor.camera.NativeLibraryTestRunner;
import com.garbenor.camera.XCamera;
import com.garbenor.video.R;
import com.garbenor.videolive.settings.VideoLiveSettings;
import com.garbenor.waiqing.vediolive.BackendProcess;
import com.garbenor.waiqing.vediolive.MainScreen;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Settings broadcasts, as the settings screen sends them after saving a change: the camera's
 * shutter sound and picture size change only while nothing records.
 */
@RunWith(NativeLibraryTestRunner.class)
public class SettingsActivityPluginTest {

	@ClassRule
	public static final BackendProcess backend = new BackendProcess();

	/**
	 * Sets the settings action on the caller's extras. It then idles the main looper and drains
	 * the camera thread, so the camera reads that follow see both the receiver's work and any
	 * camera change it queued.
	 */
	private static void send(MainScreen screen, Intent intent) throws Exception {
		screen.app.sendBroadcast(intent.setAction("com.garbenor.waiqing.vediolive.settings"));
		MainScreen.idle();
		CameraTestSupport.drainCameraThread();
	}

	@Test
	public void shutterSoundAndPictureSizeWaitWhileRecording() throws Exception {
		LiveDevice.setUp();
		MainScreen screen = LiveDevice.start(backend, "demo", "demo123");
		// The value is stored before it is broadcast, in the same order the settings screen uses.
		VideoLiveSettings.setPictureSize("640x480");
		send(screen, new Intent().putExtra("pixel", "640x480"));
		assertEquals(640, XCamera.get().getParameters().getPictureSize().width);

		// Starts recording. The drain lets the camera thread finish starting before the two
		// broadcasts arrive.
		screen.activity.findViewById(R.id.video).performClick();
		CameraTestSupport.drainCameraThread();
		VideoLiveSettings.switchSound(false);
		send(screen, new Intent().putExtra("sound", false));
		VideoLiveSettings.setPictureSize("320x240");
		send(screen, new Intent().putExtra("pixel", "320x240"));

		// Both changes were held back while recording: the sound is still enabled and the width is
		// still 640, not 320.
		assertTrue(shadowOf(XCamera.get().getCamera()).isShutterSoundEnabled());
		assertEquals(640, XCamera.get().getParameters().getPictureSize().width);
		// Lets 2100 ms pass through LiveDevice.after before clicking the video button again.
		after(2100);
		screen.activity.findViewById(R.id.video).performClick();
	}
}
