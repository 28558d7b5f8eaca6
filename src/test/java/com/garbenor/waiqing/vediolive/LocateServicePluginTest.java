/*
 * Drives the location service of a started main screen through simulated GPS fixes and checks
 * where each fix ends up: in the service, on the camera's watermark parameter while recording, and
 * in the cover event and the backend's stream list while a push runs. Both tests share one backend
 * process and rely on MainScreen.start clearing the app's singletons first. Time moves only when
 * the test idles the main looper's shadow, so the scheduled work the tests expect (the
 * three-minute request, the one-second cover) runs only at those points.
 */
package com.garbenor.waiqing.vediolive;

import static com.garbenor.map.TestFixes.coordinates;
import static com.garbenor.map.TestFixes.fix;
import static com.garbenor.map.TestFixes.gpsRequests;
import static com.garbenor.map.TestFixes.locations;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.location.Location;
import android.os.Looper;

import com.garbenor.camera.CameraTestSupport;
import com.garbenor.camera.XCamera;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.video.R;
import com.garbenor.videolive.video.videoback.VideoBackHttp;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The service's own fixes: one when the activity attaches and one every 3 minutes, from GPS, each
 * stored by the service, written onto the ROM's recording watermark and sent as the live
 * stream's position.
 */
@RunWith(RobolectricTestRunner.class)
public class LocateServicePluginTest {

	/**
	 * Held as a class rule, so one backend instance serves both tests; the login and the stream
	 * list are read from its url.
	 */
	@ClassRule
	public static final BackendProcess backend = new BackendProcess();

	@Test
	public void fixOnAttachAndEveryThreeMinutesGoesToServiceAndRecordingWatermark() throws Exception {
		// The camera device must be set up before Camera.open below and before the screen starts.
		CameraTestSupport.setUpDevice();
		// the device's ROM draws the recording watermark
		Camera device = Camera.open(0);
		device.getParameters().set("xbcx-watermark-on", "off");
		// Released so that camera 0 is free when the activity opens it later.
		device.release();
		final MainScreen screen = MainScreen.start();
		ShadowLocationManager locations = locations();
		// Right after start exactly one GPS request is open, for the fix on attach.
		assertEquals(1, gpsRequests());

		Location first = fix(30.2741, 120.1551, System.currentTimeMillis());
		locations.simulateLocation(first);
		assertTrue(MainScreen.waitUntil(() -> screen.service.get().getLocation() != null, 5000));
		// The stored address is compared with the same coordinate text that the watermark is later
		// checked against.
		assertEquals(coordinates(first), screen.service.get().getLocation().getAddress());
		// The count drops to 0 once the fix arrives, so the service's request ends with its first
		// fix instead of staying registered.
		assertEquals(0, gpsRequests());

		// The click starts local recording; draining the camera thread makes the parameter change
		// made there visible before the asserts.
		screen.activity.findViewById(R.id.video).performClick();
		CameraTestSupport.drainCameraThread();
		assertTrue(screen.service.get().isLocalVideoRecording());
		// The watermark already carries the first fix, although that fix arrived before recording
		// began.
		assertEquals(coordinates(first), XCamera.get().getCamera().getParameters().get("xbcx-watermark-string2"));

		// Advancing the looper by 3 minutes lets the periodic request run; the second fix is
		// stamped 180000 ms after the first to match.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		Location second = fix(30.2812, 120.1623, first.getTime() + 180000);
		locations.simulateLocation(second);
		// Waits on the latitude rather than on non-null, because the location is already set from
		// the first fix.
		assertTrue(MainScreen.waitUntil(() -> screen.service.get().getLocation().getLatitude() == second.getLatitude(), 5000));
		assertEquals(coordinates(second), XCamera.get().getCamera().getParameters().get("xbcx-watermark-string2"));
	}

	@Test
	public void whilePushingTheCoverGetsTheLastPositionOfEachSecond() throws Exception {
		// as in a new process: no register left from an earlier test's application
		VideoBackHttp.getInstance().release();
		final MainScreen screen = MainScreen.start();
		ShadowLocationManager locations = locations();
		screen.login(backend.url, "demo", "demo123");
		// Collects every event that ends on the cover path; the final size check requires exactly
		// one.
		final List<Event> covers = new ArrayList<Event>();
		EventManager.OnEventListener listener = new EventManager.OnEventListener() {
			@Override
			public void onEventRunEnd(Event event) {
				synchronized (covers) {
					covers.add(event);
				}
			}
		};
		AndroidEventManager.getInstance().addEventListener("/live/index/cover", listener);
		// the stream registered at the backend, as the push does once it runs
		final VideoBackHttp http = VideoBackHttp.getInstance();
		// Opening with an rtsp address and waiting for isVideoRunning puts the push in its running
		// state before any fix is sent.
		http.open("room", null, "rtsp://localhost/1001.sdp", null);
		assertTrue(MainScreen.waitUntil(() -> http.isVideoRunning(), 5000));

		// Each fix follows its own requestLocation, since the service's request ends after a
		// single fix.
		screen.service.get().requestLocation();
		final Location first = fix(30.2741, 120.1551, System.currentTimeMillis());
		locations.simulateLocation(first);
		assertTrue(MainScreen.waitUntil(() -> screen.service.get().getLocation() != null, 5000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		screen.service.get().requestLocation();
		final Location second = fix(30.2812, 120.1623, first.getTime() + 500);
		locations.simulateLocation(second);
		assertTrue(MainScreen.waitUntil(() -> screen.service.get().getLocation().getLatitude() == second.getLatitude(), 5000));
		// The fixes are 500 ms apart, both in looper time and in fix time; 999 ms after the second
		// fix no cover has been sent yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
		assertTrue(covers.isEmpty());

		// One more millisecond completes the second, and the cover must then carry the second
		// fix's latitude, not the first's.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertTrue(MainScreen.waitUntil(() -> !covers.isEmpty(), 5000));
		Event cover = covers.get(0);
		// Parameter 1 of the event is the map of request fields; parameter 0 is the stream id,
		// used below to look the stream up at the backend.
		assertEquals(String.valueOf(second.getLatitude()), ((Map<?, ?>) cover.getParamAtIndex(1)).get("lat"));
		assertTrue(cover.isSuccess());
		JSONObject live = live((String) cover.getParamAtIndex(0));
		assertEquals(String.valueOf(second.getLatitude()), live.getString("lat"));
		assertEquals(String.valueOf(second.getLongitude()), live.getString("lng"));
		assertEquals(coordinates(second), live.getString("location"));
		// Only one cover: the first fix of the same second produced none of its own.
		assertEquals(1, covers.size());
		AndroidEventManager.getInstance().removeEventListener("/live/index/cover", listener);
		http.close();
	}

	/** The stream as the backend keeps it. */
	static JSONObject live(String id) throws Exception {
		// The "\A" delimiter matches only at the start of input, so next() returns the whole
		// response as one string; if no entry has the id, the test fails with an AssertionError
		// instead of getting null.
		try (InputStream in = new URL(backend.url + "/live/index/list").openStream()) {
			JSONObject list = new JSONObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
			for (int i = 0; i < list.getJSONArray("list").length(); i++) {
				JSONObject live = list.getJSONArray("list").getJSONObject(i);
				if (id.equals(live.getString("id"))) {
					return live;
				}
			}
		}
		throw new AssertionError("no live " + id);
	}
}
