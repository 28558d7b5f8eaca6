/*
 * Checks PowerManagerActivityPlugin on a logged-in main screen under Robolectric, with a proximity
 * sensor added to the shadow SensorManager. Covering is simulated by sending distance readings to
 * the listeners, and time by advancing the main looper, so each threshold is tested one
 * millisecond before and at its mark. The plugin's wake locks, mSensorWakeLock and mScreenLock,
 * are read straight from the plugin, alongside the window's keep-screen-on flag and whether the
 * task was moved back.
 */
package com.garbenor.videolive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.garbenor.camera.CameraTestSupport;
import com.garbenor.camera.PictureCamera;
import com.garbenor.video.R;
import com.garbenor.waiqing.vediolive.BackendProcess;
import com.garbenor.waiqing.vediolive.MainScreen;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/**
 * The main screen's power rules: the proximity sensor turns the screen off and sends the task back,
 * the screen stays on for a minute after a touch and all the time while recording, and a photo
 * taken while covered sends the task back.
 */
@RunWith(RobolectricTestRunner.class)
public class PowerManagerActivityPluginTest {

	@ClassRule
	public static final BackendProcess backend = new BackendProcess();

	private Sensor mProximity;
	private SensorManager mSensors;
	private MainScreen mScreen;
	private PowerManagerActivityPlugin mPower;

	/** The device has a back camera and a proximity sensor; the main screen opens with a user. */
	@Before
	public void start() throws Exception {
		CameraTestSupport.setUpDevice();
		// The sensor is added before MainScreen.start, so it exists by the time the activity
		// subscribes.
		mProximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		mSensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(mSensors).addSensor(mProximity);
		mScreen = MainScreen.start();
		mScreen.login(backend.url, "demo", "demo123");
		CameraTestSupport.drainCameraThread();
		// Takes the first plugin of this class that the activity has registered.
		mPower = mScreen.activity.getPlugins(PowerManagerActivityPlugin.class).iterator().next();
	}

	/**
	 * In these tests a reading of 0 cm counts as covered and 5 cm as uncovered.
	 */
	private void proximity(float cm) {
		shadowOf(mSensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(mProximity).setValues(new float[] { cm }).build());
	}

