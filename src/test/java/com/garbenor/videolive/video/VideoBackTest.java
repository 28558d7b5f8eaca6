/*
 * Tests the live push from the main screen against a media-server process and a backend process,
 * both started once for the whole class. The backend is given the media server's push port, so the
 * address it hands out reaches the real media server. A push is started by the button and its
 * confirm dialog, the daemon's broadcast, or the one-key intent. `awaitLive` then uses `feed` to
 * give the mocked camera preview frames until the backend lists the user's stream as live. Later
 * checks read the backend's list over HTTP through `liveOf` and `backendLive`, and the media
 * server's list through `media.list()`.
 */
package com.garbenor.videolive.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaCodecInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenor.camera.CameraTestSupport;
import com.garbenor.camera.NativeLibraryTestRunner;
import com.garbenor.camera.XCamera;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.media.image.PreviewTakePictureTest;
import com.garbenor.video.R;
import com.garbenor.videolive.video.videoback.VideoBackEngine;
import com.garbenor.videolive.video.videoback.VideoBackListener;
import com.garbenor.waiqing.vediolive.BackendProcess;
import com.garbenor.waiqing.vediolive.MainScreen;
import com.garbenor.waiqing.vediolive.MediaServerProcess;
import com.garbenor.waiqing.vediolive.OnLiveCameraActivity;
import com.garbenor.waiqing.vediolive.VideoLiveService;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The live push ("video back") from the main screen to the media-server stand-in, registered at
 * the backend stand-in; both run as processes of this machine.
 */
@RunWith(NativeLibraryTestRunner.class)
@Config(shadows = PreviewTakePictureTest.DeviceJpegEncoder.class)
public class VideoBackTest {

	/**
	 * Shared by every test; closed last in `stopServers`, after the backend that was pointed at
	 * it.
	 */
	static MediaServerProcess media;
	static BackendProcess backend;

	@BeforeClass
	public static void startServers() throws Exception {
		media = new MediaServerProcess();
		// The backend must start after the media server, because it needs the media server's push
		// port as an argument.
		backend = new BackendProcess("--media-port", String.valueOf(media.pushPort)).start();
	}

	@AfterClass
	public static void stopServers() {
		backend.close();
		media.close();
	}

	/**
	 * A back camera, an H.264 encoder of the device (by name, as the push SDK picks it) and the
	 * AAC encoder, each passing the bytes on as they are, and a microphone that gives 20 ms of
	 * silence at a time.
	 */
	@Before
	public void setUpDevice() {
		CameraTestSupport.setUpDevice();
		MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
		level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
		level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
		// The 1920x1080 size must cover the largest preview size that is pushed; with the bytes
		// passed through unchanged, the viewer side can measure frame sizes.
		CameraTestSupport.passThroughEncoders(1920, 1080, 4096, level);
		CameraTestSupport.silentMicrophone();
	}

	// ------------------------------------------------------------------------------------------
	// the jobs

	@Test
	public void buttonStartsThePushUploadsTheCoverAndRegistersTheStreamWithItsLocation() throws Exception {
		MainScreen screen = loggedIn(backend);
		locate(screen, 24.5, 118.1);

		screen.activity.findViewById(R.id.videobackup).performClick();
		MainScreen.idle();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(screen.activity.getString(R.string.video_backup_tip), text(confirm, R.id.tvMessage));
		confirm.findViewById(R.id.btnCancel).performClick(); // "yes"
		assertTrue(shown(screen, R.id.llprogress));
		assertTrue(screen.activity.isVideoBackRun());

		// The push counts as started only once the backend lists stream 1001 as live and the
		// button reads "close"; everything checked below follows from that.
		JSONObject live = awaitLive(screen);
		// The stream name is the user's room id followed by ".sdp".
		assertTrue(media.list().contains("\"1001.sdp\""));
		assertEquals("1001", live.getString("room_id"));
		assertEquals("rtsp://localhost:" + media.pushPort + "/1001.sdp", live.getString("url"));
		assertEquals(24.5, live.getDouble("lat"), 1e-6);
		assertEquals(118.1, live.getDouble("lng"), 1e-6);
		assertEquals(screen.service.get().getLocation().getStreet(), live.getString("location"));
		// The cover is fetched again from the address that the backend registered.
		byte[] cover = get(live.getString("cover"));
		// 0xFF 0xD8 are the two bytes that every JPEG starts with.
		assertEquals(0xFF, cover[0] & 0xFF); // a JPEG
		assertEquals(0xD8, cover[1] & 0xFF);
		assertFalse(shown(screen, R.id.llprogress));
		assertEquals(screen.activity.getString(R.string.video_back_close), text(screen, R.id.videobackup));
		assertEquals(screen.activity.getString(R.string.video_backupingex), text(screen, R.id.tvStatus));
		assertTrue(shown(screen, R.id.layoutQuality));
	}

