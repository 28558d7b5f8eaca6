/*
 * Robolectric tests of three developer screens: TestActivity, built through setup(), starts
 * VideoLiveService and records camera preview frames on request. TestCamera binds to a
 * VideoLiveService instance registered with the shadow application, then shows a GLCameraView and
 * leaves XCamera's listener list when destroyed. TestService goes to the foreground and keeps a
 * simulated location fix. Before each test, setUp prepares the simulated camera device that these
 * screens open.
 */
package com.garbenor.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.location.Location;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garbenor.camera.CameraTestSupport;
import com.garbenor.camera.XCamera;
import com.garbenor.camera.ui.GLCameraView;
import com.garbenor.core.XApplication;
import com.garbenor.map.TestFixes;
import com.garbenor.video.R;
import com.garbenor.video.VApplication;
import com.garbenor.waiqing.vediolive.MainScreen;
import com.garbenor.waiqing.vediolive.VideoLiveService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/**
 * The developers' test screens: the live service started, the bound service's camera view, and
 * a foreground service that keeps the device's location.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class TestScreensTest {

	@Before
	public void setUp() {
		// Runs before every test, so each screen built below opens a camera on the device setup
		// that CameraTestSupport provides.
		CameraTestSupport.setUpDevice();
	}

	@Test
	public void testActivityStartsTheLiveService() {
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		// getNextStartedService takes the first intent passed to startService during setup(); only
		// its target class is checked, not its extras.
		assertEquals(VideoLiveService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}

	/**
	 * Told that the camera is open, the screen records its preview frames and shows the recording
	 * on its video button.
	 */
	@Test
	public void testActivityRecordsThePreviewOfTheOpenedCamera() {
		// The encoders and the silent microphone are set up before the screen is built, so the
		// preview recorder has a 640x480 encoder and audio input to use.
		CameraTestSupport.passThroughEncoders(640, 480, 4096);
		CameraTestSupport.silentMicrophone();
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		XCamera camera = XCamera.get();
		camera.onResume();
		// The camera opens asynchronously after onResume, so waitUntil polls for up to 5000 ms
		// until its parameters exist; only then is the screen told that the camera is open.
		assertTrue(MainScreen.waitUntil(() -> camera.getParameters() != null, 5000));
		activity.onCameraOpend(camera.getCamera());

		activity.startPreviewVideo();
		assertTrue(activity.mPreviewVideoRecoder.isVideoRecording());
		ImageView video = (ImageView) activity.findViewById(R.id.video);
		// getCreatedFromResId names the drawable resource now on the button: the recording
		// animation while recording, btn_recorder once stopped.
		assertEquals(R.drawable.animlist_recording_1, shadowOf(video.getDrawable()).getCreatedFromResId());
		activity.stopPreviewVideo();
		assertFalse(activity.mPreviewVideoRecoder.isVideoRecording());
		assertEquals(R.drawable.btn_recorder, shadowOf(video.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void testCameraShowsItsViewOnceTheLiveServiceIsBound() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		VideoLiveService service = Robolectric.buildService(VideoLiveService.class).create().get();
		// The service is created directly, and its onBind binder is registered for its component
		// name, so the activity's bindService call connects to this instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VideoLiveService.class), service.onBind(null));
		ActivityController<TestCamera> controller = Robolectric.buildActivity(TestCamera.class).setup();
		TestCamera activity = controller.get();

		ViewGroup root = (ViewGroup) activity.findViewById(R.id.rootView);
		// A single child that is a GLCameraView shows that the camera view was added to rootView
		// once the service was bound.
		assertEquals(1, root.getChildCount());
		assertTrue(root.getChildAt(0) instanceof GLCameraView);
		// once closed, the screen is no longer among the camera's listeners
		controller.destroy();
		// Reads XCamera's private listener list by name; after destroy the activity must no longer
		// be in it.
		List<?> listeners = ReflectionHelpers.getField(XCamera.get(), "mXCameraListeners");
		assertFalse(listeners.contains(activity));
	}

	@Test
	public void testServiceRunsInTheForeground() {
		TestService service = Robolectric.buildService(TestService.class).create().get();
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// getLastForegroundNotification is null unless startForeground was called, so this line
		// also fails when the service never went to the foreground.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
	}

	/** The application from the manifest, which chooses the map SDK that turns fixes into locations. */
	@Test
	@Config(application = VApplication.class)
	public void testServiceKeepsTheFixItAsksForAndAsksAgainEveryThreeMinutes() {
		// The method-level @Config replaces the class-level XApplication with VApplication for
		// this test only.
		final TestService service = Robolectric.buildService(TestService.class).create().get();
		Location fix = TestFixes.fix(30.2741, 120.1551, System.currentTimeMillis());
		TestFixes.locations().simulateLocation(fix);
		// The simulated fix reaches the service asynchronously, so the test polls for up to 5000
		// ms until it holds a location.
		assertTrue(MainScreen.waitUntil(() -> service.getLocation() != null, 5000));
		assertEquals(fix.getLatitude(), service.getLocation().getLatitude(), 0);
		// Taking the fix has not yet issued any GPS request.
		assertEquals(0, TestFixes.gpsRequests());

		// Advancing the main looper's clock by three minutes runs the tasks posted for that time,
		// which issue exactly one new GPS request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		assertEquals(1, TestFixes.gpsRequests());
	}
}
