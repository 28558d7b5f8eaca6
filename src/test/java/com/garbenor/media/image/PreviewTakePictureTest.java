/*
 * Runs PreviewTakePicture against Robolectric's camera. The camera is resumed, and the taker is
 * added as a preview callback for NV21 frames. Two frames with a white 16x16 luma block at the
 * sensor's top left are then pushed through the camera shadow. The saved file is read back with
 * ImageIO to check three things: width and height are swapped, the block sits at the top right (a
 * clockwise quarter turn), and the media-store row records orientation 0. DeviceJpegEncoder
 * supplies YuvImage.compressToJpeg for the encoding.
 */
package com.garbenor.media.image;

import static com.garbenor.camera.CameraTestSupport.drainCameraThread;
import static com.garbenor.camera.CameraTestSupport.lastInsert;
import static com.garbenor.camera.CameraTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.provider.MediaStore;

import com.garbenor.camera.CameraFile;
import com.garbenor.camera.CameraTestSupport;
import com.garbenor.camera.XCamera;
import com.garbenor.core.XApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.garbenor.camera.NativeLibraryTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

/**
 * A picture from the camera's preview frames, as the video-back cover takes it.
 */
@RunWith(NativeLibraryTestRunner.class)
@Config(application = XApplication.class, shadows = PreviewTakePictureTest.DeviceJpegEncoder.class)
public class PreviewTakePictureTest {

	/**
	 * The device's JPEG encoder, which Robolectric lacks: encodes the luma of the NV21 image.
	 */
	@Implements(YuvImage.class)
	public static class DeviceJpegEncoder {
		/**
		 * The YuvImage this shadow answers for.
		 */
		@RealObject YuvImage mImage;

		@Implementation
		protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) throws Exception {
			BufferedImage gray = new BufferedImage(mImage.getWidth(), mImage.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
			// Copies width*height bytes from the start of the data, which in NV21 is the luma
			// plane. The chroma after it is left out, so the JPEG is grayscale.
			gray.getRaster().setDataElements(0, 0, mImage.getWidth(), mImage.getHeight(), mImage.getYuvData());
			// ImageIO.write returns false when it finds no writer, and that result is passed on as
			// the encoder's answer.
			return ImageIO.write(gray, "jpg", stream);
		}
	}

	@Before
	public void setUp() {
		CameraTestSupport.setUpDevice();
	}

	@Test
	public void savesTheNextPreviewFrameTurnedUpright() throws Exception {
		XCamera camera = XCamera.get();
		camera.onResume();
		// Parameters stay null until the camera has opened, so this waits for them before the
		// preview size is read.
		waitUntil(() -> camera.getParameters() != null);
		PreviewTakePicture taker = new PreviewTakePicture();
		camera.addPreviewCallBack(taker);
		camera.startPreviewCallback(ImageFormat.NV21);
		drainCameraThread();
		// The turn has to be set before takePicture, since it decides how the saved frame is
		// rotated.
		CameraTestSupport.turnDevice(0); // held upright: pictures turn by 90

		AtomicReference<String> saved = new AtomicReference<>();
		String path = CameraFile.generateCameraTempFilePath();
		taker.setCamera(camera.getCamera());
		// The callback receives the path once the file is written; the wait below polls for it.
		taker.takePicture(path, saved::set);
		int w = camera.getParameters().getPreviewSize().width;
		int h = camera.getParameters().getPreviewSize().height;
		// NV21 holds w*h luma bytes followed by half as many interleaved chroma bytes; all zero,
		// the frame is dark apart from the mark.
		byte[] frame = new byte[w * h * 3 / 2];
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 16; x++) {
				// y*w+x is the luma byte at row y, column x.
				frame[y * w + x] = (byte) 255; // a white mark at the sensor's top left
			}
		}
		shadowOf(camera.getCamera()).invokePreviewCallback(frame); // the first frame is skipped
		shadowOf(camera.getCamera()).invokePreviewCallback(frame);
		waitUntil(() -> saved.get() != null);

		assertEquals(path, saved.get());
		BufferedImage jpeg = ImageIO.read(new File(path));
		// A quarter turn swaps the sides, so the picture's width is the preview height.
		assertEquals(h, jpeg.getWidth());
		assertEquals(w, jpeg.getHeight());
		// After a clockwise quarter turn, the sensor's top left becomes the top right; pixel (h-9,
		// 8) lies inside the 16-pixel block there. The low byte is the blue channel, which equals
		// luma in a gray image. Thresholds of 200 and 50 leave room for JPEG loss.
		assertTrue((jpeg.getRGB(h - 9, 8) & 0xff) > 200); // turned clockwise: now at the top right
		assertTrue((jpeg.getRGB(8, 8) & 0xff) < 50);
		// The turn is in the pixels themselves, so the row asks for no further rotation.
		assertEquals(0, (int) lastInsert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).getAsInteger(MediaStore.Images.Media.ORIENTATION));
	}
}