	@Test
	public void heartbeatsEveryThreeSecondsAndItsTimeOutStopsThePushWithItsMessage() throws Exception {
		MainScreen screen = loggedIn(backend);
		// `ok` and `failed` are atomic because the listener may be called off the test thread;
		// their values also go into the assertion messages.
		AtomicInteger ok = new AtomicInteger();
		AtomicInteger failed = new AtomicInteger();
		EventManager.OnEventListener counter = new EventManager.OnEventListener() {
			@Override
			public void onEventRunEnd(Event event) {
				(event.isSuccess() ? ok : failed).incrementAndGet();
			}
		};
		// The listener must be removed at the end of the test, because the event manager is a
		// singleton that outlives the test.
		AndroidEventManager.getInstance().addEventListener("/live/index/heartbeat", counter);
		// the daemon's "open video" key
		screen.activity.sendBroadcast(new Intent("com.garbenor.xdeamon.broadcast.open_video"));
		JSONObject live = awaitLive(screen);
		// Frames and looper runs are given until the first successful beat arrives; it is expected
		// with the start of the push, not after three seconds.
		assertTrue(ok + " " + failed, feed(5000, () -> ok.get() == 1)); // the first beat goes with the start
		for (int i = 2; i <= 3; i++) {
			int beats = i;
			// Moving the main looper's clock on by 3 s is what triggers the next heartbeat; `feed`
			// then waits in real time for the backend's answer.
			idleFor(3000);
			assertTrue(ok + " " + failed, feed(5000, () -> ok.get() == beats));
		}

		// the backend no longer keeps the stream: heartbeats fail from now on
		post(backend.url + "/live/index/end", "id=" + live.getString("id"));
		idleFor(3000);
		// The first beat after the end at the backend fails.
		assertTrue(ok + " " + failed, feed(5000, () -> failed.get() == 1));
		idleFor(24000);
		// Failed beats alone do not stop the push: it is still running 24 s after the first
		// failure.
		assertTrue(screen.activity.isVideoBackRun());
		idleFor(1000);
		// One more second ends the push, and the stream disappears from the media server's list.
		assertTrue(feed(5000, () -> !media.list().contains("1001.sdp")));
		assertFalse(screen.activity.isVideoBackRun());
		assertEquals(screen.activity.getString(R.string.login_startvediobackfaile_check),
				text(ShadowDialog.getLatestDialog(), R.id.tvMessage));
		AndroidEventManager.getInstance().removeEventListener("/live/index/heartbeat", counter);
	}

