/*
 * Checks pictures taken from preview frames on the main screen, with a backend process running for
 * the whole class and camera frames fed in through LiveDevice. setUp logs in as demo and turns the
 * device upright before any frame arrives. press and release send touch events to the picture
 * view, then run the main looper and drain the camera thread, so each test feeds frames only
 * between these steps. Each test then waits for the media store entries and the files in the
 * user's folder, and checks their names, the photo counter and, through assertWatermarkedFrame,
 * the pixels.
 */
package com.garbenor.videolive.video.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garbenor.camera.CameraTestSupport;
import com.garbenor.camera.NativeLibraryTestRunner;
import com.garbenor.media.image.PreviewTakePictureTest;
import com.garbenor.video.R;
import com.garbenor.videolive.LiveDevice;
import com.garbenor.waiqing.vediolive.BackendProcess;
import com.garbenor.waiqing.vediolive.MainScreen;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Pictures from preview frames: the burst of a long press on the shutter, and the photo taken
 * while recording. Each frame is turned upright, stamped with the watermark and saved as a JPEG.
 */
@RunWith(NativeLibraryTestRunner.class)
@Config(shadows = {PreviewTakePictureTest.DeviceJpegEncoder.class, LiveDevice.Font.class, LiveDevice.Glyphs.class})
public class XPreviewTakePictureTest {

	// All tests of the class share one backend: BackendProcess starts it before the first test and
	// destroys it after the last.
	@ClassRule
	public static final BackendProcess backend = new BackendProcess();

	private MainScreen screen;
	private View picture;

	// LiveDevice.setUp runs before the screen starts, and the device is turned before any frame is
	// fed, because frames are turned according to how the device is held.
	@Before
	public void setUp() throws Exception {
		LiveDevice.setUp();
		screen = LiveDevice.start(backend, "demo", "demo123");
		CameraTestSupport.turnDevice(0); // held upright: frames turn by 90
		picture = screen.activity.findViewById(R.id.picture);
	}

	// The down event is followed by 600 ms of main-looper time, so anything the press schedules up
	// to that delay has already run when frames come. Draining the camera thread then finishes
	// whatever the press queued there.
	private void press() throws Exception {
		long now = SystemClock.uptimeMillis();
		picture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		CameraTestSupport.drainCameraThread();
	}

	// The up event is handled and the camera thread drained before the caller feeds more frames.
	// This lets the test check that frames after release add no picture.
	private void release() throws Exception {
		long now = SystemClock.uptimeMillis();
		picture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		MainScreen.idle();
		CameraTestSupport.drainCameraThread();
	}

