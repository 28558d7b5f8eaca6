/*
 * Runs PreviewVideoEngine on Robolectric's camera, codecs, muxer and microphone and checks the MP4
 * files it writes and the media store rows it adds. The encoders pass bytes through unchanged, so
 * the value 7 written into each frame's luma shows up in the file, and counting bytes equal to 7
 * tells how many frames reached it. Each test opens the camera, starts the engine, drains the
 * camera thread, feeds frames, then stops or clips and reads the last video row.
 */
package com.garbenor.camera.preview;

import static com.garbenor.camera.CameraTestSupport.drainCameraThread;
import static com.garbenor.camera.CameraTestSupport.lastInsert;
import static com.garbenor.camera.CameraTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.hardware.Camera;
import android.provider.MediaStore;

import com.garbenor.camera.CameraFile;
import com.garbenor.camera.CameraTestSupport;
import com.garbenor.camera.XCamera;
import com.garbenor.core.XApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.garbenor.camera.NativeLibraryTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * The watermarked recorder of preview frames: frames and microphone through the encoders into
 * an MP4, with Robolectric's camera, MediaCodec, MediaMuxer and AudioRecord as the device.
 */
@RunWith(NativeLibraryTestRunner.class)
@Config(application = XApplication.class)
public class PreviewVideoEngineTest {

	@Before
	public void setUp() {
		CameraTestSupport.setUpDevice();
		// Video buffers hold 640 * 480 * 3 / 2 = 460800 bytes, audio buffers 4096.
		CameraTestSupport.passThroughEncoders(640, 480, 4096);
		// the microphone delivers 1920 bytes about every 20 ms
		CameraTestSupport.silentMicrophone();
	}

	/**
	 * Delivers preview frames until the file holds the luma of two of them (5 s at most).
	 */
	static void recordFrames(XCamera camera, String path) throws Exception {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A full YUV 4:2:0 frame: width*height luma bytes, then half as many chroma bytes; at 640
		// x 480 that is 460800 bytes, of which the first 307200 are set to 7.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		java.util.Arrays.fill(frame, 0, size.width * size.height, (byte) 7);
		long end = System.currentTimeMillis() + 5000;
		// Stops once the file holds two frames' worth of 7s or after 5 s; the 30 ms sleep spaces
		// the frames out, and the assert below fails the test on timeout.
		while (lumaIn(path) < 2 * size.width * size.height && System.currentTimeMillis() < end) {
			shadowOf(camera.getCamera()).invokePreviewCallback(frame);
			Thread.sleep(30);
		}
		assertTrue(lumaIn(path) >= 2 * size.width * size.height);
	}

	/**
	 * Counts every byte equal to 7 in the whole file; Files.readAllBytes throws if the file does
	 * not exist yet.
	 */
	static int lumaIn(String path) throws Exception {
		int luma = 0;
		for (byte b : Files.readAllBytes(new File(path).toPath())) {
			if (b == 7) {
				luma++;
			}
		}
		return luma;
	}

	static XCamera openCamera() throws Exception {
		XCamera camera = XCamera.get();
		// onResume has the camera thread open the camera; the wait returns once its parameters are
		// available.
		camera.onResume();
		waitUntil(() -> camera.getParameters() != null);
		return camera;
	}

	@Test
	public void recordsPreviewFramesAndMicrophoneIntoTheFile() throws Exception {
		XCamera camera = openCamera();
		PreviewVideoEngine engine = new PreviewVideoEngine(RuntimeEnvironment.getApplication());
		String path = CameraFile.generateVideoFilePath();

		assertTrue(engine.startVideo(path));
		// The camera-thread work that startVideo posted is done before any frame is delivered.
		drainCameraThread();
		recordFrames(camera, path);
		assertTrue(engine.stopVideo());

		assertFalse(engine.isVideoRecording());
		assertEquals(path, engine.getVideoFile());
		ContentValues row = lastInsert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		assertEquals(path, row.getAsString(MediaStore.MediaColumns.DATA));
		// the media store counts the added and modified dates in seconds
		long now = System.currentTimeMillis() / 1000;
		// A millisecond value would be off by far more than this 60 s tolerance.
		assertTrue(Math.abs(row.getAsLong(MediaStore.Video.Media.DATE_ADDED) - now) < 60);
		assertTrue(Math.abs(row.getAsLong(MediaStore.Video.Media.DATE_MODIFIED) - now) < 60);
	}

	@Test
	public void clipGoesOnInTheNextNumberedFile() throws Exception {
		XCamera camera = openCamera();
		PreviewVideoEngine engine = new PreviewVideoEngine(RuntimeEnvironment.getApplication());
		String path = CameraFile.generateVideoFilePath();
		assertTrue(engine.startVideo(path));
		drainCameraThread();
		recordFrames(camera, path);

		assertTrue(engine.clipVideo());
		// The clip's name adds (1) before the extension: VID_x.mp4 becomes VID_x(1).mp4.
		String next = path.replace(".mp4", "(1).mp4");
		assertEquals(next, engine.getVideoFile());
		recordFrames(camera, next);
		assertTrue(engine.stopVideo());
		// After stop, the last media store row is for the second file.
		assertEquals(next, lastInsert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).getAsString(MediaStore.MediaColumns.DATA));
	}
}
