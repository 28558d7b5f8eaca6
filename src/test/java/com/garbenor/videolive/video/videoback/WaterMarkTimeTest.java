package com.garbenor.videolive.video.videoback;

import static org.junit.Assert.assertEquals;

import com.garbenor.camera.NativeLibraryTestRunner;
import com.garbenor.core.XApplication;
import com.garbenor.videolive.LiveDevice;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

/**
 * The time mark that recordings from preview frames and burst pictures carry.
 */
@RunWith(NativeLibraryTestRunner.class)
@Config(shadows = {LiveDevice.Font.class, LiveDevice.Glyphs.class})
public class WaterMarkTimeTest {

	/**
	 * The device's clock, at the time the test sets.
	 */
	@Implements(XApplication.class)
	public static class Clock extends ShadowApplication {
		static long now;

		@Implementation
		protected static long getFixSystemTime() {
			return now;
		}
	}

	@Test
	public void timeMarkOf320x240FramesBuildsWithoutAnErrorAndShowsItsDigits() {
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		WaterMarkTime.TimeChildWarterMark mark;
		try {
			mark = new WaterMarkTime.TimeChildWarterMark(0, 320, 240);
		} finally {
			System.setErr(err);
		}
		assertEquals("", printed.toString());

		byte[] frame = new byte[320 * 240 * 3 / 2];
		Arrays.fill(frame, 0, 320 * 240, (byte) 30);
		mark.addWarterMark(frame, 320, 240, 0);
		// yyyy-MM-dd hh:mm:ss: the row across the digits shows fourteen bright glyphs
		int most = 0;
		for (int y = 0; y < 240; y++) {
			int glyphs = 0;
			for (int x = 0; x < 320; x++) {
				if ((frame[y * 320 + x] & 0xff) > 200 && (x == 0 || (frame[y * 320 + x - 1] & 0xff) <= 200)) {
					glyphs++;
				}
			}
			most = Math.max(most, glyphs);
		}
		assertEquals(14, most);
	}

	/**
	 * A mark made on New Year's Eve shows the new year once it has begun, as a mark made then does.
	 */
	@Test
	@Config(shadows = Clock.class)
	public void timeMarkShowsTheNewYearAfterNewYearsEve() {
		long newYear = new GregorianCalendar(2031, Calendar.JANUARY, 1).getTimeInMillis();
		Clock.now = newYear - 1000; // Dec 31, 23:59:59
		WaterMarkTime.TimeChildWarterMark mark = new WaterMarkTime.TimeChildWarterMark(0, 320, 240);
		Clock.now = newYear;
		LiveDevice.Glyphs.drawn.clear();
		mark.addWarterMark(new byte[320 * 240 * 3 / 2], 320, 240, 0);
		String repainted = String.join("", LiveDevice.Glyphs.drawn);

		LiveDevice.Glyphs.drawn.clear();
		new WaterMarkTime.TimeChildWarterMark(0, 320, 240);
		// the digits drawn before the first "-" are the year's
		assertEquals(String.join("", LiveDevice.Glyphs.drawn).replaceAll("-.*", ""), repainted.replaceAll("-.*", ""));
	}
}
