package com.garbenor.videolive;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.garbenor.camera.CameraTestSupport;
import com.garbenor.camera.XCamera;
import com.garbenor.video.R;
import com.garbenor.videolive.video.StorageManager;
import com.garbenor.videolive.video.VideoPath;
import com.garbenor.waiqing.vediolive.BackendProcess;
import com.garbenor.waiqing.vediolive.MainScreen;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device under the main screen (Robolectric's camera, recorder profiles, encoders and
 * microphone) and what it does where a real one would act: the JPEG of a shot, preview frames,
 * the preview surface.
 */
public class LiveDevice {

	/**
	 * The device's font, for Robolectric's graphics, which measure no text and draw none: glyphs
	 * 0.55 of the text size wide with the usual ascent and descent.
	 */
	@Implements(Paint.class)
	public static class Font extends ShadowPaint {

		@Implementation
		protected float getFontMetrics(Paint.FontMetrics metrics) {
			if (metrics != null) {
				metrics.top = metrics.ascent = -0.93f * getTextSize();
				metrics.bottom = metrics.descent = 0.24f * getTextSize();
				metrics.leading = 0;
			}
			return 1.17f * getTextSize();
		}

		@Implementation
		protected float measureText(String text) {
			return 0.55f * getTextSize() * text.length();
		}

		@Implementation
		protected float measureText(String text, int start, int end) {
			return 0.55f * getTextSize() * (end - start);
		}

		@Implementation
		protected float measureText(CharSequence text, int start, int end) {
			return 0.55f * getTextSize() * (end - start);
		}
	}

	/**
	 * Text drawn into a bitmap: each glyph a solid box of the paint's colour between the ascent and
	 * the baseline. Every text drawn is kept in the order drawn.
	 */
	@Implements(Canvas.class)
	public static class Glyphs extends ShadowLegacyCanvas {

		public static final List<String> drawn = new CopyOnWriteArrayList<String>();

		@Implementation
		protected void drawText(String text, float x, float y, Paint paint) {
			drawn.add(text);
			Bitmap bitmap = ReflectionHelpers.getField(this, "targetBitmap");
			if (bitmap != null) {
				// The width as Font measures it (a paint made under another test's shadows has none).
				int right = Math.min(bitmap.getWidth(), (int) (x + 0.55f * paint.getTextSize() * text.length()));
				for (int row = Math.max(0, (int) (y - 0.93f * paint.getTextSize())); row < Math.min(bitmap.getHeight(), (int) y); row++) {
					for (int column = Math.max(0, (int) x); column < right; column++) {
						bitmap.setPixel(column, row, paint.getColor());
					}
				}
			}
		}

