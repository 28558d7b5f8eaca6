package com.garbenor.videolive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garbenor.camera.CameraTestSupport;
import com.garbenor.camera.PictureCamera;
import com.garbenor.video.R;
import com.garbenor.waiqing.vediolive.MainScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * The lock screen's broadcasts to the main screen: with the lock-screen preview on, the gallery
 * opened from the thumbnail is limited to the photos taken since the screen was last locked or
 * unlocked.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BroadcastActivityPluginTest {

	private MainScreen mScreen;

	/** Takes a photo with the shutter button; returns it once it is saved and is the thumbnail. */
	private String takePhoto() throws Exception {
		final String[] saved = new String[1];
		mScreen.activity.registerPlugin(new PictureCamera.OnPictureCompletePlugin() {
			@Override
			public void onPictureComplete(PictureCamera camera, String path) {
				saved[0] = path;
			}
		});
		mScreen.activity.findViewById(R.id.picture).performClick();
		CameraTestSupport.drainCameraThread();
		CameraTestSupport.deliverJpeg(CameraTestSupport.jpeg(64, 48));
		assertTrue(MainScreen.waitUntil(() -> saved[0] != null
				&& saved[0].equals(mScreen.activity.findViewById(R.id.thumbView).getTag()), 5000));
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		// photo files are named by the second
		Thread.sleep(1000);
		return saved[0];
	}

	/** The photos the gallery is limited to when opened from the thumbnail now. */
	@SuppressWarnings("unchecked")
	private List<String> galleryList() {
		mScreen.activity.findViewById(R.id.thumbView).performClick();
		Intent gallery = shadowOf(mScreen.activity).getNextStartedActivity();
		return new ArrayList<String>((ArrayList<String>) gallery.getSerializableExtra("list"));
	}

	private void lockScreen(String action) {
		mScreen.activity.sendBroadcast(new Intent("com.garbenor.xlockscreen.broadcast." + action));
		MainScreen.idle();
	}

	@Test
	public void keyguardLockedOrUnlockedStartsANewListOfPhotos() throws Exception {
		X1Device.install().setting("app_preview_status", "", "1");
		RuntimeEnvironment.getApplication();
		CameraTestSupport.setUpDevice();
		mScreen = MainScreen.start();
		CameraTestSupport.drainCameraThread();

		String first = takePhoto();
		String second = takePhoto();
		assertEquals(Arrays.asList(first, second), galleryList());

		lockScreen("keyguard_locked");
		assertEquals(Arrays.asList(), galleryList());
		String third = takePhoto();
		assertEquals(Arrays.asList(third), galleryList());

		lockScreen("keyguard_unlocked");
		assertEquals(Arrays.asList(), galleryList());
	}
}
