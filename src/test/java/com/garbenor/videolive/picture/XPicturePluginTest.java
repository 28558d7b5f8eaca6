package com.garbenor.videolive.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.provider.MediaStore;

import com.garbenor.camera.NativeLibraryTestRunner;
import com.garbenor.map.XLocation;
import com.garbenor.video.R;
import com.garbenor.videolive.LiveDevice;
import com.garbenor.waiqing.vediolive.BackendProcess;
import com.garbenor.waiqing.vediolive.MainScreen;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The photo of the main screen: the camera's JPEG with the watermark of user, time and place,
 * saved in the user's folder of the day.
 */
@RunWith(NativeLibraryTestRunner.class)
@Config(shadows = {LiveDevice.Font.class, LiveDevice.Glyphs.class})
public class XPicturePluginTest {

	@ClassRule
	public static final BackendProcess backend = new BackendProcess();

	@Before
	public void setUp() {
		LiveDevice.setUp();
		LiveDevice.Glyphs.drawn.clear();
	}

	/**
	 * Taps the shutter and gives the camera's JPEG; returns the saved photo.
	 */
	static File photo(MainScreen screen, String user) throws Exception {
		int before = LiveDevice.stored(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size();
		screen.activity.findViewById(R.id.picture).performClick();
		LiveDevice.shoot();
		File photo = new File(LiveDevice.awaitStored(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, before + 1).get(before));
		assertEquals(LiveDevice.folder(user), photo.getParentFile());
		return photo;
	}

	/**
	 * The watermark's time is the second the photo's name tells, or the next (the mark is drawn a
	 * moment after the name is given).
	 */
	static void assertTaken(File photo, String mark) throws Exception {
		long named = new SimpleDateFormat("yyMMdd_HHmmss", Locale.US).parse(photo.getName().substring(9, 22)).getTime();
		long marked = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(mark).getTime();
		assertTrue(mark + " for " + photo.getName(), marked - named >= 0 && marked - named <= 1000);
	}

	@Test
	public void tapOnPictureSavesTheWatermarkedPhotoInTheUsersFolder() throws Exception {
		MainScreen screen = LiveDevice.start(backend, "demo", "demo123");
		screen.service.get().resetLocation(new XLocation(new Location("gps"), "1 Harbour Road", "Harbour Road", null));

		File photo = photo(screen, "Demo User_0001");

		BufferedImage image = ImageIO.read(photo);
		assertEquals(800, image.getWidth());
		assertEquals(600, image.getHeight());
		assertTrue(photo.getName().matches("IMG_0001_\\d{6}_\\d{6}\\.jpg"));
		assertEquals(3, LiveDevice.Glyphs.drawn.size());
		assertEquals("0001  ", LiveDevice.Glyphs.drawn.get(0));
		assertTaken(photo, LiveDevice.Glyphs.drawn.get(1));
		assertEquals("1 Harbour Road", LiveDevice.Glyphs.drawn.get(2));
		assertTrue(MainScreen.waitUntil(() -> photo.getPath().equals(screen.activity.findViewById(R.id.thumbView).getTag()), 5000));
	}

	/**
	 * The user's number names the photo and its folder and heads the watermark; each photo
	 * carries the second it was taken, in its name and in the watermark.
	 */
	@Test
	public void nameFolderAndWatermarkFollowTheUserAndTheClock() throws Exception {
		MainScreen screen = LiveDevice.start(backend, "guest", "guest123");

		File first = photo(screen, "Guest_0002");
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		File second = photo(screen, "Guest_0002");

		assertTrue(first.getName().matches("IMG_0002_\\d{6}_\\d{6}\\.jpg"));
		assertTrue(second.getName().matches("IMG_0002_\\d{6}_\\d{6}\\.jpg"));
		assertTrue(second.getName().compareTo(first.getName()) > 0);
		assertEquals(6, LiveDevice.Glyphs.drawn.size());
		assertEquals(Arrays.asList("0002  ", "", "0002  ", ""), Arrays.asList(LiveDevice.Glyphs.drawn.get(0),
				LiveDevice.Glyphs.drawn.get(2), LiveDevice.Glyphs.drawn.get(3), LiveDevice.Glyphs.drawn.get(5)));
		assertTaken(first, LiveDevice.Glyphs.drawn.get(1));
		assertTaken(second, LiveDevice.Glyphs.drawn.get(4));
	}
}
