/*
 * Drives XLocationManager.requestGetLocation against Robolectric's location manager. Each test
 * makes a request with the settings screens use, then feeds or withholds GPS fixes through
 * TestFixes. Answers records what reaches the listener. Answers that wait on an address lookup
 * come off the main thread, so deliver polls with MainScreen.waitUntil; time-outs are reached by
 * advancing the main looper's clock. A GPS request count of zero after an answer, a time-out or a
 * cancel shows the request has let go of its GPS listener.
 */
package com.garbenor.map;

import static com.garbenor.map.TestFixes.coordinates;
import static com.garbenor.map.TestFixes.fix;
import static com.garbenor.map.TestFixes.gpsRequests;
import static com.garbenor.map.TestFixes.locations;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.garbenor.waiqing.vediolive.MainScreen;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of a request as the screens make it: 60 s time-out, cleared after its first answer.
 */
@RunWith(RobolectricTestRunner.class)
public class XLocationManagerTest {

	/**
	 * Keeps answers in arrival order. Each success adds to both fixes and isNew, so isNew at index
	 * i belongs to the i-th fix. count() adds the failures as well.
	 */
	static class Answers implements XLocationManager.OnGetLocationListener2 {
		final List<XLocation> fixes = new ArrayList<XLocation>();
		final List<Boolean> isNew = new ArrayList<Boolean>();
		final List<MapException> fails = new ArrayList<MapException>();

		@Override
		public void onGetLocationFinished(XLocation location, boolean isNew) {
			fixes.add(location);
			this.isNew.add(isNew);
		}

		@Override
		public void onGetLocationFail(MapException e) {
			fails.add(e);
		}

		int count() {
			return fixes.size() + fails.size();
		}
	}

	/**
	 * Each request uses a 60000 ms time-out, auto-clear and no background pause; needDesc chooses
	 * whether an address is looked up.
	 */
	static void request(Answers answers, boolean needDesc) {
		XLocationManager.requestGetLocation(answers, new XLocationManager.LocateParamBuilder()
				.setBackgroundPause(false).setAutoClear(true).setTimeOut(60000L).setNeedDesc(needDesc));
	}

	/** Waits for the answer to a fix (its address is looked up off the main thread). */
	static void deliver(final Answers answers, Location fix) {
		// Counting first lets the wait notice a new answer even when earlier requests in the same
		// test have already answered.
		final int before = answers.count();
		locations().simulateLocation(fix);
		// Gives up after 5000 ms, and assertTrue then fails the test.
		assertTrue(MainScreen.waitUntil(() -> answers.count() > before, 5000));
	}

	@Test
	public void aFixIsNewOnlyWhenLaterThanTheLastOneTheListenerGot() {
		Answers answers = new Answers();
		Location first = fix(30.2741, 120.1551, System.currentTimeMillis());
		request(answers, true);
		deliver(answers, first);
		// No geocoder answers here, so the address is the coordinates text, for example
		// "30.274100,120.155100".
		assertEquals(coordinates(first), answers.fixes.get(0).getAddress());
		assertTrue(answers.isNew.get(0));
		// Auto-clear has already removed the GPS listener after this first answer.
		assertEquals(0, gpsRequests());

		request(answers, true);
		// This fix has the first fix's time but other coordinates, and it is not new. The next one
		// is 1 ms later at the same place, and it is new, so newness goes by time alone.
		deliver(answers, fix(30.2812, 120.1623, first.getTime()));
		assertFalse(answers.isNew.get(1));

		request(answers, true);
		deliver(answers, fix(30.2812, 120.1623, first.getTime() + 1));
		assertTrue(answers.isNew.get(2));
	}

	@Test
	public void withoutDescriptionAFixHasNoAddress() {
		Answers answers = new Answers();
		request(answers, false);
		deliver(answers, fix(30.2741, 120.1551, System.currentTimeMillis()));
		assertNull(answers.fixes.get(0).getAddress());
	}

	@Test
	public void noFixWithinTheTimeOutFailsOnceAndEndsTheRequest() {
		Answers answers = new Answers();
		request(answers, true);
		// 59999 ms is one short of the 60000 ms time-out; the extra 1 ms below reaches it exactly.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(59999));
		assertEquals(0, answers.count());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(1, answers.fails.size());
		assertEquals(MapException.ERROR_TIMEOUT, answers.fails.get(0).getErrorCode());
		assertEquals(0, gpsRequests());
	}

	@Test
	public void withNoProviderTheRequestFailsAtOnce() {
		// With both providers removed, the failure arrives inside requestGetLocation itself, with
		// no looper idling.
		locations().removeProvider(LocationManager.GPS_PROVIDER);
		locations().removeProvider(LocationManager.NETWORK_PROVIDER);
		Answers answers = new Answers();
		request(answers, true);
		assertEquals(1, answers.fails.size());
		assertEquals(MapException.ERROR_NO_PROVIDER, answers.fails.get(0).getErrorCode());
	}

	@Test
	public void cancelStopsTheRequestEvenWithAFixUnderWay() {
		Answers answers = new Answers();
		request(answers, true);
		MainScreen.idle();
		locations().simulateLocation(fix(30.2741, 120.1551, System.currentTimeMillis()));
		// the fix reaches the request, whose address is then looked up off the main thread
		shadowOf(Looper.getMainLooper()).runOneTask();
		// The cancel comes after the fix reached the request but before its address lookup has
		// answered.
		XLocationManager.cancelLocationListener(answers);
		assertEquals(0, gpsRequests());

		// The condition never holds, so this just waits 500 ms for the off-thread lookup. A minute
		// of looper time then passes the 60 s time-out, and neither a late fix nor a time-out
		// failure may reach the listener.
		MainScreen.waitUntil(() -> false, 500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals(0, answers.count());
	}
}
