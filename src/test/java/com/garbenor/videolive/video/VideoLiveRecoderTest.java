/*
 * Tests local recording from the main screen's video button, with each test logging in against a
 * backend process shared by the class. Recordings made with the camera's recorder produce files
 * ending in "l.mp4", and those made from preview frames files ending in "p.mp4"; all go into the
 * folder that `folder` names. The preview tests turn the watermark on to take that path, feed
 * frames filled with one byte value and count that value in the file. The 15-minute split is
 * forced by moving a start time back through reflection, either in the service (`lastClipTime`) or
 * in the muxer thread held in a static field of `MediaMuxerRunnable` (`starttime`).
 */
package com.garbenor.videolive.video;

import static com.garbenor.videolive.LiveDevice.after;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.garbenor.camera.CameraTestSupport;
import com.garbenor.camera.NativeLibraryTestRunner;
import com.garbenor.camera.XCamera;
import com.garbenor.camera.video.VideoServicePlugin;
import com.garbenor.map.XLocation;
import com.garbenor.media.image.PreviewTakePictureTest;
import com.garbenor.video.R;
import com.garbenor.videolive.LiveDevice;
import com.garbenor.videolive.settings.VideoLiveSettings;
import com.garbenor.videolive.video.preview.MediaMuxerRunnable;
import com.garbenor.waiqing.vediolive.BackendProcess;
import com.garbenor.waiqing.vediolive.MainScreen;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Recording from the main screen's video button: with the camera's recorder (the ROM drawing
 * the watermark, or none), or from preview frames with the app's watermark and the microphone.
 * Files go to the user's folder of the day, a new one every 15 minutes.
 */
@RunWith(NativeLibraryTestRunner.class)
@Config(shadows = {PreviewTakePictureTest.DeviceJpegEncoder.class, LiveDevice.Font.class, LiveDevice.Glyphs.class})
public class VideoLiveRecoderTest {

	@ClassRule
	public static final BackendProcess backend = new BackendProcess();

	private static File folder() {
		// Every file this class checks, whichever recorder made it, is looked for in this one
		// folder.
		return LiveDevice.folder("Demo User_0001");
	}

	@Before
	public void setUp() {
		LiveDevice.setUp();
	}