		@Implementation
		protected void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
			drawText(text.subSequence(start, end).toString(), x, y, paint);
		}
	}

	/**
	 * A back camera at 90 degrees whose shutter sound may be turned off, the device held sideways
	 * (pictures and recordings need no turn); an H.264 and an AAC encoder that pass each buffer on
	 * unchanged; a microphone giving silence about every 20 ms. As in a new process, the storage
	 * count starts afresh, with no screen or service of an earlier test listening.
	 */
	public static void setUp() {
		CameraTestSupport.setUpDevice();
		CameraTestSupport.turnDevice(270);
		ReflectionHelpers.setStaticField(StorageManager.class, "sInstance", null);
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(0, info);
		info.canDisableShutterSound = true;
		ShadowCamera.addCameraInfo(0, info);
		CameraTestSupport.passThroughEncoders(640, 480, 8192);
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.aac.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1))
						.setIsEncoder(true)
						.build())
				.build());
		CameraTestSupport.silentMicrophone();
	}

	/**
	 * The camera's ROM draws a watermark into its recordings: its parameters name the watermark
	 * keys.
	 */
	public static void romWatermark() {
		Camera camera = Camera.open(0);
		camera.getParameters().set("xbcx-watermark-on", "off");
		camera.release();
	}

	/**
	 * The main screen logged in as account, with its camera open and its preview surface there.
	 */
	public static MainScreen start(BackendProcess backend, String account, String password) throws Exception {
		MainScreen screen = MainScreen.start();
		screen.login(backend.url, account, password);
		assertTrue(MainScreen.waitUntil(() -> XCamera.get().getParameters() != null, 5000));
		shadowOf(screen.service.get().getSurfaceView()).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, 720, 1280);
		CameraTestSupport.drainCameraThread();
		return screen;
	}

	/**
	 * The folder of the day for the user's pictures and videos, below the storage root.
	 */
	public static File folder(String user) {
		return new File(VideoPath.getExternalFolderRootPath(RuntimeEnvironment.getApplication()),
				"xbcx/data/com.garbenor.waiqing_videolive/Camera/VideoLive/" + user + "/"
						+ new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
	}

	/**
	 * Waits for the camera to be asked for a picture, then gives it a JPEG of the picture size.
	 */
	public static void shoot() throws Exception {
		assertTrue(MainScreen.waitUntil(LiveDevice::asked, 5000));
		Camera camera = XCamera.get().getCamera();
		Camera.Size size = camera.getParameters().getPictureSize();
		CameraTestSupport.deliverJpeg(CameraTestSupport.jpeg(size.width, size.height));
		ReflectionHelpers.setField(camera, "mJpegCallback", null);
	}

	/**
	 * Whether the camera has been asked for a picture that it has not given yet.
	 */
	public static boolean asked() {
		Camera camera = XCamera.get().getCamera(); // none while the camera opens again
		return camera != null && ReflectionHelpers.getField(camera, "mJpegCallback") != null;
	}

	/**
	 * count NV21 preview frames of the current preview size, their luma all of one value, gapMs
	 * apart.
	 */
	public static void frames(int count, int luma, long gapMs) throws InterruptedException {
		Camera.Size size = XCamera.get().getParameters().getPreviewSize();
		byte[] data = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(data, 0, size.width * size.height, (byte) luma);
		Arrays.fill(data, size.width * size.height, data.length, (byte) 128);
		for (int i = 0; i < count; i++) {
			shadowOf(XCamera.get().getCamera()).invokePreviewCallback(data.clone());
			Thread.sleep(gapMs);
			MainScreen.idle();
		}
	}

	/**
	 * Waits until the folder holds count files whose names end with suffix; returns them by name.
	 */
	public static File[] awaitFiles(File folder, String suffix, int count) {
		File[][] found = new File[1][];
		MainScreen.waitUntil(() -> {
			found[0] = folder.listFiles((dir, name) -> name.endsWith(suffix));
			return found[0] != null && found[0].length >= count;
		}, 5000);
		if (found[0] == null) {
			return new File[0];
		}
		Arrays.sort(found[0]);
		return found[0];
	}

	/**
	 * The paths put into the media store table so far, in order.
	 */
	public static List<String> stored(Uri table) {
		List<String> paths = new ArrayList<String>();
		for (ShadowContentResolver.InsertStatement insert : shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements()) {
			if (insert.getUri().equals(table)) {
				paths.add(insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
			}
		}
		return paths;
	}

	/**
	 * Waits until the media store table holds count paths; returns them.
	 */
	public static List<String> awaitStored(Uri table, int count) {
		MainScreen.waitUntil(() -> stored(table).size() >= count, 5000);
		return stored(table);
	}

	/**
	 * How many dialogs saying the message have been shown.
	 */
	public static int dialogsSaying(int message) {
		int count = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (says(dialog, message)) {
				count++;
			}
		}
		return count;
	}

	private static boolean says(Dialog dialog, int message) {
		TextView text = (TextView) dialog.findViewById(R.id.tvMessage);
		return text != null && text.getText().toString().equals(dialog.getContext().getString(message));
	}

	/**
	 * Whether the dialog on top says the message.
	 */
	public static boolean showing(int message) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && says(dialog, message);
	}

	/**
	 * Lets the given milliseconds pass on the screen's clock.
	 */
	public static void after(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
