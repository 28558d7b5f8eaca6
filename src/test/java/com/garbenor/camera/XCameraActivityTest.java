/*
 * Drives the camera screen through clicks and checks what reaches the camera, the disk, the media
 * store and the calling app. Each test builds the activity on the device from setUp, then waits
 * until XCamera has parameters before it clicks. Camera work runs on the camera thread, so after a
 * click the tests drain that thread and idle the main looper to deliver what comes back. Picture
 * tests finish the shot themselves by handing JPEG bytes to the callback the click registered.
 */
package com.garbenor.camera;

import static com.garbenor.camera.CameraTestSupport.awaitDevice;
import static com.garbenor.camera.CameraTestSupport.deliverJpeg;
import static com.garbenor.camera.CameraTestSupport.drainCameraThread;
import static com.garbenor.camera.CameraTestSupport.holdCameraThread;
import static com.garbenor.camera.CameraTestSupport.jpeg;
import static com.garbenor.camera.CameraTestSupport.lastInsert;
import static com.garbenor.camera.CameraTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.garbenor.core.XApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

/**
 * The camera screen: picture, video, zoom and the two pick modes, each from a click on the
 * screen, with Robolectric's camera and recorder as the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = XApplication.class)
public class XCameraActivityTest {

	/** The product's screens show the thumbnail in setThumb; this one keeps it. */
	public static class ThumbCameraActivity extends XCameraActivity {
		/**
		 * Set only by setThumb; the path stays null until a picture has been saved, so the picture
		 * test waits on it.
		 */
		Bitmap mThumb;
		String mThumbPath;

		@Override
		public void setThumb(Bitmap bitmap, String path) {
			mThumb = bitmap;
			mThumbPath = path;
		}
	}

	/**
	 * Runs before each test, so each test gets a fresh XCamera and the same camera info, profiles
	 * and media store.
	 */
	@Before
	public void setUp() {
		CameraTestSupport.setUpDevice();
	}

	@Test
	public void pictureButtonSavesTurnedPictureAndThumbnail() throws Exception {
		ThumbCameraActivity activity = Robolectric.buildActivity(ThumbCameraActivity.class).setup().get();
		// Parameters appear only after the camera thread has opened the camera, so the click below
		// reaches an open camera.
		waitUntil(() -> XCamera.get().getParameters() != null);
		// the device is turned a quarter to the left
		CameraTestSupport.turnDevice(90);

		activity.findViewById(R.id.picture).performClick();
		drainCameraThread();
		// For a back camera the picture rotation is (mount + device turn) % 360, here (90 + 90) %
		// 360 = 180.
		assertEquals("180", XCamera.get().getCamera().getParameters().get("rotation"));
		// deliverJpeg hands these bytes to the JPEG callback that the click's takePicture left on
		// the camera.
		byte[] jpeg = jpeg(640, 480);
		deliverJpeg(jpeg);

		// Waiting for the full length as well as the path keeps the byte comparison below from
		// reading a file still being written.
		waitUntil(() -> activity.mThumbPath != null && new File(activity.mThumbPath).length() == jpeg.length);
		File file = new File(activity.mThumbPath);
		assertEquals(new File(CameraFile.DCIM_FilePath, "Camera"), file.getParentFile());
		// IMG_, eight digits, six digits, three digits, then .jpg.
		assertTrue(file.getName(), file.getName().matches("IMG_\\d{8}_\\d{6}_\\d{3}\\.jpg"));
		assertArrayEquals(jpeg, Files.readAllBytes(file.toPath()));
		// 320 is half the width of the 640 x 480 picture.
		assertEquals(320, activity.mThumb.getWidth());
	}

	@Test
	public void videoButtonRecordsUntilPressedAgain() throws Exception {
		// The plain screen is enough here; this test looks at the recorder, not the thumbnail.
		XCameraActivity activity = Robolectric.buildActivity(XCameraActivity.class).setup().get();
		waitUntil(() -> XCamera.get().getParameters() != null);
		View video = activity.findViewById(R.id.video);

		// The first click starts recording; idling the main looper runs the work the click posted
		// there.
		video.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		XVideoRecorder recorder = activity.getVideoCamera().getVideoRecorder();
		assertTrue(recorder.isRecoding());
		File file = new File(recorder.getVideoFile());
		Files.write(file.toPath(), new byte[] {1, 2, 3}); // what the device's encoder writes
		// Lets 600 ms of main-looper time pass between start and stop.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		video.performClick();

		assertFalse(recorder.isRecoding());
		// Videos go under external storage in xbcx/Camera, not in the DCIM folder that pictures
		// use.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "xbcx/Camera"), file.getParentFile());
		assertTrue(file.getName(), file.getName().matches("VID_\\d{8}_\\d{6}_\\d{3}\\.mp4"));
		// The three bytes written above are still there after the stop.
		assertEquals(3, file.length());
		// lastInsert returns null if nothing went into the video table, and the next line would
		// then fail the test.
		ContentValues row = lastInsert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		assertEquals(file.getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("video/mp4", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
	}

	@Test
	public void zoomInButtonZoomsTheCamera() throws Exception {
		// The camera thread is held, so the open that setup posts waits until the countdown on the
		// next lines.
		CountDownLatch hold = holdCameraThread();
		XCameraActivity activity = Robolectric.buildActivity(XCameraActivity.class).setup().get();
		hold.countDown();
		// the device tells of its zoom before the app handles the open
		Camera.Parameters device = awaitDevice().getParameters();
		device.set("zoom-supported", "true");
		device.set("max-zoom", "30");
		// The parameters show up only once the app has handled the open, by which time the device
		// reports zoom with a maximum of 30.
		waitUntil(() -> XCamera.get().getParameters() != null);

		activity.findViewById(R.id.zoomin).performClick();
		// Advances the main looper 20 ms, then drains the camera thread so the zoom the click
		// asked for is on the camera before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		drainCameraThread();
		// With max-zoom 30, one zoom-in click reaches 3.
		assertEquals(3, XCamera.get().getCamera().getParameters().getZoom());
	}

	@Test
	public void pickImageWritesThePictureToTheCallersUri() throws Exception {
		Uri output = Uri.parse("content://picker/out.jpg");
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		// Whatever the app writes to this Uri through the content resolver collects in received.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(output, received);
		// "output" is the key of MediaStore.EXTRA_OUTPUT, the Uri where the caller wants the
		// picture.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra("output", output);
		XCameraActivity activity = Robolectric.buildActivity(XCameraActivity.class, intent).setup().get();
		waitUntil(() -> XCamera.get().getParameters() != null);

		activity.findViewById(R.id.picture).performClick();
		drainCameraThread();
		byte[] jpeg = jpeg(64, 48);
		deliverJpeg(jpeg);
		shadowOf(Looper.getMainLooper()).idle();
		// Done hands the taken picture back to the caller.
		activity.findViewById(R.id.done).performClick();

		// The caller's Uri receives exactly the JPEG bytes.
		assertArrayEquals(jpeg, received.toByteArray());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pickImageWithoutOutputFinishes() throws Exception {
		// No output Uri: even after a picture is taken, Done ends with RESULT_CANCELED.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		XCameraActivity activity = Robolectric.buildActivity(XCameraActivity.class, intent).setup().get();
		waitUntil(() -> XCamera.get().getParameters() != null);

		activity.findViewById(R.id.picture).performClick();
		drainCameraThread();
		deliverJpeg(jpeg(64, 48));
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.done).performClick();

		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pickVideoReturnsTheRecordedFile() throws Exception {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		XCameraActivity activity = Robolectric.buildActivity(XCameraActivity.class, intent).setup().get();
		waitUntil(() -> XCamera.get().getParameters() != null);
		View video = activity.findViewById(R.id.video);

		video.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String path = activity.getVideoCamera().getVideoRecordFile();
		// Gives the file content, as in the recording test.
		Files.write(new File(path).toPath(), new byte[] {1, 2, 3});
		video.performClick();
		activity.findViewById(R.id.done).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The result intent's data points at the recorded file's path.
		assertEquals(path, shadowOf(activity).getResultIntent().getData().getPath());
		assertTrue(activity.isFinishing());
	}
}
