package com.garbenor.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.location.Location;
import android.os.Looper;
import android.view.ViewGroup;

import com.garbenor.camera.CameraTestSupport;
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

import java.time.Duration;

/**
 * The developers' test screens: the live service started, the bound service's camera view, and
 * a foreground service that keeps the device's location.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class TestScreensTest {

	@Before
	public void setUp() {
		CameraTestSupport.setUpDevice();
	}

	@Test
	public void testActivityStartsTheLiveService() {
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		assertEquals(VideoLiveService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void testCameraShowsItsViewOnceTheLiveServiceIsBound() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		VideoLiveService service = Robolectric.buildService(VideoLiveService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VideoLiveService.class), service.onBind(null));
		TestCamera activity = Robolectric.buildActivity(TestCamera.class).setup().get();

		ViewGroup root = (ViewGroup) activity.findViewById(R.id.rootView);
		assertEquals(1, root.getChildCount());
		assertTrue(root.getChildAt(0) instanceof GLCameraView);
	}

	@Test
	public void testServiceRunsInTheForeground() {
		TestService service = Robolectric.buildService(TestService.class).create().get();
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
	}

	/** The application from the manifest, which chooses the map SDK that turns fixes into locations. */
	@Test
	@Config(application = VApplication.class)
	public void testServiceKeepsTheFixItAsksForAndAsksAgainEveryThreeMinutes() {
		final TestService service = Robolectric.buildService(TestService.class).create().get();
		Location fix = TestFixes.fix(30.2741, 120.1551, System.currentTimeMillis());
		TestFixes.locations().simulateLocation(fix);
		assertTrue(MainScreen.waitUntil(() -> service.getLocation() != null, 5000));
		assertEquals(fix.getLatitude(), service.getLocation().getLatitude(), 0);
		assertEquals(0, TestFixes.gpsRequests());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		assertEquals(1, TestFixes.gpsRequests());
	}
}