	private static void later(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	private boolean keepsScreenOn() {
		return (mScreen.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	private void tap() {
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the same point make one tap.
		mScreen.activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		mScreen.activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 200, 0));
		MainScreen.idle();
	}

	private void pressVideo() throws InterruptedException {
		mScreen.activity.findViewById(R.id.video).performClick();
		CameraTestSupport.drainCameraThread();
		MainScreen.idle();
	}

	@Test
	public void coveredTwoSecondsTurnsScreenOffThenAMinuteLaterSendsTaskBack() {
		// The listener is registered under the main screen's SensorActivity.
		assertTrue(shadowOf(mSensors).hasListener(SensorActivity.get(mScreen.activity), mProximity));

		proximity(0);
		// Nothing happens 1999 ms after covering. At 2000 ms the sensor lock is held and the
		// intent's proximity extra reads 0, which the default of 1 proves was written.
		later(1999);
		assertFalse(mPower.mSensorWakeLock.isHeld());
		later(1);
		assertTrue(mPower.mSensorWakeLock.isHeld());
		assertEquals(0f, mScreen.activity.getIntent().getFloatExtra("proximity", 1), 0);

		// The task moves back exactly 60 s after the lock was taken, 62 s after covering.
		later(59999);
		assertFalse(shadowOf(mScreen.activity).isTaskMovedToBack());
		later(1);
		assertTrue(shadowOf(mScreen.activity).isTaskMovedToBack());

		proximity(5);
		MainScreen.idle();
		assertFalse(mPower.mSensorWakeLock.isHeld());
		// Uncovering writes 1, not the raw 5 cm; the default of 0 shows the value was written.
		assertEquals(1f, mScreen.activity.getIntent().getFloatExtra("proximity", 0), 0);
	}

	@Test
	public void coverShorterThanTwoSecondsChangesNothing() {
		proximity(0);
		// Uncovered after 1.5 s, so the two-second mark is never reached, and 120 s more shows
		// nothing fires later.
		later(1500);
		proximity(5);
		later(120000);
		assertFalse(mPower.mSensorWakeLock.isHeld());
		assertFalse(shadowOf(mScreen.activity).isTaskMovedToBack());
	}

	@Test
	public void screenTimesOutAMinuteAfterTheLastTouch() {
		assertTrue(keepsScreenOn());
		assertTrue(mPower.mScreenLock.isHeld());

		// The taps at 50 s restart the minute: at 100 s in total both are still on, and at 110 s,
		// 60 s after the taps, the flag and the lock are gone.
		later(50000);
		tap();
		tap();
		later(50000);
		assertTrue(keepsScreenOn());
		assertTrue(mPower.mScreenLock.isHeld());

		later(10000);
		assertFalse(keepsScreenOn());
		assertFalse(mPower.mScreenLock.isHeld());
	}

	@Test
	public void screenStaysOnWhileRecordingAndTaskStaysWhenCovered() throws Exception {
		pressVideo();
		assertTrue(mScreen.activity.isVideoRuning());
		proximity(0);
		// Three minutes covered while recording: both locks are held and the screen stays on, but
		// the task stays in front.
		later(180000);
		assertTrue(keepsScreenOn());
		assertTrue(mPower.mScreenLock.isHeld());
		assertTrue(mPower.mSensorWakeLock.isHeld());
		assertFalse(shadowOf(mScreen.activity).isTaskMovedToBack());

		proximity(5);
		pressVideo();
		assertFalse(mScreen.activity.isVideoRuning());
		// With recording stopped, the usual one-minute timeout applies again.
		later(60000);
		assertFalse(keepsScreenOn());
		assertFalse(mPower.mScreenLock.isHeld());
	}

	@Test
	public void leavingTheScreenLetsTheCpuSleep() {
		// Pausing and stopping releases the screen lock without the minute passing.
		mScreen.controller.pause().stop();
		MainScreen.idle();
		assertFalse(mPower.mScreenLock.isHeld());
	}

	@Test
	public void pausingStopsTheProximitySensorAndResumingStartsItAgain() {
		mScreen.controller.pause();
		MainScreen.idle();
		assertFalse(shadowOf(mSensors).hasListener(SensorActivity.get(mScreen.activity), mProximity));

		mScreen.controller.resume();
		MainScreen.idle();
		assertTrue(shadowOf(mSensors).hasListener(SensorActivity.get(mScreen.activity), mProximity));
	}

	@Test
	public void closingTheScreenLetsTheCpuSleep() {
		mScreen.activity.finish();
		mScreen.controller.pause().stop().destroy();
		later(60000);
		assertFalse(mPower.mScreenLock.isHeld());
	}

	/** Takes a photo with the shutter button and waits until the screen has been told it is saved. */
	private void takePhoto() throws Exception {
		final boolean[] complete = new boolean[1];
		// Registered as a plugin so the callback runs when the picture is saved; the flag lets
		// waitUntil stop.
		mScreen.activity.registerPlugin(new PictureCamera.OnPictureCompletePlugin() {
			@Override
			public void onPictureComplete(PictureCamera camera, String path) {
				complete[0] = true;
			}
		});
		mScreen.activity.findViewById(R.id.picture).performClick();
		CameraTestSupport.drainCameraThread();
		// A 64x48 JPEG is delivered as the camera's picture.
		CameraTestSupport.deliverJpeg(CameraTestSupport.jpeg(64, 48));
		assertTrue(MainScreen.waitUntil(() -> complete[0], 5000));
		// 300 ms more gives the screen time to handle the saved picture before the test checks it.
		later(300);
	}

	@Test
	public void photoTakenWhileCoveredSendsTaskBack() throws Exception {
		takePhoto();
		assertFalse(shadowOf(mScreen.activity).isTaskMovedToBack());

		proximity(0);
		// 2000 ms reaches the two-second mark, so the screen counts as covered when the second
		// photo completes.
		later(2000);
		takePhoto();
		assertTrue(shadowOf(mScreen.activity).isTaskMovedToBack());
	}
}