	/**
	 * The bytes of value v in the file.
	 */
	private static int count(File file, int v) throws Exception {
		int n = 0;
		// Reads the whole file into memory, which is fine for the few megabytes a short test
		// recording makes.
		for (byte b : Files.readAllBytes(file.toPath())) {
			// The cast makes values above 127, such as 200, compare equal to the signed byte read
			// from the file.
			if (b == (byte) v) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void videoButtonRecordsWithTheCameraAndStopsOnlyAfterTwoSeconds() throws Exception {
		MainScreen screen = LiveDevice.start(backend, "demo", "demo123");
		View video = screen.activity.findViewById(R.id.video);
		TextView time = (TextView) screen.activity.findViewById(R.id.tvTime);

		video.performClick();
		CameraTestSupport.drainCameraThread();
		assertTrue(screen.activity.isLocalVideoRecording());
		File[] files = LiveDevice.awaitFiles(folder(), ".mp4", 1);
		assertEquals(1, files.length);
		// Six digits, an underscore and six digits more, then "l" for the camera's recorder.
		assertTrue(files[0].getName().matches("VID_0001_\\d{6}_\\d{6}l\\.mp4"));
		assertTrue(screen.activity.findViewById(R.id.lltime).isShown());
		assertEquals("Recording", ((TextView) screen.activity.findViewById(R.id.tvStatus)).getText().toString());
		// The file gets content before the stop, since the media store and the thumbnail take it
		// afterwards.
		Files.write(files[0].toPath(), new byte[] {1, 2, 3}); // what the camera's recorder writes

		after(1500);
		assertEquals("00:01", time.getText().toString());
		video.performClick();
		// A second press before two seconds have passed is ignored: the recording goes on.
		assertTrue(screen.activity.isLocalVideoRecording());
		after(600);
		// At 2.1 s the second press stops the recording.
		video.performClick();

		assertFalse(screen.activity.isLocalVideoRecording());
		assertFalse(screen.activity.findViewById(R.id.lltime).isShown());
		assertEquals(files[0].getPath(), screen.activity.findViewById(R.id.thumbView).getTag());
		assertEquals(Collections.singletonList(files[0].getPath()), LiveDevice.stored(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
	}

	@Test
	public void romDrawsTheWatermarkOfUserAndPlaceIntoTheCamerasRecording() throws Exception {
		LiveDevice.romWatermark();
		MainScreen screen = LiveDevice.start(backend, "demo", "demo123");
		// The place's first line is what appears as the second watermark line.
		screen.service.get().resetLocation(new XLocation(new Location("gps"), "1 Harbour Road", "Harbour Road", null));

		screen.activity.findViewById(R.id.video).performClick();
		CameraTestSupport.drainCameraThread();

		assertTrue(screen.activity.isLocalVideoRecording());
		assertTrue(LiveDevice.awaitFiles(folder(), ".mp4", 1)[0].getName().endsWith("l.mp4"));
		assertEquals("on", XCamera.get().getParameters().get("xbcx-watermark-on"));
		// The first watermark line is the user's number followed by two spaces.
		assertEquals("0001  ", XCamera.get().getParameters().get("xbcx-watermark-string1"));
		assertEquals("1 Harbour Road", XCamera.get().getParameters().get("xbcx-watermark-string2"));
		assertEquals("1", XCamera.get().getParameters().get("xbcx-watermark-orientation"));
		after(2100);
		// A stop after 2.1 s ends the recording so it does not run on into the next test.
		screen.activity.findViewById(R.id.video).performClick();
	}

	@Test
	public void watermarkWithoutRomRecordsThePreviewFramesAndTheMicrophone() throws Exception {
		MainScreen screen = LiveDevice.start(backend, "demo", "demo123");
		// With the watermark on and no ROM support, the recording is made from preview frames.
		VideoLiveSettings.switchWater(true);

		screen.activity.findViewById(R.id.video).performClick();
		CameraTestSupport.drainCameraThread();
		assertTrue(screen.activity.isPreviewVideoRecording());
		LiveDevice.frames(25, 200, 40);
		after(2100);
		screen.activity.findViewById(R.id.video).performClick();

		assertFalse(screen.activity.isPreviewVideoRecording());
		File[] files = LiveDevice.awaitFiles(folder(), ".mp4", 1);
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("VID_0001_\\d{6}_\\d{6}p\\.mp4"));
		// Every frame is filled with the value 200; 70000 per frame is a margin below a 320x240
		// plane's 76800 bytes, so at least ten frames must have reached the file.
		assertTrue(count(files[0], 200) >= 10 * 70000); // ten frames of 320x240 and more
		// The preview file is added to the media store after it is closed, so the test waits for
		// it.
		assertEquals(Collections.singletonList(files[0].getPath()), LiveDevice.awaitStored(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1));
		assertEquals(files[0].getPath(), screen.activity.findViewById(R.id.thumbView).getTag());
	}

	/**
	 * Fewer than ten frames make no video: the file is dropped, and the media store and the
	 * thumbnail do not show it.
	 */
	@Test
	public void previewRecordingOfTooFewFramesLeavesNothing() throws Exception {
		MainScreen screen = LiveDevice.start(backend, "demo", "demo123");
		VideoLiveSettings.switchWater(true);

		screen.activity.findViewById(R.id.video).performClick();
		CameraTestSupport.drainCameraThread();
		LiveDevice.frames(3, 200, 50);
		after(2100);
		screen.activity.findViewById(R.id.video).performClick();

		assertFalse(screen.activity.isPreviewVideoRecording());
		// Waits for zero files, so a file written late would still be caught.
		assertEquals(0, LiveDevice.awaitFiles(folder(), ".mp4", 0).length);
		assertEquals(Collections.emptyList(), LiveDevice.stored(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
		assertNull(screen.activity.findViewById(R.id.thumbView).getTag());
	}

	/**
	 * After 15 minutes the recording goes on in the next numbered file; the finished one is put
	 * into the media store, and the screen keeps showing one recording.
	 */
	@Test
	public void fifteenMinutesOfRecordingGoOnInTheNextFile() throws Exception {
		MainScreen screen = LiveDevice.start(backend, "demo", "demo123");
		screen.activity.findViewById(R.id.video).performClick();
		CameraTestSupport.drainCameraThread();
		File first = LiveDevice.awaitFiles(folder(), ".mp4", 1)[0];
		Files.write(first.toPath(), new byte[] {1, 2, 3});
		VideoServicePlugin recorder = screen.service.get().get(VideoServicePlugin.class);

		after(1000);
		assertEquals(first.getPath(), recorder.getVideoFile());
		// Moving the last cut to just over 15 minutes ago makes the next one-second tick cut the
		// file.
		ReflectionHelpers.setField(screen.service.get(), "lastClipTime", System.currentTimeMillis() - 15 * 60 * 1000 - 1);
		after(1000);

		// The next file has the same name with "(1)" added before the extension.
		String next = first.getPath().replace(".mp4", "(1).mp4");
		assertEquals(next, recorder.getVideoFile());
		assertTrue(screen.activity.isLocalVideoRecording());
		assertTrue(screen.activity.findViewById(R.id.lltime).isShown());
		// Only the finished first file is in the media store; the one still being recorded is not.
		assertEquals(Collections.singletonList(first.getPath()), LiveDevice.stored(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
		// The second file gets content too, so it can become the thumbnail after the stop.
		Files.write(new File(next).toPath(), new byte[] {1, 2, 3});
		after(1000);
		screen.activity.findViewById(R.id.video).performClick();
		assertEquals(next, screen.activity.findViewById(R.id.thumbView).getTag());
	}

	/**
	 * The preview recorder cuts its own file after 15 minutes and goes on in the next numbered one.
	 */
	@Test
	public void previewRecordingGoesOnInTheNextFileAfterFifteenMinutes() throws Exception {
		MainScreen screen = LiveDevice.start(backend, "demo", "demo123");
		VideoLiveSettings.switchWater(true);
		screen.activity.findViewById(R.id.video).performClick();
		CameraTestSupport.drainCameraThread();
		LiveDevice.frames(25, 200, 40);

		Object muxer = ReflectionHelpers.getStaticField(MediaMuxerRunnable.class, "mediaMuxerThread");
		// Moving the muxer's start time back 15 minutes makes the next frames cut the file.
		ReflectionHelpers.setField(muxer, "starttime", System.currentTimeMillis() - 15 * 60 * 1000);
		LiveDevice.frames(2, 200, 50);
		// The next file is begun about 300 ms after the cut, so the clock is moved on before more
		// frames are given.
		after(300);
		LiveDevice.frames(25, 200, 40);
		after(2100);
		screen.activity.findViewById(R.id.video).performClick();

		// Sorted by name, "(1)" comes before ".mp4", so `files[1]` is the first recording and
		// `files[0]` the second.
		File[] files = LiveDevice.awaitFiles(folder(), ".mp4", 2); // "...p(1).mp4" sorts first
		assertEquals(2, files.length);
		assertEquals(files[1].getPath().replace(".mp4", "(1).mp4"), files[0].getPath());
		assertTrue(count(files[0], 200) >= 10 * 70000);
		// The media store lists the two files in the order they were finished.
		assertEquals(Arrays.asList(files[1].getPath(), files[0].getPath()), LiveDevice.stored(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
		assertEquals(files[0].getPath(), screen.activity.findViewById(R.id.thumbView).getTag());
	}

	/**
	 * A stop while the recorder cuts its file after 15 minutes ends the recording: no next file
	 * is begun.
	 */
	@Test
	public void stopDuringTheSplitGapStartsNoNewFile() throws Exception {
		MainScreen screen = LiveDevice.start(backend, "demo", "demo123");
		VideoLiveSettings.switchWater(true);
		screen.activity.findViewById(R.id.video).performClick();
		CameraTestSupport.drainCameraThread();
		LiveDevice.frames(25, 200, 40);
		after(2100);

		Object muxer = ReflectionHelpers.getStaticField(MediaMuxerRunnable.class, "mediaMuxerThread");
		ReflectionHelpers.setField(muxer, "starttime", System.currentTimeMillis() - 15 * 60 * 1000);
		LiveDevice.frames(2, 200, 50);
		// the file is cut, and the next one is begun 300 ms later
		assertTrue(MainScreen.waitUntil(() -> ReflectionHelpers.getStaticField(MediaMuxerRunnable.class, "mediaMuxerThread") == null, 5000));
		screen.activity.findViewById(R.id.video).performClick();
		after(1000);

		// Only the file that was cut exists; no next one was begun during the gap.
		assertEquals(1, folder().listFiles((dir, name) -> name.endsWith(".mp4")).length);
		assertNull(ReflectionHelpers.getStaticField(MediaMuxerRunnable.class, "mediaMuxerThread"));
	}
}
