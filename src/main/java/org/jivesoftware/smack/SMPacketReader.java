package org.jivesoftware.smack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.sm.StreamManagementer;
import org.jivesoftware.smack.sm.packet.StreamManagement;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the stream of an SMXMPPConnection, like Smack's PacketReader: parses the stanzas into
 * packets for the collectors and listeners, and handles the stream features, SASL answers and
 * the stream-management elements (enabled, resumed, failed, ack requests and answers).
 */
class SMPacketReader {

	private Thread readerThread;
	private ExecutorService listenerExecutor;

	private final SMXMPPConnection connection;
	private final StreamManagementer streamManager;
	private XmlPullParser parser;
	volatile boolean done;

	private String connectionID = null;
	private Semaphore connectionSemaphore;

	protected SMPacketReader(final SMXMPPConnection connection, StreamManagementer streamManager) {
		this.connection = connection;
		this.streamManager = streamManager;
		init();
	}

	/**
	 * Initializes the reader in order to be used. It is called at the first connection and also
	 * is invoked if the connection is disconnected by an error.
	 */
	protected void init() {
		done = false;
		connectionID = null;

		readerThread = new Thread() {
			@Override
			public void run() {
				parsePackets(this);
			}
		};
		readerThread.setName("Smack Packet Reader (" + connection.connectionCounterValue + ")");
		readerThread.setDaemon(true);

		// Listeners are told on one thread, in the order packets arrive.
		listenerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable,
						"Smack Listener Processor (" + connection.connectionCounterValue + ")");
				thread.setDaemon(true);
				return thread;
			}
		});

		resetParser();
	}

	/**
	 * Starts the reader thread and returns once the server has opened its stream and sent its
	 * features.
	 *
	 * @throws XMPPException if the server does not answer in time.
	 */
	public void startup() throws XMPPException {
		connectionSemaphore = new Semaphore(1);
		readerThread.start();
		try {
			connectionSemaphore.acquire();
			connectionSemaphore.tryAcquire(3 * SmackConfiguration.getPacketReplyTimeout(), TimeUnit.MILLISECONDS);
		} catch (InterruptedException ie) {
			// Ignore.
		}
		if (connectionID == null) {
			throw new XMPPException("Connection failed. No response from server.");
		} else {
			connection.connectionID = connectionID;
		}
	}

	/**
	 * Shuts the reader down. A shutdown that no error caused tells the connection listeners that
	 * the connection was closed.
	 */
	public void shutdown() {
		if (!done) {
			for (ConnectionListener listener : connection.getConnectionListeners()) {
				try {
					listener.connectionClosed();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		done = true;
		listenerExecutor.shutdown();
	}

	void cleanup() {
		connection.recvListeners.clear();
		connection.collectors.clear();
	}

	/**
	 * The connection was lost: it is shut down at once, keeping the stream-management state so
	 * the session can be resumed, and the listeners (the reconnection manager among them) are told.
	 */
	void notifyConnectionError(Exception e) {
		done = true;
		connection.shutdown(true);
		e.printStackTrace();
		for (ConnectionListener listener : connection.getConnectionListeners()) {
			try {
				listener.connectionClosedOnError(e);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	protected void notifyReconnection() {
		for (ConnectionListener listener : connection.getConnectionListeners()) {
			try {
				listener.reconnectionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A new parser for a new stream (at the start and after authentication).
	 */
	private void resetParser() {
		try {
			parser = new MXParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(connection.reader);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void parsePackets(Thread thread) {
		try {
			int eventType = parser.getEventType();
			do {
				if (eventType == XmlPullParser.START_TAG) {
					String name = parser.getName();
					String namespace = parser.getNamespace();
					if (name.equals("message")) {
						Packet packet = PacketParserUtils.parseMessage(parser);
						streamManager.stanzaReceived();
						processPacket(packet);
					} else if (name.equals("iq")) {
						Packet packet = PacketParserUtils.parseIQ(parser, connection);
						streamManager.stanzaReceived();
						processPacket(packet);
					} else if (name.equals("presence")) {
						Packet packet = PacketParserUtils.parsePresence(parser);
						streamManager.stanzaReceived();
						processPacket(packet);
					} else if (name.equals("stream")) {
						if ("jabber:client".equals(parser.getNamespace(null))) {
							for (int i = 0; i < parser.getAttributeCount(); i++) {
								if (parser.getAttributeName(i).equals("id")) {
									connectionID = parser.getAttributeValue(i);
								} else if (parser.getAttributeName(i).equals("from")) {
									connection.config.setServiceName(parser.getAttributeValue(i));
								}
							}
						}
					} else if (name.equals("error")) {
						throw new XMPPException(PacketParserUtils.parseStreamError(parser));
					} else if (name.equals("features")) {
						parseFeatures(parser);
					} else if (name.equals("failure")) {
						SASLMechanism.Failure failure = PacketParserUtils.parseSASLFailure(parser);
						processPacket(failure);
						connection.authenticationFailed(failure.getCondition());
					} else if (name.equals("success")) {
						processPacket(new SASLMechanism.Success(parser.nextText()));
						// The stream starts over after authentication.
						connection.packetWriter.openStream();
						resetParser();
						connection.authenticated();
					} else if (StreamManagement.NAMESPACE.equals(namespace)) {
						parseStreamManagement(name);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("stream")) {
						connection.disconnect();
					}
				}
				eventType = parser.next();
			} while (!done && eventType != XmlPullParser.END_DOCUMENT && thread == readerThread);
		} catch (Exception e) {
			if (!done && thread == readerThread) {
				notifyConnectionError(e);
			}
		}
	}

	private void parseStreamManagement(String name) {
		if (name.equals("r")) {
			streamManager.ackRequested();
		} else if (name.equals("a")) {
			streamManager.handledCountReceived(Long.parseLong(parser.getAttributeValue("", "h")));
		} else if (name.equals("enabled")) {
			String max = parser.getAttributeValue("", "max");
			String resume = parser.getAttributeValue("", "resume");
			streamManager.enabled(parser.getAttributeValue("", "id"),
					"true".equals(resume) || "1".equals(resume),
					max == null ? 0 : Integer.parseInt(max));
		} else if (name.equals("resumed")) {
			streamManager.resumed(Long.parseLong(parser.getAttributeValue("", "h")));
		} else if (name.equals("failed")) {
			streamManager.failed();
		}
	}

	/**
	 * Hands a packet to the collectors at once and to the listeners on the listener thread.
	 */
	private void processPacket(final Packet packet) {
		if (packet == null) {
			return;
		}
		for (PacketCollector collector : connection.getPacketCollectors()) {
			collector.processPacket(packet);
		}
		listenerExecutor.submit(new Runnable() {
			@Override
			public void run() {
				for (Connection.ListenerWrapper listenerWrapper : connection.recvListeners.values()) {
					listenerWrapper.notifyListener(packet);
				}
			}
		});
	}

	private void parseFeatures(XmlPullParser parser) throws Exception {
		Collection<String> mechanisms = new ArrayList<String>();
		boolean bind = false;
		boolean session = false;
		boolean sm = false;
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("mechanisms")) {
					mechanisms = PacketParserUtils.parseMechanisms(parser);
				} else if (parser.getName().equals("bind")) {
					bind = true;
				} else if (parser.getName().equals("session")) {
					session = true;
				} else if (parser.getName().equals("sm") && StreamManagement.NAMESPACE.equals(parser.getNamespace())) {
					sm = true;
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("features")) {
					done = true;
				}
			}
		}
		streamManager.setSmAvailable(sm);
		connection.streamFeatures(mechanisms, bind, session);
		// startup() waits for the first features.
		connectionSemaphore.release();
	}
}
