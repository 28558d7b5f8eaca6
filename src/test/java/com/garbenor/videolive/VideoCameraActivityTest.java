package com.garbenor.videolive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.garbenor.camera.CameraTestSupport;
import com.garbenor.camera.XCamera;
import com.garbenor.core.db.XDB;
import com.garbenor.video.R;
import com.garbenor.videolive.video.VideoPath;
import com.garbenor.waiqing.vediolive.MainScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The camera without the service: pictures taken for a caller come back to it on Back, and the
 * photo-only screen for other apps.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCameraActivityTest {

	static final String IMAGE_CAPTURE = "com.garbenor.camera.action.IMAGE_CAPTURE";

	/**
	 * The camera device of CameraTestSupport, its shutter sound one that may be turned off, a ROM
	 * that stamps the watermark, the three picture sizes of the settings screen; the storage path
	 * is found again, as in a new process.
	 */
	public static void setUpDevice() {
		CameraTestSupport.setUpDevice();
		ReflectionHelpers.setStaticField(VideoPath.class, "storagepath", null);
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(0, info);
		info.canDisableShutterSound = true;
		ShadowCamera.addCameraInfo(0, info);
		// the device keeps its parameters from one open to the next
		Camera device = Camera.open(0);
		device.getParameters().set("picture-size-values", "5120x3072,3600x2160,1920x1152,640x480");
		device.getParameters().set("xbcx-watermark-on", "on");
		device.release();
	}

	@Before
	public void setUp() {
		setUpDevice();
	}

	/** XDB keeps the database of the app it first served: the next test would see these thumbnails. */
	@After
	public void closeDatabase() {
		ReflectionHelpers.setStaticField(XDB.class, "sInstance", null);
	}

	static <T extends VideoCameraActivity> T start(Class<T> c, String action) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), c).setAction(action);
		T activity = Robolectric.buildActivity(c, intent).setup().get();
		assertTrue(MainScreen.waitUntil(() -> XCamera.get().getParameters() != null, 5000));
		return activity;
	}

	/**
	 * Presses the shutter and the camera delivers a JPEG; returns the saved picture once the
	 * screen shows it as its thumbnail.
	 */
	static String takePicture(VideoCameraActivity activity) throws Exception {
		View thumb = activity.findViewById(R.id.thumbView);
		thumb.setTag(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); // a shot locks the shutter for 200 ms
		activity.findViewById(R.id.picture).performClick();
		assertTrue(MainScreen.waitUntil(LiveDevice::asked, 5000));
		CameraTestSupport.deliverJpeg(CameraTestSupport.jpeg(640, 480));
		ReflectionHelpers.setField(XCamera.get().getCamera(), "mJpegCallback", null);
		assertTrue(MainScreen.waitUntil(() -> thumb.getTag() != null && new File((String) thumb.getTag()).length() > 0, 5000));
		return (String) thumb.getTag();
	}

	@Test
	public void imageCaptureReturnsTheTakenPicturesOnBack() throws Exception {
		VideoCameraActivity activity = start(VideoCameraActivity.class, IMAGE_CAPTURE);
		String first = takePicture(activity);
		String second = takePicture(activity);

		activity.onBackPressed();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		ArrayList<String> data = shadowOf(activity).getResultIntent().getStringArrayListExtra("data");
		assertEquals(java.util.Arrays.asList(first, second), data);
	}

	@Test
	public void appCameraTakesPhotosOnlyAndItsBackButtonReturnsThem() throws Exception {
		AppCameraActivity activity = start(AppCameraActivity.class, IMAGE_CAPTURE);
		assertEquals(View.GONE, activity.findViewById(R.id.video).getVisibility());
		String path = takePicture(activity);

		activity.findViewById(R.id.back).performClick();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(java.util.Arrays.asList(path), shadowOf(activity).getResultIntent().getStringArrayListExtra("data"));
	}

	/** Pictures go back only to an IMAGE_CAPTURE caller, and only when one was taken. */
	@Test
	public void backReturnsNoPicturesWithoutCaptureActionOrWithoutPicture() throws Exception {
		VideoCameraActivity plain = start(VideoCameraActivity.class, null);
		takePicture(plain);
		plain.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(plain).getResultCode());
		assertNull(shadowOf(plain).getResultIntent());

		VideoCameraActivity none = start(VideoCameraActivity.class, IMAGE_CAPTURE);
		none.onBackPressed();
		assertTrue(none.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
		assertNull(shadowOf(none).getResultIntent());
	}
}