	/**
	 * A dark frame, turned to 240x320, with the bright watermark in its bottom eighth only.
	 */
	static void assertWatermarkedFrame(File file) throws Exception {
		// A 320x240 frame turned by 90 degrees swaps its sides, so the saved picture must be 240
		// wide and 320 high.
		BufferedImage image = ImageIO.read(file);
		assertEquals(240, image.getWidth());
		assertEquals(320, image.getHeight());
		int bright = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				// Only the low byte of getRGB's ARGB value, the blue channel, is compared; above
				// 200 counts as bright, and the dark test frames stay below that.
				if ((image.getRGB(x, y) & 0xff) > 200) {
					// Bright pixels may appear only in rows 281 to 319. That is inside the bottom
					// eighth, which starts at row 280 (320 / 8 = 40 rows).
					assertTrue("mark at " + x + "," + y, y > 280);
					bright++;
				}
			}
		}
		// A frame with no mark at all must fail too, so more than 500 bright pixels are required.
		assertTrue(bright > 500);
	}

	@Test
	public void longPressTakesAWatermarkedFrameEvery200msUntilReleased() throws Exception {
		press();
		// Four frames arrive while the button is held. With the first one left out, three pictures
		// remain, and the two frames fed after release must add none.
		LiveDevice.frames(4, 30, 210); // the camera's first frame after a restart is left out
		release();
		LiveDevice.frames(2, 30, 210);

		assertEquals(3, LiveDevice.awaitStored(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 3).size());
		File[] burst = LiveDevice.awaitFiles(LiveDevice.folder("Demo User_0001"), ".jpg", 3);
		assertEquals(3, burst.length);
		for (int i = 0; i < 3; i++) {
			// Burst names end in the 1-based place in the burst followed by "r", so the third is
			// "..._3r.jpg". The array order has to follow the burst order.
			assertTrue(burst[i].getName().matches("IMG_0001_\\d{6}_\\d{6}_" + (i + 1) + "r\\.jpg"));
			assertWatermarkedFrame(burst[i]);
		}
		// The counter reads taken/limit. The limit of 10 is the one the next test reaches.
		assertEquals("3/10", ((TextView) screen.activity.findViewById(R.id.photonumber)).getText().toString());
	}

	@Test
	public void burstEndsByItselfAfterTenFrames() throws Exception {
		press();
		// Twelve frames are fed without a release, yet only ten pictures may be stored, because
		// the burst stops at ten by itself.
		LiveDevice.frames(12, 30, 210);

		assertEquals(10, LiveDevice.awaitStored(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 10).size());
		// The "r.jpg" suffix counts only burst pictures.
		assertEquals(10, LiveDevice.awaitFiles(LiveDevice.folder("Demo User_0001"), "r.jpg", 10).length);
		// The release comes after the checks, so the ten-picture stop cannot have been caused by
		// it.
		release();
	}

	@Test
	public void photoWhileRecordingIsTheNextPreviewFrame() throws Exception {
		// The photo must be taken while recording, so recording is started and confirmed first.
		screen.activity.findViewById(R.id.video).performClick();
		CameraTestSupport.drainCameraThread();
		assertTrue(screen.activity.isLocalVideoRecording());

		// A plain click, not a long press, takes the single photo.
		picture.performClick();
		CameraTestSupport.drainCameraThread();
		LiveDevice.frames(2, 30, 0);

		assertEquals(1, LiveDevice.awaitStored(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1).size());
		File[] photos = LiveDevice.awaitFiles(LiveDevice.folder("Demo User_0001"), ".jpg", 1);
		assertEquals(1, photos.length);
		// A single photo's name has no burst number and no "r" before ".jpg".
		assertTrue(photos[0].getName().matches("IMG_0001_\\d{6}_\\d{6}\\.jpg"));
		assertWatermarkedFrame(photos[0]);
		assertFalse(LiveDevice.asked());
		// After 3 s of main-looper time, the second click on the video button stops the recording.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		screen.activity.findViewById(R.id.video).performClick();
	}

	/**
	 * A cover capture cancelled before any frame came leaves the next capture free to take its
	 * picture.
	 */
	@Test
	public void coverCaptureCancelledBeforeAFrameDoesNotBlockTheNext() throws Exception {
		// This test calls XPreviewTakePicture directly instead of using the picture button.
		XPreviewTakePicture take = screen.activity.getPreviewTakePicture();
		File cache = RuntimeEnvironment.getApplication().getCacheDir();
		// Each callback adds the path it was given. The list is copy-on-write because that add may
		// run on another thread while the test thread reads it.
		List<String> taken = new CopyOnWriteArrayList<String>();
		take.takeData(new File(cache, "a.jpg").getPath(), taken::add);
		// The capture is cancelled before any frame exists. The single frame fed afterwards must
		// not finish it.
		take.cancelTakeData();
		CameraTestSupport.drainCameraThread();
		LiveDevice.frames(1, 30, 0);

		// The second capture has to succeed. Only its path may be reported, so the cancelled
		// capture never calls back, and b.jpg must have content.
		take.takeData(new File(cache, "b.jpg").getPath(), taken::add);
		CameraTestSupport.drainCameraThread();
		LiveDevice.frames(2, 30, 0);
		// The wait lasts up to 5 s, because the callback comes when a frame has been processed,
		// not when takeData returns.
		assertTrue(MainScreen.waitUntil(() -> !taken.isEmpty(), 5000));
		assertEquals(Arrays.asList(new File(cache, "b.jpg").getPath()), taken);
		assertTrue(new File(cache, "b.jpg").length() > 0);
	}
}
