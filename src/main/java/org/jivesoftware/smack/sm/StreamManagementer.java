package org.jivesoftware.smack.sm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.jivesoftware.smack.SMXMPPConnection;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.sm.packet.StreamManagement;

/**
 * The state of XEP-0198 stream management for one connection, kept across reconnections so a lost
 * stream can be resumed. The packet writer records each message it writes in
 * unacknowledgedStanzas (from the moment it writes Enable); the packet reader passes the server's
 * answers here. Only messages are recorded, so the connection enables stream management after its
 * presence and sends no other stanza while it is on: the server counts every stanza it handles.
 */
public class StreamManagementer {

	/** Messages written and not yet acknowledged, oldest first; null while stream management is off. */
	public volatile BlockingQueue<Message> unacknowledgedStanzas;

	private final SMXMPPConnection connection;

	/** The stream features of the current stream offered stream management. */
	private volatile boolean smAvailable;
	private volatile boolean smEnabled;
	/** The id of the resumable session, null when none. */
	private volatile String smSessionId;
	/** How long the server keeps the session for resumption, in seconds. */
	private volatile int smResumptionTime;
	/** Count of our stanzas the server reported as handled. */
	private long serverHandledStanzasCount;
	/** Count of stanzas received since stream management was enabled. */
	private long clientHandledStanzasCount;
	/** Messages left unacknowledged by a session that could not be resumed, sent again on the new one. */
	private final List<Message> pending = new ArrayList<Message>();

	/** "enabled", "resumed" or "failed": the server's answer to the last Enable or Resume. */
	private String answer;

	public StreamManagementer(SMXMPPConnection connection) {
		this.connection = connection;
	}

	public boolean isSmEnabled() {
		return smEnabled;
	}

	public boolean isSmAvailable() {
		return smAvailable;
	}

	/**
	 * A session can be resumed while the server keeps it: from its enabling until its resumption
	 * time after the writer was shut down.
	 */
	public boolean isSmResumptionPossible() {
		if (smSessionId == null) {
			return false;
		}
		Long shutdownTimestamp = connection.getPacketWriterShutdownTimestamp();
		if (shutdownTimestamp == null) {
			return true;
		}
		return System.currentTimeMillis() <= shutdownTimestamp + smResumptionTime * 1000L;
	}

	// ---------------------------------------------------------------------------------------
	// called by the packet reader

	public void setSmAvailable(boolean available) {
		smAvailable = available;
	}

	/** A message, presence or iq was received. */
	public synchronized void stanzaReceived() {
		if (smEnabled) {
			clientHandledStanzasCount++;
		}
	}

	/** The server asked for our count: {@code <r/>}. */
	public void ackRequested() {
		long h;
		synchronized (this) {
			h = clientHandledStanzasCount;
		}
		connection.sendPacket(new StreamManagement.AckAnswer(h));
	}

	/** The server reported its count: {@code <a h=.../>}. */
	public synchronized void handledCountReceived(long h) {
		processHandledCount(h);
	}

	public synchronized void enabled(String id, boolean resume, int max) {
		smEnabled = true;
		smSessionId = resume ? id : null;
		// A server that gives no maximum sets no limit here.
		smResumptionTime = max > 0 ? max : Integer.MAX_VALUE;
		answer = "enabled";
		notifyAll();
	}

	public synchronized void resumed(long h) {
		smEnabled = true;
		processHandledCount(h);
		answer = "resumed";
		notifyAll();
	}

	public synchronized void failed() {
		answer = "failed";
		notifyAll();
	}

	// ---------------------------------------------------------------------------------------
	// called by the connection while logging in, after authentication

	/**
	 * Resumes the previous session when possible: the server's count acknowledges what it got,
	 * and the messages it did not get are written again.
	 *
	 * @return true if resumed; false if a new session must be bound.
	 */
	public boolean resume() throws XMPPException {
		smEnabled = false;
		if (!smAvailable || !isSmResumptionPossible()) {
			dropSmState();
			return false;
		}
		StreamManagement.Resume resume;
		synchronized (this) {
			answer = null;
			resume = new StreamManagement.Resume(clientHandledStanzasCount, smSessionId);
		}
		connection.sendPacket(resume);
		String result;
		synchronized (this) {
			result = waitForAnswer();
		}
		if ("resumed".equals(result)) {
			List<Message> unacked = new ArrayList<Message>();
			unacknowledgedStanzas.drainTo(unacked);
			for (Message message : unacked) {
				connection.sendPacket(message);
			}
			return true;
		}
		if (result == null) {
			throw new XMPPException("No answer to stream resumption.");
		}
		dropSmState();
		return false;
	}

	/**
	 * Enables stream management on a new session when the server offers it, then writes the
	 * messages a lost session left unacknowledged.
	 */
	public void enable() throws XMPPException {
		smEnabled = false;
		if (smAvailable) {
			synchronized (this) {
				answer = null;
				serverHandledStanzasCount = 0;
				clientHandledStanzasCount = 0;
			}
			connection.sendPacket(new StreamManagement.Enable());
			String result;
			synchronized (this) {
				result = waitForAnswer();
			}
			if (result == null) {
				throw new XMPPException("No answer to enabling stream management.");
			}
		}
		List<Message> messages;
		synchronized (this) {
			messages = new ArrayList<Message>(pending);
			pending.clear();
		}
		for (Message message : messages) {
			connection.sendPacket(message);
		}
	}

	/**
	 * Ends stream management without resumption; unacknowledged messages are kept for the next
	 * session.
	 */
	public synchronized void dropSmState() {
		if (unacknowledgedStanzas != null) {
			unacknowledgedStanzas.drainTo(pending);
		}
		unacknowledgedStanzas = null;
		smSessionId = null;
		smEnabled = false;
	}

	/** Discards everything, for a closed connection. */
	public synchronized void reset() {
		dropSmState();
		pending.clear();
	}

	private String waitForAnswer() {
		long end = System.currentTimeMillis() + SmackConfiguration.getPacketReplyTimeout();
		long left;
		while (answer == null && (left = end - System.currentTimeMillis()) > 0) {
			try {
				wait(left);
			} catch (InterruptedException e) {
				break;
			}
		}
		return answer;
	}

	/** Removes from the unacknowledged messages those that h newly acknowledges. */
	private void processHandledCount(long h) {
		// h counts modulo 2^32.
		long acked = (h - serverHandledStanzasCount) & 0xFFFFFFFFL;
		BlockingQueue<Message> queue = unacknowledgedStanzas;
		while (acked > 0 && queue != null && queue.poll() != null) {
			acked--;
		}
		serverHandledStanzasCount = h;
	}
}