	@Test
	public void viewerCountLabelFollowsTheMediaServersList() throws Exception {
		MainScreen screen = loggedIn(backend);
		// the one-key "video back" intent (the hardware daemon, an accepted invite)
		Intent key = new Intent(screen.app, OnLiveCameraActivity.class);
		key.putExtra("action", "down");
		key.putExtra("type", "video_back");
		// A current time is given, which lets the intent be taken as a fresh key press.
		key.putExtra("time", System.currentTimeMillis());
		screen.controller.newIntent(key);
		// The key intent is acted on only after a short delay, so the looper clock is moved on
		// before waiting for the live state.
		idleFor(350);
		awaitLive(screen);
		assertTrue(shown(screen, R.id.tvnumber));
		// Before anyone watches, the label shows the text for no viewers.
		assertTrue(feed(5000, () -> text(screen, R.id.tvnumber).equals(screen.activity.getString(R.string.view_person_no))));

		HttpURLConnection viewer = (HttpURLConnection) new URL("http://localhost:" + MediaServerProcess.HTTP_PORT
				+ "/rtsp/play/1001.sdp").openConnection();
		// Opening the input stream is what makes the media server count a viewer.
		InputStream stream = viewer.getInputStream();
		assertTrue(media.list().contains("\"NumOutputs\":1"));
		// The screen polls the media server's list on a 5 s period, so the clock is moved on one
		// period before waiting for the new label.
		idleFor(5000);
		assertTrue(feed(5000, () -> text(screen, R.id.tvnumber).equals(screen.activity.getString(R.string.view_person))));

		stream.close();
		viewer.disconnect();
		// Closing the connection is seen by the media server in real time, so this waits with
		// `feed` rather than reading the list once.
		assertTrue(feed(5000, () -> media.list().contains("\"NumOutputs\":0")));
		idleFor(5000);
		assertTrue(feed(5000, () -> text(screen, R.id.tvnumber).equals(screen.activity.getString(R.string.view_person_no))));
	}

	@Test
	public void qualityChoiceRestartsThePipelineAtTheChosenSize() throws Exception {
		MainScreen screen = loggedIn(backend);
		pressLiveAndConfirm(screen);
		awaitLive(screen);
		// The quality label shows the last level of the list until the user picks one.
		assertEquals("320x240", text(screen, R.id.tvQuality)); // the last level is the default
		assertEquals(320, XCamera.get().getParameters().getPreviewSize().width);

		screen.activity.findViewById(R.id.tvQuality).performClick();
		ListView levels = screen.activity.findViewById(R.id.qualitys);
		assertTrue(levels.isShown());
		// Position 0 is the first level of the list.
		levels.performItemClick(null, 0, 0); // "640x480"
		assertEquals("640x480", text(screen, R.id.tvQuality));
		assertFalse(levels.isShown());

		// the encoder passes the frames on as they are: a packet of a 640x480 frame comes through
		HttpURLConnection viewer = (HttpURLConnection) new URL("http://localhost:" + MediaServerProcess.HTTP_PORT
				+ "/rtsp/play/1001.sdp").openConnection();
		DataInputStream in = new DataInputStream(viewer.getInputStream());
		// A one-element array lets the reader thread's lambda write the size it found back to the
		// test thread.
		int[] biggest = new int[1];
		Thread reader = new Thread(() -> {
			try {
				// A 640x480 YUV 4:2:0 frame is 640 × 480 × 3/2 = 460800 bytes; since the encoder
				// passes bytes through, a packet that big can only come from a frame of the new
				// size.
				while (biggest[0] < 640 * 480 * 3 / 2) {
					// Each packet on the viewer stream is an int length, a type byte, an 8-byte
					// field that is skipped, then the payload; type 1 is counted as video.
					int length = in.readInt();
					int type = in.readByte();
					in.readLong();
					in.readFully(new byte[length]);
					if (type == 1) {
						biggest[0] = Math.max(biggest[0], length);
					}
				}
			} catch (Exception e) {
				// the viewer went away
			}
		});
		reader.start();
		// `feed` keeps giving frames until the reader has seen a big enough packet, or until the
		// viewer stream ends.
		assertTrue(feed(10000, () -> !reader.isAlive()));
		viewer.disconnect();
		assertEquals(640, XCamera.get().getParameters().getPreviewSize().width);
		assertTrue(biggest[0] >= 640 * 480 * 3 / 2);
		assertEquals("640x480", QualityManager.getInstance().getQuality());
		assertTrue(screen.activity.isVideoBackRun());
	}

