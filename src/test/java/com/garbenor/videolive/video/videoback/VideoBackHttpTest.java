/*
 * Registers a live stream through VideoBackHttp at a backend process and checks when the heartbeat
 * time-out fires. Two counters are kept: heartbeat events on "/live/index/heartbeat" counted as
 * passed or failed, and time-outs from the heartbeat listener. The test posts to the backend's end
 * and add paths so that beats fail or pass again. The main looper's clock is moved by idleFor,
 * while waitUntil waits in real time for HTTP replies.
 */
package com.garbenor.videolive.video.videoback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.waiqing.vediolive.BackendProcess;
import com.garbenor.waiqing.vediolive.MainScreen;
import com.garbenor.waiqing.vediolive.VedioLiveApplication;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The live stream's register at the backend stand-in: its heartbeat and the heartbeat's time-out. */
@RunWith(RobolectricTestRunner.class)
public class VideoBackHttpTest {

	/**
	 * One backend runs for the whole class.
	 */
	@ClassRule
	public static final BackendProcess backend = new BackendProcess();

	@Test
	public void heartbeatTimeOutCountsFromTheFirstMissedBeatAndABeatThatGetsThroughCancelsIt() throws Exception {
		VedioLiveApplication.setAPPURL(backend.url); // as the login stores it
		// After release and getInstance there is a new instance, and the listeners set below
		// belong to it.
		VideoBackHttp.getInstance().release(); // as in a new process
		VideoBackHttp http = VideoBackHttp.getInstance();
		AtomicInteger timeOuts = new AtomicInteger();
		http.setHeartBeatListener(timeOuts::incrementAndGet);
		AtomicReference<String> id = new AtomicReference<>();
		// A status of 0 stores the video id, and anything else stores "failed". The id then names
		// the stream in the posts to the backend.
		http.setVideoBackHttpListener((status, videoId) -> id.set(status == 0 ? videoId : "failed"));
		AtomicInteger ok = new AtomicInteger();
		AtomicInteger failed = new AtomicInteger();
		// Every heartbeat event counts once, as passed or failed, according to isSuccess.
		EventManager.OnEventListener beats = new EventManager.OnEventListener() {
			@Override
			public void onEventRunEnd(Event event) {
				(event.isSuccess() ? ok : failed).incrementAndGet();
			}
		};
		AndroidEventManager.getInstance().addEventListener("/live/index/heartbeat", beats);

		http.open("1001", null, "rtsp://localhost/1001.sdp", null);
		// The stream counts as open once the id has arrived and the first heartbeat has passed.
		assertTrue(MainScreen.waitUntil(() -> id.get() != null && ok.get() == 1, 5000));

		// missed beats: the time-out comes 25 s after the first of them
		post("/live/index/end", "id=" + id.get());
		// Timeline: the beat 3 s after the end fails first, and another fails at 6 s. At 3 + 3 +
		// 21 = 27 s, 24 s after that first failure, there is still no time-out. At 28 s, 25 s
		// after it, exactly one has fired.
		idleFor(3000);
		assertTrue(MainScreen.waitUntil(() -> failed.get() == 1, 5000));
		idleFor(3000);
		assertTrue(MainScreen.waitUntil(() -> failed.get() == 2, 5000));
		idleFor(21000);
		assertEquals(0, timeOuts.get());
		idleFor(1000);
		assertEquals(1, timeOuts.get());

		// opened again: a beat that gets through after a missed one cancels the time-out
		MainScreen.waitUntil(() -> false, 1000); // the beats sent meanwhile have come back
		// These baselines keep the old counts out of the new checks.
		int okBefore = ok.get();
		int failedBefore = failed.get();
		http.open("1001", null, "rtsp://localhost/1001.sdp", null);
		assertTrue(MainScreen.waitUntil(() -> ok.get() == okBefore + 1, 5000));
		post("/live/index/end", "id=" + id.get());
		idleFor(3000);
		assertTrue(MainScreen.waitUntil(() -> failed.get() == failedBefore + 1, 5000));
		// Adding the stream back at the backend makes the next beat pass, and that passing beat
		// must cancel the pending time-out.
		post("/live/index/add", "id=" + id.get() + "&room_id=1001");
		idleFor(3000);
		assertTrue(MainScreen.waitUntil(() -> ok.get() == okBefore + 2, 5000));
		// Thirty seconds is more than the 25 s window, so a time-out left pending would have
		// raised the count to 2.
		idleFor(30000);
		assertEquals(1, timeOuts.get());
		// The event manager is a shared instance, so the listener is taken off to stop later
		// events from reaching these counters.
		AndroidEventManager.getInstance().removeEventListener("/live/index/heartbeat", beats);
		http.close();
	}

	/**
	 * Only the main looper's clock moves; no real time passes.
	 */
	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * With setDoOutput(true), HttpURLConnection sends a POST. The form is written as the body, and
	 * the reply must contain "ok":1.
	 */
	static void post(String path, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(backend.url + path).openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		assertTrue(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"ok\":1"));
		connection.disconnect();
	}
}
