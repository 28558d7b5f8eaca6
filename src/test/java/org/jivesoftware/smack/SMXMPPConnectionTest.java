package org.jivesoftware.smack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Stream management of the app's connection (SMXMPPConnection with its
 * SMPacketWriter) against a server started here: acknowledgements both ways, and the messages a
 * lost connection left unacknowledged sent again on the resumed or on a new session.
 */
public class SMXMPPConnectionTest {

	private static final long WAIT = 10000;

	private XmppPeer peer;
	private SMXMPPConnection connection;

	@Before
	public void setUp() throws Exception {
		peer = new XmppPeer("1001", "pw");
		ConnectionConfiguration config = new ConnectionConfiguration(peer.getHost(), peer.getPort());
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		// The test reconnects itself, as the reconnection manager would.
		config.setReconnectionAllowed(false);
		connection = new SMXMPPConnection(config);
		connection.connect();
		connection.login("1001", "pw", "android");
		assertTrue(peer.awaitEvent("enable", WAIT));
	}

	@After
	public void tearDown() throws Exception {
		connection.disconnect();
		peer.close();
	}

	private void sendMessage(String body) {
		Message message = new Message("1002@localhost");
		message.setBody(body);
		connection.sendPacket(message);
	}

	private void awaitUnacknowledged(int count) throws InterruptedException {
		long end = System.currentTimeMillis() + WAIT;
		while (connection.getStreamManager().unacknowledgedStanzas.size() != count
				&& System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(count, connection.getStreamManager().unacknowledgedStanzas.size());
	}

	@Test
	public void acksCountStanzasBothWays() throws Exception {
		assertTrue(connection.getStreamManager().isSmEnabled());
		// The client answers a request with the count of stanzas it got since enabling.
		peer.send("<message from='console@localhost/c'><body>1</body></message>"
				+ "<presence from='console@localhost/c'/><r xmlns='urn:xmpp:sm:3'/>");
		assertTrue(peer.awaitEvent("a:2", WAIT));

		// Messages stay unacknowledged until the server's count covers them.
		sendMessage("m1");
		sendMessage("m2");
		assertTrue(peer.awaitEvent("message:m2", WAIT));
		awaitUnacknowledged(2);
		peer.send("<a xmlns='urn:xmpp:sm:3' h='1'/>");
		awaitUnacknowledged(1);
		peer.send("<a xmlns='urn:xmpp:sm:3' h='2'/>");
		awaitUnacknowledged(0);
	}

	@Test
	public void resumeSendsAgainWhatTheServerDidNotGet() throws Exception {
		peer.send("<message from='console@localhost/c'><body>1</body></message>");
		sendMessage("m1");
		assertTrue(peer.awaitEvent("message:m1", WAIT));
		peer.loseMessages = true;
		sendMessage("m2");
		sendMessage("m3");
		assertTrue(peer.awaitEvent("lost:m3", WAIT));
		peer.loseMessages = false;
		peer.drop();
		long end = System.currentTimeMillis() + WAIT;
		while (connection.isConnected() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertFalse(connection.isConnected());
		assertTrue(connection.getStreamManager().isSmResumptionPossible());
		// Written while the connection is down: kept for the resumed session.
		sendMessage("m4");

		connection.connect();
		// The client tells how many stanzas it got (one message); the server has m1 only.
		assertEquals("resume:1", peer.nextEvent(WAIT));
		assertEquals("message:m2", peer.nextEvent(WAIT));
		assertEquals("message:m3", peer.nextEvent(WAIT));
		assertEquals("message:m4", peer.nextEvent(WAIT));
		assertEquals("1001@localhost/android", connection.getUser());
	}

	@Test
	public void refusedResumeSendsThemOnTheNewSession() throws Exception {
		peer.loseMessages = true;
		sendMessage("m1");
		assertTrue(peer.awaitEvent("lost:m1", WAIT));
		peer.loseMessages = false;
		peer.grantResume = false;
		peer.drop();
		long end = System.currentTimeMillis() + WAIT;
		while (connection.isConnected() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}

		connection.connect();
		assertEquals("resume:0", peer.nextEvent(WAIT));
		// A new session: bound, present, stream management enabled again, then the message.
		assertEquals("presence", peer.nextEvent(WAIT));
		assertEquals("enable", peer.nextEvent(WAIT));
		assertEquals("message:m1", peer.nextEvent(WAIT));
		assertTrue(connection.getStreamManager().isSmEnabled());
	}
}
