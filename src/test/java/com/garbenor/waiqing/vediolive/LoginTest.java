package com.garbenor.waiqing.vediolive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.garbenor.video.R;
import com.garbenor.video.VApplication;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@ClassRule
	public static final BackendProcess backend = new BackendProcess();

	@Test
	public void startShowsPreviewAndLoginOverlayThenLogsInAndOut() throws Exception {
		MainScreen screen = MainScreen.start();
		assertTrue(RuntimeEnvironment.getApplication() instanceof VApplication);
		assertTrue(screen.activity.findViewById(R.id.rootView).isShown());
		View login = screen.activity.findViewById(R.id.login);
		assertTrue(login.isShown());

		screen.login(backend.url, "demo", "demo123");
		assertFalse(login.isShown());
		assertEquals("1001", VedioLiveApplication.getUser_2());
		assertEquals("0001", ((TextView) screen.activity.findViewById(R.id.usernumber)).getText().toString());
		assertTrue(VedioLiveApplication.isVideoBackAuthed());

		screen.activity.findViewById(R.id.more).performClick();
		MainScreen.idle();
		screen.activity.findViewById(R.id.tvAccount).performClick();
		MainScreen.idle();
		assertTrue(login.isShown());
		assertEquals("", VedioLiveApplication.getUser_2());
	}

	@Test
	public void wrongPasswordAndEmptyFieldsAreRefused() throws Exception {
		MainScreen screen = MainScreen.start();
		View login = screen.activity.findViewById(R.id.login);

		screen.activity.findViewById(R.id.login).performClick();
		MainScreen.idle();
		assertEquals(screen.activity.getString(R.string.login_toast_input_user), ShadowToast.getTextOfLatestToast());

		screen.login(backend.url, "demo", "nope");
		assertTrue(login.isShown());
		assertEquals("", VedioLiveApplication.getUser_2());
		assertEquals("wrong account or password", ShadowToast.getTextOfLatestToast());
	}
}
