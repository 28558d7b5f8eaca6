package com.garbenor.camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The device the camera tests run on (Robolectric's camera, recorder profiles and media store),
 * and waits for the camera thread.
 */
public class CameraTestSupport {

	/**
	 * One back camera mounted at 90 degrees, with 720p and high recording profiles. The app's
	 * camera is new, as in a new process. The media store takes rows with their file paths, as
	 * before Android 10 (Robolectric's fake media provider refuses any _data).
	 */
	public static void setUpDevice() {
		XCamera.mXCamera = null;
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		CamcorderProfile profile = ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_720P,
				MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 5000000, 30, 1280, 720,
				MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1);
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, profile);
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, profile);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
	}

	/**
	 * The device's H.264 encoder (by name, as the push SDK picks it) for frames up to width x
	 * height, and the AAC encoder with buffers of aacBuffer bytes; each "encodes" a buffer by
	 * passing it on unchanged.
	 */
	public static void passThroughEncoders(int width, int height, int aacBuffer, MediaCodecInfo.CodecProfileLevel... levels) {
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.avc.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height))
						.setIsEncoder(true)
						.setProfileLevels(levels)
						.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
						.build())
				.build());
		int frame = width * height * 3 / 2;
		ShadowMediaCodec.addEncoder("device.avc.encoder", new ShadowMediaCodec.CodecConfig(frame, frame, (in, out) -> out.put(in)));
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(aacBuffer, aacBuffer, (in, out) -> out.put(in)));
	}

	/**
	 * A microphone that gives silence, a buffer about every 20 ms.
	 */
	public static void silentMicrophone() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return sizeInBytes;
			}
		});
	}

	/**
	 * Runs the main looper until the condition holds (5 s at most).
	 */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/**
	 * Waits until the camera thread has run what was posted to it, then runs the main looper.
	 */
	public static void drainCameraThread() throws InterruptedException {
		final CountDownLatch latch = new CountDownLatch(1);
		XCamera.get().mCameraHandler.post(latch::countDown);
		assertTrue(latch.await(5, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Stops the camera thread until the returned latch is counted down.
	 */
	public static CountDownLatch holdCameraThread() throws InterruptedException {
		final CountDownLatch running = new CountDownLatch(1);
		final CountDownLatch hold = new CountDownLatch(1);
		XCamera.get().mCameraHandler.post(() -> {
			running.countDown();
			try {
				hold.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		});
		assertTrue(running.await(5, TimeUnit.SECONDS));
		return hold;
	}

	/**
	 * The orientation sensor reports the device turned by the given degrees.
	 */
	public static void turnDevice(int degrees) {
		CameraOrientationManager.get().mOrientationListener.onOrientationChanged(degrees);
	}

	/**
	 * The camera device, once the camera thread has opened it.
	 */
	public static Camera awaitDevice() throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (XCamera.get().getCamera() == null) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
		return XCamera.get().getCamera();
	}

	/**
	 * The JPEG callback the app gave the camera with its last takePicture.
	 */
	public static void deliverJpeg(byte[] jpeg) {
		Camera camera = XCamera.get().getCamera();
		Camera.PictureCallback callback = org.robolectric.util.ReflectionHelpers.getField(camera, "mJpegCallback");
		callback.onPictureTaken(jpeg, camera);
	}

	public static byte[] jpeg(int w, int h) throws Exception {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/**
	 * The last row the app inserted into the media store table.
	 */
	public static ContentValues lastInsert(Uri table) {
		ContentValues row = null;
		for (ShadowContentResolver.InsertStatement insert : shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements()) {
			if (insert.getUri().equals(table)) {
				row = insert.getContentValues();
			}
		}
		return row;
	}
}
