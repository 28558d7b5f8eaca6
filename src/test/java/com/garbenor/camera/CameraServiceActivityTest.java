package com.garbenor.camera;

import static com.garbenor.camera.CameraTestSupport.drainCameraThread;
import static com.garbenor.camera.CameraTestSupport.lastInsert;
import static com.garbenor.camera.CameraTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.garbenor.camera.video.RestartManager;
import com.garbenor.camera.video.VideoServicePlugin;
import com.garbenor.core.XApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The service-hosted camera: the screen binds CameraService and records through its
 * VideoServicePlugin; a recording cut off by the end of the process starts again in the next one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class CameraServiceActivityTest {

	@Before
	public void setUp() {
		CameraTestSupport.setUpDevice();
	}

	/**
	 * The system creates the service; its binder is what the screen's bindService gets.
	 */
	static CameraService createService() {
		CameraService service = Robolectric.buildService(CameraService.class).create().get();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CameraService.class), service.onBind(null));
		return service;
	}

	static void surfaceReady(CameraService service) {
		shadowOf(service.getSurfaceView()).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, 640, 480);
	}

	@Test
	public void videoButtonRecordsThroughTheService() throws Exception {
		CameraService service = createService();
		CameraServiceActivity activity = Robolectric.buildActivity(CameraServiceActivity.class).setup().get();
		waitUntil(() -> XCamera.get().getParameters() != null);
		surfaceReady(service);
		assertEquals(activity.findViewById(R.id.rootView), service.getSurfaceView().getParent());
		View video = activity.findViewById(R.id.video);

		video.performClick();
		drainCameraThread();
		assertTrue(service.isVideoRecording());
		assertTrue(RestartManager.needRestart());
		File file = new File(service.mVideoServicePlugin.getVideoFile());
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		video.performClick();

		assertFalse(service.isVideoRecording());
		assertFalse(RestartManager.needRestart());
		assertEquals(new File(CameraFile.DCIM_FilePath, "Camera"), file.getParentFile());
		assertTrue(file.getName(), file.getName().matches("VID_\\d{8}_\\d{6}_\\d{3}\\.mp4"));
		assertEquals(3, file.length());
	}

	@Test
	public void videoButtonRecordsAgainAfterARecordingStops() throws Exception {
		CameraService service = createService();
		CameraServiceActivity activity = Robolectric.buildActivity(CameraServiceActivity.class).setup().get();
		waitUntil(() -> XCamera.get().getParameters() != null);
		surfaceReady(service);
		View video = activity.findViewById(R.id.video);
		for (int i = 0; i < 2; i++) {
			video.performClick();
			drainCameraThread();
			assertTrue("recording " + (i + 1), service.isVideoRecording());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			video.performClick();
			drainCameraThread();
			assertFalse(service.isVideoRecording());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		}
	}

	@Test
	public void pickVideoDoneReturnsTheRecordedFile() throws Exception {
		CameraService service = createService();
		CameraServiceActivity activity = Robolectric.buildActivity(CameraServiceActivity.class, new Intent(MediaStore.ACTION_VIDEO_CAPTURE)).setup().get();
		waitUntil(() -> XCamera.get().getParameters() != null);
		surfaceReady(service);
		View video = activity.findViewById(R.id.video);

		video.performClick();
		drainCameraThread();
		String path = service.mVideoServicePlugin.getVideoFile();
		Files.write(new File(path).toPath(), new byte[] {1, 2, 3});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		video.performClick();
		activity.findViewById(R.id.done).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(path, shadowOf(activity).getResultIntent().getData().getPath());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void recordingCutOffByTheProcessEndStartsAgain() throws Exception {
		CameraService service = createService();
		waitUntil(() -> XCamera.get().getParameters() != null);
		surfaceReady(service);
		service.startRun();
		assertTrue(service.isVideoRecording());

		// the process ends without stopping; the system starts the sticky service again
		CameraTestSupport.setUpDevice();
		CameraService again = Robolectric.buildService(CameraService.class).create().get();
		waitUntil(() -> XCamera.get().getParameters() != null);
		surfaceReady(again);

		assertTrue(again.isVideoRecording());
		assertTrue(new File(again.mVideoServicePlugin.getVideoFile()).exists());
	}

	@Test
	public void clipContinuesInTheNextNumberedFileWithoutEndingTheRecording() throws Exception {
		CameraService service = createService();
		waitUntil(() -> XCamera.get().getParameters() != null);
		surfaceReady(service);
		service.startRun();
		String first = service.mVideoServicePlugin.getVideoFile();
		Files.write(new File(first).toPath(), new byte[] {1});

		assertTrue(service.get(VideoServicePlugin.class).clipVideo());
		String second = service.mVideoServicePlugin.getVideoFile();
		Files.write(new File(second).toPath(), new byte[] {2});
		assertTrue(service.get(VideoServicePlugin.class).clipVideo());

		assertEquals(first.replace(".mp4", "(1).mp4"), second);
		assertEquals(first.replace(".mp4", "(2).mp4"), service.mVideoServicePlugin.getVideoFile());
		assertTrue(new File(first).exists());
		assertEquals(second, lastInsert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).getAsString(MediaStore.MediaColumns.DATA));
		// listeners heard no end: the resume flag still stands
		assertTrue(service.isVideoRecording());
		assertTrue(RestartManager.needRestart());
	}
}
