package com.garbenor.videolive;

import static com.garbenor.videolive.LiveDevice.after;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;

import com.garbenor.camera.CameraTestSupport;
import com.garbenor.camera.NativeLibraryTestRunner;
import com.garbenor.camera.XCamera;
import com.garbenor.video.R;
import com.garbenor.videolive.settings.VideoLiveSettings;
import com.garbenor.videolive.utils.SoundUtils;
import com.garbenor.waiqing.vediolive.BackendProcess;
import com.garbenor.waiqing.vediolive.MainScreen;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/**
 * Settings broadcasts, as the settings screen sends them after saving a change, reach the main
 * screen and its service.
 */
@RunWith(NativeLibraryTestRunner.class)
public class SettingsActivityPluginTest {

	private static BackendProcess backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = new BackendProcess();
	}

	@AfterClass
	public static void stopBackend() {
		backend.close();
	}

	private MainScreen screen;

	@Before
	public void setUp() throws Exception {
		LiveDevice.setUp();
		screen = LiveDevice.start(backend, "demo", "demo123");
	}

	private void send(String extra, Object value) throws Exception {
		Intent intent = new Intent("com.garbenor.waiqing.vediolive.settings");
		if (value instanceof Boolean) {
			intent.putExtra(extra, (Boolean) value);
		} else {
			intent.putExtra(extra, (String) value);
		}
		screen.app.sendBroadcast(intent);
		MainScreen.idle();
		CameraTestSupport.drainCameraThread();
	}

	private void video() throws Exception {
		screen.activity.findViewById(R.id.video).performClick();
		CameraTestSupport.drainCameraThread();
	}

	@Test
	public void shutterSoundAndPictureSizeChangeExceptWhileRecording() throws Exception {
		VideoLiveSettings.switchSound(false);
		send("sound", false);
		assertFalse(shadowOf(XCamera.get().getCamera()).isShutterSoundEnabled());
		VideoLiveSettings.setPictureSize("640x480");
		send("pixel", "640x480");
		assertEquals(640, XCamera.get().getParameters().getPictureSize().width);

		video();
		VideoLiveSettings.switchSound(true);
		send("sound", true);
		VideoLiveSettings.setPictureSize("320x240");
		send("pixel", "320x240");
		assertFalse(shadowOf(XCamera.get().getCamera()).isShutterSoundEnabled());
		assertEquals(640, XCamera.get().getParameters().getPictureSize().width);
		after(2100);
		video();
	}

	/**
	 * While recording the service beeps every 30 s, until the setting is turned off.
	 */
	@Test
	public void thirtySecondBeepFollowsItsSetting() throws Exception {
		video();
		after(30000);
		ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getStaticField(SoundUtils.class, "soundPool"));
		sounds.notifyResourceLoaded(R.raw.di, true); // the device has loaded the sound
		assertTrue(sounds.wasResourcePlayed(R.raw.di));

		VideoLiveSettings.switch30Sound(false);
		send("sound_30", false);
		sounds.clearPlayed();
		after(60000);
		assertFalse(sounds.wasResourcePlayed(R.raw.di));
		video();
	}
}
