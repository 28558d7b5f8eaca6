package com.garbenor.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.garbenor.core.XApplication;
import com.garbenor.waiqing.vediolive.VedioLiveApplication;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XmppPeer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app (VApplication from the manifest) logs in to the IM server it got at login, and a live
 * invite sent to the user reaches the IMNoticePlugin managers: VideoIMManager starts SystemService.
 */
@RunWith(RobolectricTestRunner.class)
public class IMManagerTest {

	private static final long WAIT = 20000;

	private XmppPeer peer;
	private int replyTimeout;

	@Before
	public void setUp() throws Exception {
		peer = new XmppPeer("1001", "demo123");
		// The first connection in a sandbox loads and instruments the library: allow for a busy machine.
		replyTimeout = SmackConfiguration.getPacketReplyTimeout();
		SmackConfiguration.setPacketReplyTimeout((int) WAIT);
	}

	@After
	public void tearDown() throws Exception {
		XApplication.Logout();
		peer.awaitEvent("end", WAIT);
		peer.close();
		SmackConfiguration.setPacketReplyTimeout(replyTimeout);
	}

	@Test
	public void inviteReachesNoticePlugins() throws Exception {
		VedioLiveApplication app = (VedioLiveApplication) RuntimeEnvironment.getApplication();
		// What the login stores: the user, the IM server from the server lookup, then onHttpLogined.
		VedioLiveApplication.setUser("1001");
		VedioLiveApplication.setIMIP(peer.getHost());
		VedioLiveApplication.setIMPort(peer.getPort());
		app.onHttpLogined(new JSONObject().put("uid", "1001").put("account", "demo").put("pwd", "demo123"));
		assertTrue(peer.awaitEvent("enable", WAIT));

		String content = "{\"id\":\"7\",\"inviter\":{\"uid\":\"2\",\"name\":\"Li & Co\"}}";
		peer.send("<message from='console@localhost/c' to='1001@localhost'><event xmlns='im:event' type='live_invite'>"
				+ content.replace("&", "&amp;").replace("\"", "&quot;") + "</event></message>");
		Intent started = null;
		long end = System.currentTimeMillis() + WAIT;
		while (started == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			started = shadowOf(app).getNextStartedService();
		}
		assertNotNull(started);
		assertEquals("com.garbenor.videolive.SystemService", started.getComponent().getClassName());
		assertEquals("live_invite", started.getStringExtra("action"));
		assertEquals(content, started.getStringExtra("content"));
	}
}
