package org.jivesoftware.smack;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Bind;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.MessageEvent;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Session;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.sm.StreamManagementer;
import org.jivesoftware.smack.sm.TestBufferedReader;
import org.jivesoftware.smack.sm.TestInputStreamReader;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A plain-socket XMPP connection like Smack's XMPPConnection, written with SMPacketWriter and
 * SMPacketReader so it keeps XEP-0198 stream management: once logged in, stream management is
 * enabled when the server offers it, and a connection lost with an error is resumed on the next
 * connect (the reconnection manager calls it), sending again the messages the server did not get.
 * No TLS and no compression; authentication is SASL PLAIN.
 */
public class SMXMPPConnection extends Connection {

	static {
		// Notices arrive as a MessageEvent inside a message.
		ProviderManager.getInstance().addExtensionProvider(MessageEvent.ELEMENT, MessageEvent.NAMESPACE,
				new MessageEvent.Provider());
	}

	Socket socket;
	String connectionID = null;
	private String user = null;
	private volatile boolean connected = false;
	private volatile boolean authenticated = false;
	/** Logged in before the connection was lost, so connect() logs in again. */
	private boolean wasAuthenticated = false;

	SMPacketWriter packetWriter;
	SMPacketReader packetReader;
	private final StreamManagementer streamManager;
	private Roster roster = null;

	/** Stream features of the current stream. */
	private volatile Collection<String> mechanisms = new ArrayList<String>();
	private volatile boolean sessionSupported;

	private final Object authLock = new Object();
	/** "success" or the SASL failure condition; null while waiting. */
	private String authResult;
	/** Features of the stream restarted after authentication arrived. */
	private boolean authFeatures;

	public SMXMPPConnection(ConnectionConfiguration config) {
		super(config);
		streamManager = new StreamManagementer(this);
	}

	@Override
	public String getConnectionID() {
		if (!isConnected()) {
			return null;
		}
		return connectionID;
	}

