/*
 * Drives the settings screen against a running main screen or camera screen and checks three
 * effects of each change: the stored setting, the camera or service state, and the settings
 * broadcast. click presses a view and idles the main looper, so the store, the broadcast and its
 * receivers have run before the next assertion. settingsBroadcasts keeps only the app's sent
 * intents with the settings action, in the order they were sent. Every test first sets up the
 * camera device of VideoCameraActivityTest, which offers 1920x1152 among its picture sizes and
 * turns on the ROM watermark parameter.
 */
package com.garbenor.videolive.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.camera.XCamera;
import com.garbenor.camera.settings.XCameraSettings;
import com.garbenor.common.menu.Menu;
import com.garbenor.video.R;
import com.garbenor.videolive.VideoCameraActivity;
import com.garbenor.videolive.VideoCameraActivityTest;
import com.garbenor.waiqing.vediolive.MainScreen;
import com.garbenor.waiqing.vediolive.VideoLiveService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/**
 * The settings screen: each change is stored, then broadcast, and the camera screens and the
 * service act on it.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoLiveSettingsActivityTest {

	@Before
	public void setUp() {
		// Provides the picture sizes the radio buttons choose from and the ROM watermark parameter
		// that the watermark switch controls.
		VideoCameraActivityTest.setUpDevice();
	}

	static VideoLiveSettingsActivity openSettings() {
		return Robolectric.buildActivity(VideoLiveSettingsActivity.class).setup().get();
	}

	static void click(VideoLiveSettingsActivity settings, int id) {
		settings.findViewById(id).performClick();
		// Idles so that storing, broadcasting and receiving on the main looper have finished
		// before the caller asserts.
		MainScreen.idle();
	}

	/** The extras of the settings broadcasts sent so far. */
	static List<Intent> settingsBroadcasts(MainScreen screen) {
		// The list holds every broadcast the app sent; removeIf keeps only those with the settings
		// action, still in send order.
		List<Intent> sent = shadowOf(screen.app).getBroadcastIntents();
		sent.removeIf(i -> !"com.garbenor.waiqing.vediolive.settings".equals(i.getAction()));
		return sent;
	}

	@Test
	public void changesAreStoredBroadcastAndActedOnByTheMainScreenAndService() throws Exception {
		MainScreen screen = MainScreen.start();
		assertTrue(MainScreen.waitUntil(() -> XCamera.get().getParameters() != null, 5000));
		VideoLiveService service = screen.service.get();
		// Gives the service's preview surface a 1280x720 size before the recording started later
		// in this test.
		shadowOf(service.getSurfaceView()).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, 1280, 720);
		VideoLiveSettingsActivity settings = openSettings();

		// Turning the sound off both stores the setting and reaches the open camera, whose shutter
		// sound becomes disabled.
		click(settings, R.id.switchSound);
		assertFalse(XCameraSettings.soundEnable());
		assertFalse(shadowOf(XCamera.get().getCamera()).isShutterSoundEnabled());

		// radio200 stores 1920x1152, one of the sizes the device offers, and the camera's picture
		// size changes to match.
		click(settings, R.id.radio200);
		assertEquals("1920x1152", VideoLiveSettings.getPictureSize());
		Camera.Size size = XCamera.get().getParameters().getPictureSize();
		assertEquals("1920x1152", size.width + "x" + size.height);

		click(settings, R.id.radio1080);
		assertEquals("1920x1080", VideoLiveSettings.getVideoSize());
		click(settings, R.id.switchWater);
		assertFalse(VideoLiveSettings.isCameraWaterOn());

		// the 30 s beep, switched off before a recording and on during it: the service starts it
		click(settings, R.id.switch_30);
		assertFalse(VideoLiveSettings.sound30Enable());
		// Recording starts with the 30 s beep off, so m30TimeRemind is not posted on the service's
		// main handler. Switching the beep on during recording posts it at once.
		screen.activity.findViewById(R.id.video).performClick();
		assertTrue(MainScreen.waitUntil(service::isRuning, 5000));
		Handler handler = ReflectionHelpers.getField(service, "mMainHandler");
		Runnable beep = ReflectionHelpers.getField(service, "m30TimeRemind");
		assertFalse(handler.hasCallbacks(beep));
		click(settings, R.id.switch_30);
		assertTrue(VideoLiveSettings.sound30Enable());
		assertTrue(handler.hasCallbacks(beep));

		// Six settings broadcasts arrive in click order: sound, picture size, video size,
		// watermark, then the beep off and on again.
		List<Intent> sent = settingsBroadcasts(screen);
		assertEquals(6, sent.size());
		assertFalse(sent.get(0).getBooleanExtra("sound", true));
		assertEquals("1920x1152", sent.get(1).getStringExtra("pixel"));
		assertEquals("1920x1080", sent.get(2).getStringExtra("video"));
		assertFalse(sent.get(3).getBooleanExtra("video_water", true));
		assertFalse(sent.get(4).getBooleanExtra("sound_30", true));
		assertTrue(sent.get(5).getBooleanExtra("sound_30", false));
	}

	/**
	 * What a first start stores (the camera screen sets the sizes), shown without a write or a
	 * broadcast; the bit rate is a multiplier from 1 to 10.
	 */
	@Test
	public void defaultsShownAsStoredAndBitRateFromOneToTen() throws Exception {
		MainScreen screen = MainScreen.start();
		assertTrue(MainScreen.waitUntil(() -> XCamera.get().getParameters() != null, 5000));
		VideoLiveSettingsActivity settings = openSettings();

		// The switches and the 800 and 720 radios show their defaults and the bit rate shows 6x.
		// No broadcast is sent and no video_bitrate is stored, because showing the defaults writes
		// nothing.
		assertTrue(((CompoundButton) settings.findViewById(R.id.switchSound)).isChecked());
		assertTrue(((CompoundButton) settings.findViewById(R.id.switch_30)).isChecked());
		// on by default where the ROM stamps the watermark itself
		assertTrue(((CompoundButton) settings.findViewById(R.id.switchWater)).isChecked());
		assertTrue(((CompoundButton) settings.findViewById(R.id.radio800)).isChecked());
		assertTrue(((CompoundButton) settings.findViewById(R.id.radio720)).isChecked());
		TextView rate = (TextView) settings.findViewById(R.id.bitRate);
		assertEquals("6x", rate.getText().toString());
		assertTrue(settingsBroadcasts(screen).isEmpty());
		assertFalse(XCameraSettings.getSharedPreferences().contains("video_bitrate"));

		// The bit-rate menu lists 1x to 10x. Item 2, which is 3x, is stored as "3" and shown at
		// once.
		click(settings, R.id.layoutBitRate);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListAdapter menus = dialog.getListView().getAdapter();
		assertEquals(10, menus.getCount());
		assertEquals("1x", ((Menu) menus.getItem(0)).getTitle());
		assertEquals("10x", ((Menu) menus.getItem(9)).getTitle());
		shadowOf(dialog).clickOnItem(2);
		MainScreen.idle();
		assertEquals("3", XCameraSettings.readStringSetting("video_bitrate", "6"));
		assertEquals("3x", rate.getText().toString());
	}

	/**
	 * The camera screen is paused, its camera closed, while the settings screen is in front; the
	 * camera it opens on its return takes the new watermark setting.
	 */
	@Test
	public void watermarkSwitchTakesEffectWhenTheCameraScreenComesBack() throws Exception {
		ActivityController<VideoCameraActivity> camera = Robolectric.buildActivity(VideoCameraActivity.class).setup();
		assertTrue(MainScreen.waitUntil(() -> XCamera.get().getParameters() != null, 5000));
		// The camera screen opens with the ROM watermark on, as set by the device setup.
		assertEquals("on", XCamera.get().getParameters().get("xbcx-watermark-on"));
		// Kept so that a reopened camera can be told apart from this one.
		Camera before = XCamera.get().getCamera();

		camera.pause();
		// One second of main looper time lets the pause finish closing the camera before the
		// settings screen opens.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(XCamera.get().isClosed());
		ActivityController<VideoLiveSettingsActivity> settings = Robolectric.buildActivity(VideoLiveSettingsActivity.class).setup();
		click(settings.get(), R.id.switchWater);
		// The settings screen is fully torn down before the camera screen resumes.
		settings.pause().stop().destroy();
		camera.resume();

		// Passes only for a new, non-null camera whose parameters have the watermark off.
		assertTrue(MainScreen.waitUntil(() -> XCamera.get().getCamera() != before && XCamera.get().getCamera() != null
				&& "off".equals(XCamera.get().getCamera().getParameters().get("xbcx-watermark-on")), 5000));
	}
}
