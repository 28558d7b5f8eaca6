/*
 * Checks the bar the app adds through the window manager while a recording goes on with the main
 * screen in the background. It checks when the bar appears, what it shows, and what tapping it
 * starts and broadcasts. Each test logs in against a backend process, records with the video
 * button, moves the screen with the activity controller, and advances the main looper with
 * later(). bar() finds the bar among the window manager shadow's views by its statu child.
 */
package com.garbenor.waiqing.vediolive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.garbenor.camera.CameraTestSupport;
import com.garbenor.video.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The bar over other apps that tells a recording goes on after the main screen has gone to the
 * background, and brings the screen back when tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatViewManagerTest {

	/**
	 * One backend runs for the whole class.
	 */
	@ClassRule
	public static final BackendProcess backend = new BackendProcess();

	private MainScreen mScreen;

	@Before
	public void start() throws Exception {
		CameraTestSupport.setUpDevice();
		mScreen = MainScreen.start();
		mScreen.login(backend.url, "demo", "demo123");
		CameraTestSupport.drainCameraThread();
	}

	/**
	 * later() advances only the main looper's clock, which is what the bar's delay runs on.
	 */
	private static void later(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** The 40 dp bar at the top of the screen, or null. */
	private static View bar() {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (view.findViewById(R.id.statu) != null) {
				return view;
			}
		}
		return null;
	}

	private void record() throws InterruptedException {
		mScreen.activity.findViewById(R.id.video).performClick();
		CameraTestSupport.drainCameraThread();
		MainScreen.idle();
		// This fails early if the press did not start a recording, since the bar depends on one.
		assertTrue(mScreen.activity.isVideoRuning());
	}

	@Test
	public void barShowsWhileRecordingInTheBackgroundAndATapBringsTheScreenBack() throws Exception {
		record();
		mScreen.controller.pause().stop();
		// 700 ms of main-looper time is enough for the bar; the second test shows 699 ms is not.
		later(700);
		View bar = bar();
		assertNotNull(bar);
		assertEquals(mScreen.activity.getString(R.string.video_recording),
				((TextView) bar.findViewById(R.id.statu)).getText().toString());
		assertTrue(bar.findViewById(R.id.recordball).isShown());
		// The bar is a TYPE_SYSTEM_ALERT window, which is drawn over other apps.
		assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, ((WindowManager.LayoutParams) bar.getLayoutParams()).type);

		bar.performClick();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent started = app.getNextStartedActivity();
		assertEquals(OnLiveCameraActivity.class.getName(), started.getComponent().getClassName());
		// The screen is started from outside an activity, so the intent needs
		// FLAG_ACTIVITY_NEW_TASK. The unlock broadcast has to be the last one sent.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		List<Intent> sent = app.getBroadcastIntents();
		assertEquals("com.garbenor.xlockscreen.broadcast.do_unlock_screen", sent.get(sent.size() - 1).getAction());

		mScreen.controller.restart().resume();
		MainScreen.idle();
		// Once the screen is back, the bar is removed.
		assertNull(bar());
	}

	@Test
	public void barWaitsHalfASecondAfterUnbindAndOnlyWhileSomethingRuns() throws Exception {
		mScreen.controller.pause().stop();
		later(2000);
		// Without a recording, no bar appears even after 2 s.
		assertNull(bar());
		mScreen.controller.restart().resume();
		CameraTestSupport.drainCameraThread();

		record();
		mScreen.controller.pause().stop();
		later(200);
		later(499);
		// After 200 + 499 = 699 ms there is still no bar; one more millisecond, 700 ms after stop,
		// brings it.
		assertNull(bar());
		later(1);
		assertNotNull(bar());
	}
}