	@Override
	public String getUser() {
		if (!isAuthenticated()) {
			return null;
		}
		return user;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public boolean isAuthenticated() {
		return authenticated;
	}

	@Override
	public boolean isAnonymous() {
		return false;
	}

	@Override
	public boolean isSecureConnection() {
		return false;
	}

	@Override
	public boolean isUsingCompression() {
		return false;
	}

	@Override
	public void loginAnonymously() throws XMPPException {
		throw new XMPPException("Anonymous login is not supported.");
	}

	@Override
	public Roster getRoster() {
		synchronized (this) {
			if (roster == null) {
				roster = new Roster(this);
				if (isAuthenticated()) {
					roster.reload();
				}
			}
			return roster;
		}
	}

	public StreamManagementer getStreamManager() {
		return streamManager;
	}

	SMPacketReader getPacketReader() {
		return packetReader;
	}

	/** When the packet writer was shut down; null while it runs. */
	public Long getPacketWriterShutdownTimestamp() {
		SMPacketWriter writer = packetWriter;
		return writer == null ? null : writer.shutdownTimestamp;
	}

	@Override
	public void connect() throws XMPPException {
		String host = config.getHost();
		int port = config.getPort();
		try {
			socket = config.getSocketFactory().createSocket(host, port);
		} catch (IOException e) {
			throw new XMPPException("Could not connect to " + host + ":" + port + ".",
					new XMPPError(XMPPError.Condition.remote_server_error), e);
		}
		initConnection();
		// After a lost connection, log in again (resuming the session when the server still has it).
		if (connected && wasAuthenticated) {
			try {
				login(config.getUsername(), config.getPassword(), config.getResource());
			} catch (XMPPException e) {
				// Closed without telling the listeners, so the reconnection manager (whose
				// attempt this is) tries again later.
				packetReader.done = true;
				shutdown(true);
				throw e;
			}
			packetReader.notifyReconnection();
		}
	}

	private void initConnection() throws XMPPException {
		boolean isFirstInitialization = packetReader == null || packetWriter == null;
		initReaderAndWriter();
		try {
			if (isFirstInitialization) {
				packetWriter = new SMPacketWriter(this, streamManager);
				packetReader = new SMPacketReader(this, streamManager);
			} else {
				packetWriter.init();
				packetReader.init();
			}
			// The writer opens the stream; the reader waits for the server's stream and features.
			packetWriter.startup();
			packetReader.startup();
			connected = true;
			packetWriter.startKeepAliveProcess();
			if (isFirstInitialization) {
				for (ConnectionCreationListener listener : getConnectionCreationListeners()) {
					listener.connectionCreated(this);
				}
			}
		} catch (XMPPException ex) {
			if (packetWriter != null) {
				packetWriter.shutdown(true);
			}
			if (packetReader != null) {
				// Done first, so the listeners are not told (a reconnection attempt goes on).
				packetReader.done = true;
				packetReader.shutdown();
			}
			try {
				socket.close();
			} catch (Exception e) {
				// Ignore.
			}
			authenticated = false;
			connected = false;
			throw ex;
		}
	}

	private void initReaderAndWriter() throws XMPPException {
		try {
			if (config.isDebuggerEnabled()) {
				// The debug readers echo what the server sends.
				reader = new TestBufferedReader(new TestInputStreamReader(socket.getInputStream(), "UTF-8"));
			} else {
				reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			}
			writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
		} catch (IOException e) {
			throw new XMPPException("XMPPError establishing connection with server.",
					new XMPPError(XMPPError.Condition.remote_server_error), e);
		}
	}

	@Override
	public synchronized void login(String username, String password, String resource) throws XMPPException {
		if (!isConnected()) {
			throw new IllegalStateException("Not connected to server.");
		}
		if (authenticated) {
			throw new IllegalStateException("Already logged in to server.");
		}
		username = username.toLowerCase().trim();
		authenticate(username, password);
		if (!streamManager.resume()) {
			user = bindResourceAndEstablishSession(resource);
			if (config.isSendPresence()) {
				packetWriter.sendPacket(new Presence(Presence.Type.available));
			}
			streamManager.enable();
		}
		authenticated = true;
		config.setLoginInfo(username, password, resource);
		wasAuthenticated = true;
	}

	/**
	 * SASL PLAIN, written out here: the library's mechanisms go through javax.security.sasl,
	 * which Android does not have. Returns once the restarted stream's features are in.
	 */
	private void authenticate(String username, String password) throws XMPPException {
		if (!mechanisms.contains("PLAIN")) {
			throw new XMPPException("The server does not offer SASL PLAIN.");
		}
		String text;
		try {
			text = StringUtils.encodeBase64(("\0" + username + "\0" + password).getBytes("UTF-8"), false);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		final String auth = "<auth mechanism=\"PLAIN\" xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\">" + text + "</auth>";
		synchronized (authLock) {
			authResult = null;
			authFeatures = false;
		}
		packetWriter.sendPacket(new Packet() {
			@Override
			public String toXML() {
				return auth;
			}
		});
		synchronized (authLock) {
			long end = System.currentTimeMillis() + SmackConfiguration.getPacketReplyTimeout();
			long left;
			while ((authResult == null || ("success".equals(authResult) && !authFeatures))
					&& (left = end - System.currentTimeMillis()) > 0) {
				try {
					authLock.wait(left);
				} catch (InterruptedException e) {
					break;
				}
			}
			if (authResult == null || !authFeatures && "success".equals(authResult)) {
				throw new XMPPException("No response from the server.");
			}
			if (!"success".equals(authResult)) {
				throw new XMPPException("SASL authentication failed: " + authResult);
			}
		}
	}

	private String bindResourceAndEstablishSession(String resource) throws XMPPException {
		Bind bindResource = new Bind();
		bindResource.setResource(resource);
		Bind response = (Bind) sendAndWait(bindResource);
		String userJID = response.getJid();
		if (sessionSupported) {
			sendAndWait(new Session());
		}
		return userJID;
	}

	private IQ sendAndWait(IQ request) throws XMPPException {
		PacketCollector collector = createPacketCollector(new PacketIDFilter(request.getPacketID()));
		packetWriter.sendPacket(request);
		IQ response = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		if (response == null) {
			throw new XMPPException("No response from the server.");
		} else if (response.getType() == IQ.Type.ERROR) {
			throw new XMPPException(response.getError());
		}
		return response;
	}

	// ---------------------------------------------------------------------------------------
	// told by the packet reader

	void streamFeatures(Collection<String> mechanisms, boolean bind, boolean session) {
		this.mechanisms = mechanisms;
		this.sessionSupported = session;
		synchronized (authLock) {
			if (authResult != null) {
				authFeatures = true;
				authLock.notifyAll();
			}
		}
	}

	void authenticated() {
		synchronized (authLock) {
			authResult = "success";
			authLock.notifyAll();
		}
	}

	void authenticationFailed(String condition) {
		synchronized (authLock) {
			authResult = condition == null ? "failure" : condition;
			authLock.notifyAll();
		}
	}

	// ---------------------------------------------------------------------------------------

	@Override
	public void sendPacket(Packet packet) {
		// While a stream-management session can be resumed, packets wait in the writer's queue.
		if (!isConnected() && !streamManager.isSmResumptionPossible()) {
			throw new IllegalStateException("Not connected to server.");
		}
		if (packet == null) {
			throw new NullPointerException("Packet is null.");
		}
		packetWriter.sendPacket(packet);
	}

	/**
	 * Closes the connection. An instant shutdown (a lost connection) writes nothing more and keeps
	 * the stream-management state; otherwise the queued packets and the stream's end are written.
	 */
	void shutdown(boolean instant) {
		if (packetReader != null) {
			packetReader.shutdown();
		}
		if (packetWriter != null) {
			packetWriter.shutdown(instant);
		}
		if (!instant) {
			// Give the writer a moment to write what is queued and the stream's end.
			try {
				Thread.sleep(150);
			} catch (Exception e) {
				// Ignore.
			}
		}
		try {
			socket.close();
		} catch (Exception e) {
			// Ignore.
		}
		authenticated = false;
		connected = false;
	}

	@Override
	public synchronized void disconnect(Presence unavailablePresence) {
		if (packetReader == null || packetWriter == null) {
			return;
		}
		if (isConnected()) {
			packetWriter.sendPacket(unavailablePresence);
		}
		shutdown(false);
		streamManager.reset();
		if (roster != null) {
			roster = null;
		}
		wasAuthenticated = false;
		packetWriter.cleanup();
		packetWriter = null;
		packetReader.cleanup();
		packetReader = null;
	}
}
