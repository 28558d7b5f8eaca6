/*
 * Drives the live-invite flow end to end under Robolectric. Each test registers an invite at the
 * backend process over HTTP, pushes its notice through the XMPP peer, catches the service intent
 * the app starts, and then runs SystemService or VideoBackDialogActivity with that intent. The
 * backend's live list records the outcome, and awaitStatus polls it until the status reads
 * accepted, refused or ended. The peer and backend are shared by the whole class. logIn must see
 * the peer's enable event before any invite is sent, and logOut waits for end. Rings and timeouts
 * are checked by advancing the main looper's clock, and SoundUtils' pool and VideoBackHttp's video
 * id are read by reflection.
 */
package com.garbenor.videolive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.PowerManager;
import android.os.Vibrator;
import android.widget.TextView;

import com.garbenor.camera.CameraTestSupport;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.video.R;
import com.garbenor.videolive.utils.SoundUtils;
import com.garbenor.videolive.video.videoback.VideoBackHttp;
import com.garbenor.waiqing.vediolive.BackendProcess;
import com.garbenor.waiqing.vediolive.MainScreen;
import com.garbenor.waiqing.vediolive.OnLiveCameraActivity;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XmppPeer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The live invite: the console registers it at the backend stand-in and sends it to the logged-in
 * user over IM (the in-test XMPP server); VideoIMManager starts SystemService with it, which wakes
 * the screen, rings, replies receiveInvite and shows the overlay; Yes starts the push through the
 * one-key path, No refuses, 60 s without an answer closes it. VideoBackDialogActivity does the
 * same as an activity.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveInviteTest {

	/**
	 * Bound, in milliseconds, for the waits on the peer, the app's started services and the
	 * backend's status, and for Smack's packet reply timeout while a test runs.
	 */
	private static final long WAIT = 20000;

	/**
	 * Shared by all tests of the class; the backend is given the peer's port, so the console's
	 * notices reach the app through this peer.
	 */
	private static XmppPeer peer;
	private static BackendProcess backend;

	/**
	 * The screen the test logged in with; its app, controller and activity are used to read system
	 * services and started intents and to deliver key intents.
	 */
	private MainScreen screen;
	/**
	 * Smack's reply timeout from before logIn raised it; logOut restores it so the raised value
	 * does not outlive the test.
	 */
	private int replyTimeout;

	@BeforeClass
	public static void startServers() throws Exception {
		peer = new XmppPeer("1001", "demo123");
		// The backend needs the peer's port, so the peer must be created first; stopServers closes
		// them in the reverse order.
		backend = new BackendProcess("--im-port", String.valueOf(peer.getPort())).start();
	}

	@AfterClass
	public static void stopServers() throws Exception {
		backend.close();
		peer.close();
	}

	@Before
	public void logIn() throws Exception {
		replyTimeout = SmackConfiguration.getPacketReplyTimeout();
		SmackConfiguration.setPacketReplyTimeout((int) WAIT);
		VideoBackHttp.getInstance().release(); // as in a new process
		// SoundUtils keeps its pool in a static field, so it is released here; the tests' null
		// checks on soundPool() rely on starting without one.
		SoundUtils.release();
		CameraTestSupport.setUpDevice();
		screen = MainScreen.start();
		screen.login(backend.url, "demo", "demo123");
		// Invites are sent only after the login has reached the peer, which shows as its enable
		// event.
		assertTrue(peer.awaitEvent("enable", WAIT));
	}

	@After
	public void logOut() throws Exception {
		XApplication.Logout();
		// Waiting for the peer's end event keeps the next test's login from overlapping this
		// session; the result is not asserted, so a missing end only costs the wait.
		peer.awaitEvent("end", WAIT);
		SmackConfiguration.setPacketReplyTimeout(replyTimeout);
	}

	// ------------------------------------------------------------------------------------------
	// the jobs

	@Test
	public void inviteWakesTheScreenRingsRepliesAndShowsTheInviter() throws Exception {
		PowerManager power = (PowerManager) screen.app.getSystemService(Context.POWER_SERVICE);
		// With the screen reported off, the test expects the service to take a wake lock, checked
		// below.
		shadowOf(power).setIsScreenOn(false);
		String id = invite("Li Wei");
		SystemService service = startService(notice(id));

		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// The lock was acquired exactly once and was already released by the time startService had
		// idled the main looper.
		assertEquals(1, shadowOf(lock).getTimesHeld());
		assertFalse(lock.isHeld());
		assertTrue(ringsOnce());
		assertEquals("accepted", awaitStatus(id, "accepted"));
		// mVideoBack is the overlay window the service shows for the invite.
		WindowDialog overlay = service.mVideoBack;
		assertTrue(overlay.isShown());
		assertEquals(service.getString(R.string.videoback_dialog_msg, "Li Wei"), text(overlay, R.id.tvMessage));
		assertEquals(service.getString(R.string.videoback_start), text(overlay, R.id.btnOk));
		assertEquals(service.getString(R.string.cancel), text(overlay, R.id.btnNo));
	}

	@Test
	public void yesStartsThePushThroughTheOneKeyPathWithoutEndingTheInvite() throws Exception {
		String id = invite("Li Wei");
		SystemService service = startService(notice(id));
		assertEquals("accepted", awaitStatus(id, "accepted"));
		// Registered before the click, so an end event fired by accepting would be caught.
		boolean[] ended = listen("/live/index/end");
		WindowDialog overlay = service.mVideoBack;

		overlay.findViewById(R.id.btnOk).performClick();
		assertFalse(overlay.isShown());
		// Closing the overlay also stops the ring, which drops SoundUtils' pool.
		assertNull(soundPool());
		Intent key = assertOneKeyVideoBack();
		// Accepting keeps the invite the push registers under (it used to end it first), and it
		// no longer times out.
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		// waitUntil returns false because the end listener never ran within 1.5 s, even with the
		// looper moved past the 60-second timeout.
		assertFalse(MainScreen.waitUntil(flag(ended), 1500));
		assertEquals("accepted", live(id).getString("status"));
		assertEquals(id, getVideoId());

		// Delivering the one-key intent to the running screen is what starts the push; it is
		// checked after 350 ms of main-looper time.
		screen.controller.newIntent(key);
		ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
		assertTrue(screen.activity.isVideoBackRun());
	}

	@Test
	public void noRefusesTheInvite() throws Exception {
		String id = invite("Li Wei");
		SystemService service = startService(notice(id));
		WindowDialog overlay = service.mVideoBack;

		overlay.findViewById(R.id.btnNo).performClick();
		assertFalse(overlay.isShown());
		assertNull(soundPool());
		assertEquals("refused", awaitStatus(id, "refused"));
		// A refusal from the button is recorded at the backend with reason cancel.
		assertEquals("cancel", live(id).getString("reason"));
	}

	@Test
	public void ringsEveryThreeAndAHalfSecondsUntilSixtySecondsWithoutAnswerCloseIt() throws Exception {
		String id = invite("Li Wei");
		SystemService service = startService(notice(id));
		WindowDialog overlay = service.mVideoBack;
		SoundPool pool = soundPool();
		// The pool plays only once the sound reports loaded; this test loads it itself, so the
		// playbacks below are counted from the very first ring.
		shadowOf(pool).notifyResourceLoaded(R.raw.videoback_call, true);

		ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
		assertTrue(overlay.isShown());
		// At 0, 3.5, ... 56 s: the first ring, then one every 3.5 s.
		assertEquals(17, shadowOf(pool).getResourcePlaybacks(R.raw.videoback_call).size());
		// At the 60th second the overlay closes and the backend marks the invite ended.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(overlay.isShown());
		assertEquals("ended", awaitStatus(id, "ended"));
		// Ten more seconds after closing, the pool has been released.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertNull(soundPool());
	}

	@Test
	public void dialogActivityShowsRingsAndRepliesThenYesSendsTheOneKeyVideoBack() throws Exception {
		String id = invite("Li Wei");
		ActivityController<VideoBackDialogActivity> controller = startActivity(notice(id));
		// The activity shows its question as a Dialog, picked up as the shadow's latest one.
		Dialog dialog = ShadowDialog.getLatestDialog();

		assertTrue(dialog.isShowing());
		assertEquals(screen.app.getString(R.string.videoback_dialog_msg, "Li Wei"), text(dialog, R.id.tvMessage));
		assertTrue(ringsOnce());
		assertEquals("accepted", awaitStatus(id, "accepted"));
		// Its buttons are the other way round: the positive one refuses, the negative one starts.
		assertEquals(screen.app.getString(R.string.videoback_start), text(dialog, R.id.btnCancel));
		// btnCancel accepts: it closes the dialog, finishes the activity, starts the one-key
		// intent and leaves the invite's id in VideoBackHttp.
		dialog.findViewById(R.id.btnCancel).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(controller.get().isFinishing());
		assertOneKeyVideoBack();
		assertEquals(id, getVideoId());
	}

	@Test
	public void dialogActivityNoRefuses() throws Exception {
		String id = invite("Li Wei");
		ActivityController<VideoBackDialogActivity> controller = startActivity(notice(id));
		Dialog dialog = ShadowDialog.getLatestDialog();

		// btnOK carries the cancel label and refuses, the mirror image of the accept test's
		// swapped buttons.
		assertEquals(screen.app.getString(R.string.cancel), text(dialog, R.id.btnOK));
		dialog.findViewById(R.id.btnOK).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(controller.get().isFinishing());
		assertNull(soundPool());
		assertEquals("refused", awaitStatus(id, "refused"));
		assertEquals("cancel", live(id).getString("reason"));
	}

	@Test
	public void dialogActivityClosesAfterSixtySecondsWithoutAnswer() throws Exception {
		String id = invite("Li Wei");
		ActivityController<VideoBackDialogActivity> controller = startActivity(notice(id));
		Dialog dialog = ShadowDialog.getLatestDialog();

		// The same 60-second timeout as the overlay: still showing at 59 s, and gone with the
		// activity finishing at 60 s.
		ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
		assertTrue(dialog.isShowing());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(dialog.isShowing());
		assertTrue(controller.get().isFinishing());
		assertEquals("ended", awaitStatus(id, "ended"));
		assertNull(soundPool());
	}

	// ------------------------------------------------------------------------------------------
	// rules

	@Test
	public void aSecondInviteReplacesTheFirstAndEndsIt() throws Exception {
		String first = invite("Li Wei");
		SystemService service = startService(notice(first));
		WindowDialog overlay = service.mVideoBack;
		// After 50 s, the first invite has 10 s left of its 60-second timeout.
		ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);

		String second = invite("Zhang San");
		// A second start command, with start id 2, reaches the same service instance that is
		// showing the first invite.
		service.onStartCommand(notice(second), 0, 2);
		assertFalse(overlay.isShown());
		assertEquals("ended", awaitStatus(first, "ended"));
		assertEquals("accepted", awaitStatus(second, "accepted"));
		assertEquals(service.getString(R.string.videoback_dialog_msg, "Zhang San"), text(service.mVideoBack, R.id.tvMessage));
		// The timeout starts again with the second invite.
		ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);
		// At 100 s after the first invite and 50 s after the second, the overlay is still shown,
		// so the timeout counts from the second invite.
		assertTrue(service.mVideoBack.isShown());
	}

	@Test
	public void stoppingTheServiceWhileTheInviteRingsClosesItAndEndsTheInvite() throws Exception {
		String id = invite("Li Wei");
		// Built here instead of with startService, so the controller is kept and destroy can be
		// called on it.
		ServiceController<SystemService> controller = Robolectric.buildService(SystemService.class, notice(id)).create().startCommand(0, 1);
		MainScreen.idle();
		assertEquals("accepted", awaitStatus(id, "accepted"));
		WindowDialog overlay = controller.get().mVideoBack;

		controller.destroy();
		assertFalse(overlay.isShown());
		assertNull(soundPool());
		assertEquals("ended", awaitStatus(id, "ended"));
	}

	@Test
	public void unreadableInviteWakesTheScreenButShowsNothing() throws Exception {
		PowerManager power = (PowerManager) screen.app.getSystemService(Context.POWER_SERVICE);
		shadowOf(power).setIsScreenOn(false);
		peer.send(message("{\"id\":\"1\"}")); // no inviter
		// The service gets whatever intent the app started; the test expects one wake-lock hold,
		// no overlay and no ring.
		SystemService service = startService(startedService());

		assertEquals(1, shadowOf(ShadowPowerManager.getLatestWakeLock()).getTimesHeld());
		assertNull(service.mVideoBack);
		assertNull(soundPool());
	}

	// ------------------------------------------------------------------------------------------

	/** The console's invite of user 1001, registered at the backend; returns its id. */
	private static String invite(String inviter) throws Exception {
		// uid 1001 is the account the peer's messages are addressed to. The inviter name is
		// URL-encoded so a space survives in the query.
		JSONObject reply = get("/live/index/invite?uid=1001&inviter_uid=7&inviter_name="
				+ URLEncoder.encode(inviter, "UTF-8"));
		return reply.getString("id");
	}

	/** Sends the invite's notice over IM; returns the intent the app started its service with. */
	private static Intent notice(String id) throws Exception {
		JSONObject live = live(id);
		// The notice carries the id and the inviter object as the backend stored it, so the name
		// the app shows comes from the backend's record.
		String content = new JSONObject().put("id", id).put("inviter", live.getJSONObject("inviter")).toString();
		peer.send(message(content));
		Intent intent = startedService();
		// The app must pass the IM content through unchanged as the content extra.
		assertEquals(content, intent.getStringExtra("content"));
		return intent;
	}

	private static String message(String content) {
		// Wraps the content in a live_invite event stanza; &, < and double quotes are escaped so
		// the JSON stays intact inside the XML.
		return "<message from='console@localhost/console' to='1001@localhost'><event xmlns='im:event' type='live_invite'>"
				+ content.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "</event></message>";
	}

	private static Intent startedService() {
		// A one-slot array lets the anonymous Callable hand back the intent it found.
		final Intent[] started = new Intent[1];
		MainScreen.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Each poll takes the next started service off the queue, so intents for other
				// services are consumed and skipped; once found, started[0] stays set.
				Intent intent = shadowOf(XApplication.getApplication()).getNextStartedService();
				if (intent != null && SystemService.class.getName().equals(intent.getComponent().getClassName())) {
					started[0] = intent;
				}
				return started[0] != null;
			}
		}, WAIT);
		assertNotNull(started[0]);
		return started[0];
	}

	private static SystemService startService(Intent intent) {
		// Runs create, then onStartCommand with flags 0 and start id 1, then idles the main looper
		// so posted work has run before the test checks it.
		SystemService service = Robolectric.buildService(SystemService.class, intent).create().startCommand(0, 1).get();
		MainScreen.idle();
		return service;
	}

	private static ActivityController<VideoBackDialogActivity> startActivity(Intent notice) {
		// Copies the notice and its extras into an intent aimed at the dialog activity; setup
		// drives the activity up to resumed and visible.
		Intent intent = new Intent(notice).setClass(XApplication.getApplication(), VideoBackDialogActivity.class);
		ActivityController<VideoBackDialogActivity> controller = Robolectric.buildActivity(VideoBackDialogActivity.class, intent).setup();
		MainScreen.idle();
		return controller;
	}

	/** The first ring: the sound plays once it has loaded, and the device vibrates. */
	private static boolean ringsOnce() throws Exception {
		SoundPool pool = soundPool();
		// The pool plays only after notifyResourceLoaded. True requires exactly one playback and a
		// 1000 ms vibration, so a second ring before this check makes it false.
		shadowOf(pool).notifyResourceLoaded(R.raw.videoback_call, true);
		Vibrator vibrator = (Vibrator) XApplication.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		return shadowOf(pool).getResourcePlaybacks(R.raw.videoback_call).size() == 1
				&& shadowOf(vibrator).getMilliseconds() == 1000;
	}

	/** SoundUtils' pool: made by the first sound, dropped when the ring stops. */
	private static SoundPool soundPool() throws Exception {
		// Read from the static field by reflection; null means no ring has started yet or the last
		// one has been stopped.
		Field field = SoundUtils.class.getDeclaredField("soundPool");
		field.setAccessible(true);
		return (SoundPool) field.get(null);
	}

	private static String getVideoId() throws Exception {
		// The id VideoBackHttp holds for the push; the accept tests expect it to equal the
		// invite's id.
		Field field = VideoBackHttp.class.getDeclaredField("mVideoId");
		field.setAccessible(true);
		return (String) field.get(VideoBackHttp.getInstance());
	}

	private Intent assertOneKeyVideoBack() {
		// Takes the next started activity, so each call consumes one intent; the intent must be a
		// down press of type video_back in a new task.
		Intent key = shadowOf(screen.app).getNextStartedActivity();
		assertEquals(OnLiveCameraActivity.class.getName(), key.getComponent().getClassName());
		assertEquals("video_back", key.getStringExtra("type"));
		assertEquals("down", key.getStringExtra("action"));
		assertTrue((key.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		return key;
	}

	private static boolean[] listen(String code) {
		final boolean[] seen = new boolean[1];
		// This method never removes the listener, so it stays registered for the rest of the test;
		// the flag is set once any event with this code has finished running.
		AndroidEventManager.getInstance().addEventListener(code, new EventManager.OnEventListener() {
			@Override
			public void onEventRunEnd(Event event) {
				seen[0] = true;
			}
		});
		return seen;
	}

	private static Callable<Boolean> flag(final boolean[] flag) {
		// Wraps the array so waitUntil can poll it.
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return flag[0];
			}
		};
	}

	private static String text(WindowDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The live record at the backend. */
	private static JSONObject live(String id) throws Exception {
		// Fetches the whole list and searches it by id; a missing id fails the test with an
		// AssertionError instead of returning null.
		JSONArray list = get("/live/index/list").getJSONArray("list");
		for (int i = 0; i < list.length(); i++) {
			if (id.equals(list.getJSONObject(i).getString("id"))) {
				return list.getJSONObject(i);
			}
		}
		throw new AssertionError("no live " + id);
	}

	/** Waits (bounded) for the live's status; returns the last one seen. */
	private static String awaitStatus(final String id, final String status) throws Exception {
		final String[] last = new String[1];
		MainScreen.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// The status is re-read from the backend on each poll; if WAIT runs out, the last
				// status seen is returned, so the caller's assertEquals shows the actual value.
				last[0] = live(id).getString("status");
				return status.equals(last[0]);
			}
		}, WAIT);
		return last[0];
	}

	private static JSONObject get(String path) throws Exception {
		try (InputStream in = new URL(backend.url + path).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// The \A delimiter makes Scanner return the whole body as one token, while an empty
			// body makes next() throw NoSuchElementException; the try closes both the scanner and
			// the stream.
			return new JSONObject(s.useDelimiter("\\A").next());
		}
	}
}