	@Test
	public void pushGoesOnAfterTheCameraIsSwitched() throws Exception {
		MainScreen screen = loggedIn(backend);
		// The service's preview surface gets a size, as if it had been laid out on screen.
		shadowOf(screen.service.get().getSurfaceView()).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, 640, 480);
		pressLiveAndConfirm(screen);
		awaitLive(screen);

		// one camera: the switch closes it and opens it again
		screen.activity.findViewById(R.id.more).performClick();
		screen.activity.findViewById(R.id.camera).performClick();
		// With only one camera, the switch closes it and opens it again, so the test waits for the
		// preview to run again.
		assertTrue(feed(5000, () -> XCamera.get().isPreviewing()));

		// a viewer joining now gets the frames the camera gives from now on
		HttpURLConnection viewer = (HttpURLConnection) new URL("http://localhost:" + MediaServerProcess.HTTP_PORT
				+ "/rtsp/play/1001.sdp").openConnection();
		DataInputStream in = new DataInputStream(viewer.getInputStream());
		AtomicInteger video = new AtomicInteger();
		Thread reader = new Thread(() -> {
			try {
				// Five video packets reaching a viewer that joined after the switch show that
				// frames are still being pushed.
				while (video.get() < 5) {
					int length = in.readInt();
					int type = in.readByte();
					in.readLong();
					in.readFully(new byte[length]);
					if (type == 1) {
						video.incrementAndGet();
					}
				}
			} catch (Exception e) {
				// the viewer went away
			}
		});
		reader.start();
		boolean frames = feed(10000, () -> !reader.isAlive());
		viewer.disconnect();
		// The number of packets read goes into the message, so a timeout shows how far the reader
		// got.
		assertTrue(video + " video packets", frames);
		assertTrue(screen.activity.isVideoBackRun());
	}

	@Test
	public void stopEndsTheLiveAtTheBackendAndLocalRecordingResumes() throws Exception {
		MainScreen screen = loggedIn(backend);
		pressLiveAndConfirm(screen);
		JSONObject live = awaitLive(screen);

		screen.activity.findViewById(R.id.videobackup).performClick();
		MainScreen.idle();
		Dialog stop = ShadowDialog.getLatestDialog();
		assertEquals(screen.activity.getString(R.string.video_backup_close_tip), text(stop, R.id.tvMessage));
		// The right-hand button of this dialog is the one that stops the live.
		stop.findViewById(R.id.btnCancel).performClick(); // "stop live"

		// The backend marks the stream "ended" rather than removing it, so the stream is found by
		// its id.
		assertTrue(feed(5000, () -> "ended".equals(backendLive(live.getString("id")).optString("status"))));
		assertTrue(feed(5000, () -> !media.list().contains("1001.sdp")));
		assertEquals(screen.activity.getString(R.string.video_back), text(screen, R.id.videobackup));
		// Local recording comes back only after a short delay once the push has stopped.
		idleFor(300);
		assertTrue(feed(5000, () -> screen.activity.isVideoRecording()));
		assertFalse(screen.activity.isVideoBackRun());
	}

	@Test
	public void pushThatCannotConnectShowsTheErrorDialogWithRetry() throws Exception {
		int closed;
		// Binding port 0 gives a free port, and closing the socket at once leaves nothing
		// listening there.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		// A second backend, closed with the try block, hands out the dead port as the media
		// address.
		try (BackendProcess nowhere = new BackendProcess("--media-port", String.valueOf(closed)).start()) {
			MainScreen screen = loggedIn(nowhere);
			pressLiveAndConfirm(screen);
			assertTrue(feed(10000, () -> isDialogShown(screen.activity.getString(R.string.login_startvediobackfaile))));
			assertFalse(shown(screen, R.id.llprogress));
			Dialog error = ShadowDialog.getLatestDialog();
			// The error dialog's right-hand button offers a retry.
			assertEquals(screen.activity.getString(R.string.retry), text(error, R.id.btnCancel));

			error.findViewById(R.id.btnCancel).performClick(); // retry
			assertTrue(shown(screen, R.id.llprogress));
			// A dialog other than the first, with the same message, shows that the retry ran and
			// failed again.
			assertTrue(feed(10000, () -> ShadowDialog.getLatestDialog() != error
					&& isDialogShown(screen.activity.getString(R.string.login_startvediobackfaile))));
			assertFalse(screen.activity.isVideoBackRun());
		}
	}

	@Test
	public void pushCutOffByTheEndOfTheProcessStartsAgainWithTheService() throws Exception {
		MainScreen screen = loggedIn(backend);
		pressLiveAndConfirm(screen);
		// The start time tells the registration made after the restart apart from the first one.
		long started = awaitLive(screen).getLong("start_time");

		// the process ends without stopping; the system starts the sticky service again
		CameraTestSupport.setUpDevice();
		VideoLiveService again = Robolectric.buildService(VideoLiveService.class).create().get();
		// Frames can be given only once the new service has opened the camera.
		assertTrue(feed(5000, () -> XCamera.get().getParameters() != null));
		shadowOf(again.getSurfaceView()).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, 640, 480);

		// pushing again, and registered again at the backend
		assertTrue(feed(15000, () -> again.isVideoBackRuning() && liveOf("1001").getLong("start_time") > started
				&& "live".equals(liveOf("1001").optString("status"))));
	}

	@Test
	public void aVideoServerGivenAsHostAndPortIsPushedTo() throws Exception {
		MainScreen screen = loggedIn(backend);
		EasyConfig.setVideoUrl("localhost:" + media.pushPort);
		pressLiveAndConfirm(screen);
		awaitLive(screen);
		assertTrue(media.list().contains("\"1001.sdp\""));
	}

	// ------------------------------------------------------------------------------------------
	// the rules

	@Test
	public void aStartWithoutMediaServerAddressLeavesThePushClosed() throws Exception {
		MainScreen screen = loggedIn(backend);
		String ip = EasyConfig.ip;
		// The field is static and shared by all tests, so it is put back in `finally` even if an
		// assertion fails.
		EasyConfig.ip = "";
		try {
			pressLiveAndConfirm(screen);
			MainScreen.idle();
			// Without a media-server address the start leaves no push running.
			assertFalse(screen.activity.isVideoBackRun());
		} finally {
			EasyConfig.ip = ip;
		}
	}

	@Test
	public void viewerListPollingEndsWithThePush() throws Exception {
		MainScreen screen = loggedIn(backend);
		pressLiveAndConfirm(screen);
		awaitLive(screen);
		// The engine is reached through the service's plugin to look at its handler's queue
		// directly.
		EasyVideoBackEngine engine = screen.service.get().get(EasyVideoBackServicePlugin.class).mEasyVideoBackEngine;
		// While the push runs, the viewer-list poll is always waiting on the main handler.
		assertTrue(feed(5000, () -> engine.mMainHandler.hasCallbacks(engine.mVideoInfoRunnable)));

		// the user stops the push just after the next poll went out
		engine.mMainHandler.postDelayed(() -> {
			screen.activity.findViewById(R.id.videobackup).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
		}, 5000);
		idleFor(5000);
		assertFalse(screen.activity.isVideoBackRun());
		// One second of looper runs and frames, with a condition that never holds, lets the answer
		// to the last poll come back.
		feed(1000, () -> false); // its answer comes back
		// Even after the last poll's answer arrives, no new poll is put on the queue once the push
		// has stopped.
		assertFalse(engine.mMainHandler.hasCallbacks(engine.mVideoInfoRunnable));
	}

	@Test
	public void pusherStatusCodesGiveProgressThenTheStartOrAnError() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		EasyConfig.setVideoUrl("rtsp://localhost:" + media.pushPort);
		// A bare engine with no screen or service, driven only through `onCallback`.
		EasyVideoBackEngine engine = new EasyVideoBackEngine(app, new EasyPreviewVideoEngine(app, false));
		List<String> heard = new ArrayList<>();
		engine.addVideoBackListener(new VideoBackListener() {
			@Override
			public void onVideoBackStart(VideoBackEngine e) {
				heard.add("start");
			}

			@Override
			public void onVideoBackEnd(VideoBackEngine e) {
				heard.add("end");
			}

			@Override
			public void onVideoBackError(VideoBackEngine e, int code, String message) {
				heard.add("error " + code);
			}

			@Override
			public void onProgress(VideoBackEngine e, String message, int code) {
				heard.add(String.valueOf(code));
			}
		});

		// 0 activated, 1 connecting, 2 connected: progress; 6: nothing
		for (int code : new int[] {0, 1, 2, 6}) {
			// Each code is passed on as progress with its own value; 6 gives nothing more.
			engine.onCallback(code);
		}
		// 3 connect failed, 4 dropped, licence refusals: an error while the stream is not up
		for (int code : new int[] {3, 4, -1, -3, -6, -7}) {
			// Before the stream is up, each of these codes gives progress and then an error with
			// the same code.
			engine.onCallback(code);
		}
		MainScreen.idle();
		assertEquals(Arrays.asList("0", "1", "2", "3", "error 3", "4", "error 4", "-1", "error -1", "-3", "error -3",
				"-6", "error -6", "-7", "error -7"), heard);
		// After the errors the engine's status is 3.
		assertEquals(3, engine.getStatus());

		// 5 pushing: the start; later failures are only progress
		heard.clear();
		engine.onCallback(5);
		MainScreen.idle();
		// Code 5 gives progress and then the start, and the status becomes 2.
		assertEquals(Arrays.asList("5", "start"), heard);
		assertTrue(engine.isVideoBackRuning());
		assertEquals(2, engine.getStatus());
		heard.clear();
		engine.onCallback(3);
		engine.onCallback(4);
		MainScreen.idle();
		// Once the stream is up, 3 and 4 are progress only, with no error.
		assertEquals(Arrays.asList("3", "4"), heard);

		// after a stop no code is heard, not even a late start
		heard.clear();
		engine.stopVideoBack();
		engine.onCallback(1);
		engine.onCallback(5);
		MainScreen.idle();
		// The stop gives "end"; the later 1 and 5 give nothing, not even a second start.
		assertEquals(Collections.singletonList("end"), heard);
		assertFalse(engine.isVideoBackRuning());
		assertEquals(4, engine.getStatus());
	}

	@Test
	public void qualityLevelsAreTheCamerasSizesTheLastTheDefaultOnTheSoftwareCodec() {
		RuntimeEnvironment.getApplication().getSharedPreferences("easy_pref", Context.MODE_PRIVATE).edit()
				.putString("k_resolution", "1280x720;640x480;320x240").commit();
		QualityManager quality = QualityManager.getInstance();
		quality.load();

		// 1280x720 is saved but not offered; the two other sizes are offered in the stored order.
		assertEquals(Arrays.asList("640x480", "320x240"), new ArrayList<>(quality.getQualitys()));
		assertEquals("320x240", quality.getQuality());
		assertEquals("320x240", quality.getQualityPiexl());
		// Only the default 320x240 level counts as the software codec.
		assertTrue(quality.isQualityPiexlSWCode("320x240"));
		assertFalse(quality.isQualityPiexlSWCode("640x480"));

		quality.setQuality("640x480");
		assertEquals("640x480", quality.getQualityPiexl());
		// The choice is kept in the singleton, so a fresh `getInstance` sees it.
		assertEquals("640x480", QualityManager.getInstance().getQuality());
	}

	// ------------------------------------------------------------------------------------------
	// helpers

	static MainScreen loggedIn(BackendProcess server) throws Exception {
		// The main screen is started and then logged in, with its server address set to the given
		// backend.
		MainScreen screen = MainScreen.start();
		screen.login(server.url, "demo", "demo123");
		return screen;
	}

	/** A fix of the network provider, taken by the service. */
	static void locate(MainScreen screen, double lat, double lng) {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(fix);
		// The service takes the fix asynchronously, so this waits up to 5 s for it.
		assertTrue(MainScreen.waitUntil(() -> screen.service.get().getLocation() != null, 5000));
	}

	/** Presses the live button and answers its dialog with "yes". */
	static void pressLiveAndConfirm(MainScreen screen) {
		screen.activity.findViewById(R.id.videobackup).performClick();
		MainScreen.idle();
		// The right-hand button of the confirm dialog means "yes".
		ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
	}

	/** Feeds preview frames until the backend lists the user's stream live and the screen says so. */
	static JSONObject awaitLive(MainScreen screen) throws Exception {
		String close = screen.activity.getString(R.string.video_back_close);
		// `liveOf` always asks the class's backend, so this helper works only for screens logged
		// in to `backend`.
		assertTrue(feed(20000, () -> close.equals(text(screen, R.id.videobackup))
				&& "live".equals(liveOf("1001").optString("status"))));
		// The list is read again after the wait, so the result is the current registration.
		return liveOf("1001");
	}

	/**
	 * Runs the main looper and gives the camera's preview callback a frame every 30 ms until the
	 * condition holds or the time is up.
	 */
	static boolean feed(long ms, Callable<Boolean> condition) throws Exception {
		// The time limit is in real wall-clock time, because the servers are real processes.
		long end = System.currentTimeMillis() + ms;
		while (true) {
			MainScreen.idle();
			// The condition is checked before the limit, so it gets one last check after the final
			// wait.
			if (condition.call()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Camera camera = XCamera.get().getCamera();
			// No frame is given while the camera is closed or between open and set-up, for example
			// during a camera switch or a restart.
			if (camera != null && XCamera.get().getParameters() != null) {
				Camera.Size size = XCamera.get().getParameters().getPreviewSize();
				// Zero-filled YUV 4:2:0 bytes of the current preview size: width × height × 3/2,
				// so 460800 bytes at 640x480.
				shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
			}
			// The 30 ms pause paces the frames and gives the servers time to answer.
			Thread.sleep(30);
		}
	}

	static void idleFor(long ms) {
		// Moves the main looper's fake clock on, running every task that falls due; no real time
		// passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static String text(MainScreen screen, int id) {
		return ((TextView) screen.activity.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static boolean shown(MainScreen screen, int id) {
		return screen.activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static boolean isDialogShown(String message) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a dialog that is showing counts; dismissed dialogs can still be the latest one.
		return dialog != null && dialog.isShowing() && message.equals(text(dialog, R.id.tvMessage));
	}

	/** The newest stream of the user at the backend stand-in, or an empty object. */
	static JSONObject liveOf(String uid) throws Exception {
		JSONArray list = new JSONObject(new String(get(backend.url + "/live/index/list"), StandardCharsets.UTF_8))
				.getJSONArray("list");
		// `found` starts empty, so `optLong` gives 0 and the first match always wins; with `>=`, a
		// later entry of equal start time replaces an earlier one.
		JSONObject found = new JSONObject();
		for (int i = 0; i < list.length(); i++) {
			JSONObject live = list.getJSONObject(i);
			if (uid.equals(live.optString("room_id")) && live.getLong("start_time") >= found.optLong("start_time")) {
				found = live;
			}
		}
		// An empty object when nothing matches, so callers' `optString` gives an empty string
		// instead of throwing.
		return found;
	}

	static JSONObject backendLive(String id) throws Exception {
		JSONArray list = new JSONObject(new String(get(backend.url + "/live/index/list"), StandardCharsets.UTF_8))
				.getJSONArray("list");
		for (int i = 0; i < list.length(); i++) {
			if (id.equals(list.getJSONObject(i).optString("id"))) {
				return list.getJSONObject(i);
			}
		}
		// An empty object when no stream has the id, as in `liveOf`.
		return new JSONObject();
	}

	static byte[] get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	static void post(String url, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		// Writing to the output stream makes the request a POST with the form as its body.
		connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		// Reading one byte both sends the request and checks that a body came back; -1 would mean
		// an empty answer.
		assertNotEquals(-1, connection.getInputStream().read());
		connection.disconnect();
	}
}
