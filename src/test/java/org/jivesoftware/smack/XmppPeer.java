package org.jivesoftware.smack;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * The tests' XMPP server: one client at a time on loopback, plain stream, SASL PLAIN for one
 * account, resource binding and XEP-0198 stream management (enable, acks, resume). Its
 * stream-management state outlives a connection, as a server keeps a session for resumption.
 * What the client sends is recorded as events ("presence", "enable", "message:<body>", "a:<h>",
 * "resume:<h>", "end"); the test writes to the client with send().
 */
public class XmppPeer implements Closeable {

	private final String user;
	private final String password;
	private final ServerSocket server;
	private final Object writeLock = new Object();
	private volatile Socket socket;
	private volatile Writer out;

	private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
	/** Stanzas of the client handled since stream management was enabled. */
	private volatile long handled;
	/** Messages arriving while set are lost: neither counted nor recorded as messages. */
	public volatile boolean loseMessages;
	/** Whether a resume request is granted. */
	public volatile boolean grantResume = true;

	public XmppPeer(String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread thread = new Thread("XmppPeer") {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try {
						serve(server.accept());
					} catch (Exception e) {
						// The client went away (or the peer was closed): wait for the next one.
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public String getHost() {
		return server.getInetAddress().getHostAddress();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** The next event the client caused, or null after ms. */
	public String nextEvent(long ms) throws InterruptedException {
		return events.poll(ms, TimeUnit.MILLISECONDS);
	}

	/** Waits (at most ms) for the event, skipping others; true if it came. */
	public boolean awaitEvent(String event, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		String e;
		while ((e = nextEvent(end - System.currentTimeMillis())) != null) {
			if (e.equals(event)) {
				return true;
			}
		}
		return false;
	}

	public void send(String xml) throws IOException {
		synchronized (writeLock) {
			out.write(xml);
			out.flush();
		}
	}

	/** Cuts the current connection, as a lost network does. */
	public void drop() throws IOException {
		socket.close();
	}

	@Override
	public void close() throws IOException {
		server.close();
		if (socket != null) {
			socket.close();
		}
	}

	private void serve(Socket s) throws Exception {
		socket = s;
		out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
		XmlPullParser parser = new MXParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		boolean authenticated = false;
		// The client opens a new stream inside the first one after authentication.
		int stanzaDepth = -1;
		try {
			while (true) {
				int type = parser.next();
				if (type == XmlPullParser.END_DOCUMENT) {
					break;
				}
				if (type == XmlPullParser.END_TAG && parser.getName().equals("stream")) {
					events.add("end");
					break;
				}
				if (type != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("stream")) {
					stanzaDepth = parser.getDepth() + 1;
					send("<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
							+ " from='localhost' id='s" + System.nanoTime() + "' version='1.0'><stream:features>"
							+ (authenticated
									? "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><sm xmlns='urn:xmpp:sm:3'/>"
									: "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>")
							+ "</stream:features>");
				} else if (parser.getDepth() == stanzaDepth) {
					authenticated |= stanza(parser, name);
				}
			}
		} finally {
			s.close();
		}
	}

	/** Handles a child of the stream; returns true when it authenticated the client. */
	private boolean stanza(XmlPullParser parser, String name) throws Exception {
		String id = parser.getAttributeValue("", "id");
		String h = parser.getAttributeValue("", "h");
		// Reads the element to its end, keeping the text of its first child (body, bind, ...).
		String child = null;
		StringBuilder text = new StringBuilder();
		int depth = parser.getDepth();
		while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			if (parser.getEventType() == XmlPullParser.START_TAG && child == null) {
				child = parser.getName();
			} else if (parser.getEventType() == XmlPullParser.TEXT) {
				text.append(parser.getText());
			}
		}
		boolean counted = name.equals("iq") || name.equals("presence") || name.equals("message");
		if (name.equals("message") && loseMessages) {
			events.add("lost:" + text);
			return false;
		}
		if (counted) {
			handled++;
		}
		if (name.equals("auth")) {
			String plain = new String(Base64.getDecoder().decode(text.toString()), StandardCharsets.UTF_8);
			if (plain.equals("\0" + user + "\0" + password)) {
				send("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
				return true;
			}
			send("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
		} else if (name.equals("iq")) {
			send("<iq type='result' id='" + id + "'>" + ("bind".equals(child)
					? "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + user + "@localhost/" + text + "</jid></bind>"
					: "") + "</iq>");
		} else if (name.equals("presence")) {
			events.add("presence");
		} else if (name.equals("message")) {
			events.add("message:" + text);
		} else if (name.equals("enable")) {
			handled = 0;
			events.add("enable");
			send("<enabled xmlns='urn:xmpp:sm:3' id='sm1' resume='true' max='60'/>");
		} else if (name.equals("resume")) {
			events.add("resume:" + h);
			send(grantResume
					? "<resumed xmlns='urn:xmpp:sm:3' previd='sm1' h='" + handled + "'/>"
					: "<failed xmlns='urn:xmpp:sm:3'><item-not-found xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></failed>");
		} else if (name.equals("r")) {
			send("<a xmlns='urn:xmpp:sm:3' h='" + handled + "'/>");
		} else if (name.equals("a")) {
			events.add("a:" + h);
		}
		return false;
	}
}
