/*
 * Checks the main screen's login overlay against the class's backend process: a login followed by
 * a logout, the refusal of empty fields and of a wrong password, and the gallery's law tab after
 * the user changes. The Analytics shadow takes over MobclickAgent's profile calls so their order
 * can be asserted. It applies only to the test whose Config names it, and because its list is
 * static, that test clears it at the start.
 */
package com.garbenor.waiqing.vediolive;

import static com.garbenor.gallery.GalleryTests.ext;
import static com.garbenor.gallery.GalleryTests.listed;
import static com.garbenor.gallery.GalleryTests.paths;
import static com.garbenor.gallery.GalleryTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.garbenor.gallery.GalleryExecuteLawActivity;
import com.garbenor.gallery.TestMediaStore;
import com.garbenor.video.R;
import com.garbenor.video.VApplication;
import com.umeng.analytics.MobclickAgent;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@ClassRule
	public static final BackendProcess backend = new BackendProcess();

	/**
	 * The analytics agent's profile calls, in order.
	 */
	@Implements(MobclickAgent.class)
	public static class Analytics {
		/**
		 * Static because the shadowed methods are static; cleared by the test that uses it.
		 */
		static final List<String> profile = new ArrayList<String>();

		@Implementation
		protected static void onProfileSignIn(String user) {
			profile.add("in " + user);
		}

		@Implementation
		protected static void onProfileSignOff() {
			profile.add("off");
		}
	}

	@Test
	@Config(instrumentedPackages = "com.umeng.analytics", shadows = Analytics.class)
	public void startShowsPreviewAndLoginOverlayThenLogsInAndOut() throws Exception {
		Analytics.profile.clear();
		MainScreen screen = MainScreen.start();
		assertTrue(RuntimeEnvironment.getApplication() instanceof VApplication);
		assertTrue(screen.activity.findViewById(R.id.rootView).isShown());
		View login = screen.activity.findViewById(R.id.login);
		assertTrue(login.isShown());

		screen.login(backend.url, "demo", "demo123");
		// A successful login hides the overlay, sets the user id, shows the number and records one
		// sign-in with that id.
		assertFalse(login.isShown());
		assertEquals("1001", VedioLiveApplication.getUser());
		assertEquals("0001", ((TextView) screen.activity.findViewById(R.id.usernumber)).getText().toString());
		assertTrue(VedioLiveApplication.isVideoBackAuthed());
		assertEquals(Arrays.asList("in 1001"), Analytics.profile);

		screen.activity.findViewById(R.id.more).performClick();
		MainScreen.idle();
		// Logout is reached through the more menu; idling after each click runs the UI work it
		// posts.
		screen.activity.findViewById(R.id.tvAccount).performClick();
		MainScreen.idle();
		assertTrue(login.isShown());
		// Logout leaves the user as an empty string, not null, and records a single "off".
		assertEquals("", VedioLiveApplication.getUser());
		assertEquals(Arrays.asList("in 1001", "off"), Analytics.profile);
	}

	/**
	 * The gallery's law tab lists the records of the signed-in user's folder only, and after a
	 * logout and a login as another user, that user's.
	 */
	@Test
	public void lawTabListsTheSignedInUsersRecords() throws Exception {
		TestMediaStore store = TestMediaStore.install();
		MainScreen screen = MainScreen.start();
		String root = "xbcx/data/com.garbenor.waiqing_videolive/Camera/VideoLive/";
		store.add(root + "Demo User_0001/20240501/a.jpg", "image/jpeg", 1000000);
		store.add(root + "Guest_0002/20240501/b.jpg", "image/jpeg", 2000000);
		// The folder name ending in 00012 begins with 0001, and the test expects it not to be
		// listed, so the match must cover the whole folder name, not a prefix.
		store.add(root + "Demo User_00012/20240501/c.jpg", "image/jpeg", 3000000);

		screen.login(backend.url, "demo", "demo123");
		assertEquals(Arrays.asList(ext(root + "Demo User_0001/20240501/a.jpg")), lawRecords());

		screen.activity.findViewById(R.id.more).performClick();
		MainScreen.idle();
		screen.activity.findViewById(R.id.tvAccount).performClick();
		MainScreen.idle();
		screen.login(backend.url, "guest", "guest123");
		// After the switch only the guest's b.jpg is listed; the demo user's records no longer
		// appear.
		assertEquals(Arrays.asList(ext(root + "Guest_0002/20240501/b.jpg")), lawRecords());
	}

	private static List<String> lawRecords() throws Exception {
		// A new law activity is built on each call, so the list reflects the user signed in at
		// that moment.
		GalleryExecuteLawActivity law = Robolectric.buildActivity(GalleryExecuteLawActivity.class).setup().get();
		waitFor(listed(law, 1));
		return paths(law.getListImages());
	}

	@Test
	public void wrongPasswordAndEmptyFieldsAreRefused() throws Exception {
		MainScreen screen = MainScreen.start();
		View login = screen.activity.findViewById(R.id.login);

		// Pressing login with empty fields gives the input-user toast and nothing else.
		screen.activity.findViewById(R.id.login).performClick();
		MainScreen.idle();
		assertEquals(screen.activity.getString(R.string.login_toast_input_user), ShadowToast.getTextOfLatestToast());

		screen.login(backend.url, "demo", "nope");
		assertTrue(login.isShown());
		assertEquals("", VedioLiveApplication.getUser());
		// After a wrong password the overlay stays, no user is set, and the server's message is
		// shown as a toast.
		assertEquals("wrong account or password", ShadowToast.getTextOfLatestToast());
	}
}
