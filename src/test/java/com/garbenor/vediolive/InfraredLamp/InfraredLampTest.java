package com.garbenor.vediolive.InfraredLamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.infraredlamp.Infrared;
import com.garbenor.camera.CameraTestSupport;
import com.garbenor.video.R;
import com.garbenor.videolive.X1Device;
import com.garbenor.videolive.view.VerticalSeekBar;
import com.garbenor.waiqing.vediolive.MainScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * The infrared lamp of the X1: the main screen reads the lamp's state from the firmware and, while
 * it is lit, shows the red bar that sets its brightness.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class InfraredLampTest {

	private MainScreen mScreen;
	private View mRed;

	/** An X1 whose lamp is out; its daemon broadcasts when the lamp key is pressed. */
	@Before
	public void start() throws Exception {
		X1Device.install();
		Infrared.OpenLed(0);
		CameraTestSupport.setUpDevice();
		mScreen = MainScreen.start();
		CameraTestSupport.drainCameraThread();
		mRed = mScreen.activity.findViewById(R.id.red);
	}

	private static int lampLevel() {
		return ReflectionHelpers.getStaticField(Infrared.class, "sLevel");
	}

	private void lampKey(String action) {
		mScreen.activity.sendBroadcast(new Intent("com.garbenor.xdeamon.hardware." + action));
		MainScreen.idle();
	}

	private void drag(VerticalSeekBar bar, int action, float fraction) {
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, bar.getWidth() / 2f, bar.getHeight() * fraction, 0));
	}

	@Test
	public void litLampShowsTheRedBarWhichSetsItsBrightness() {
		assertFalse(mRed.isShown());
		Infrared.OpenLed(100);
		lampKey("LIGHT.down");
		assertTrue(MainScreen.waitUntil(() -> mRed.isShown(), 3000));
		assertEquals(50, lampLevel());
		assertTrue(mScreen.activity.getIntent().getBooleanExtra("red_opened", false));

		VerticalSeekBar bar = (VerticalSeekBar) mScreen.activity.findViewById(R.id.redPb);
		TextView percent = (TextView) mScreen.activity.findViewById(R.id.tvPb);
		drag(bar, MotionEvent.ACTION_DOWN, 0.5f);
		assertTrue(percent.isShown());
		drag(bar, MotionEvent.ACTION_MOVE, 0.2f);
		assertEquals(80, lampLevel());
		assertEquals("80%", percent.getText().toString());
		drag(bar, MotionEvent.ACTION_UP, 0.2f);
		assertFalse(percent.isShown());

		Infrared.OpenLed(0);
		lampKey("LIGHT.up");
		assertTrue(MainScreen.waitUntil(() -> !mRed.isShown(), 3000));
		assertFalse(mScreen.activity.getIntent().getBooleanExtra("red_opened", true));
	}

	/**
	 * After each request (the daemon's broadcast, the screen's resume, the camera opening) the
	 * state is read again for a second; a change later than that waits for the next request.
	 */
	@Test
	public void stateIsReadForASecondAfterEachRequest() throws Exception {
		Thread.sleep(1200);
		lampKey("CAM_ICUT.up");
		Thread.sleep(300);
		Infrared.OpenLed(100);
		assertTrue(MainScreen.waitUntil(() -> mRed.isShown(), 1500));

		lampKey("CAM_ICUT.down");
		Thread.sleep(1200);
		Infrared.OpenLed(0);
		Thread.sleep(500);
		MainScreen.idle();
		assertTrue(mRed.isShown());
		lampKey("CAM_ICUT.up");
		assertTrue(MainScreen.waitUntil(() -> !mRed.isShown(), 1500));
	}
}
