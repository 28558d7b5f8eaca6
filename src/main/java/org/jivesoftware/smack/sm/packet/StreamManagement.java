package org.jivesoftware.smack.sm.packet;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The elements of XEP-0198 (Stream Management, urn:xmpp:sm:3) that the client writes. They are
 * Packets so they go through the packet writer's queue like stanzas, but they are not stanzas:
 * the server does not count them.
 */
public class StreamManagement {

	public static final String NAMESPACE = "urn:xmpp:sm:3";

	/**
	 * Asks the server to enable stream management, with resumption. Once it is written the
	 * writer keeps each message until the server acknowledges it.
	 */
	public static class Enable extends Packet {

		@Override
		public String toXML() {
			return "<enable xmlns='" + NAMESPACE + "' resume='true'/>";
		}
	}

	/**
	 * Asks the other side for the count of stanzas it has handled.
	 */
	public static class AckRequest extends Packet {

		public static final AckRequest INSTANCE = new AckRequest();

		@Override
		public String toXML() {
			return "<r xmlns='" + NAMESPACE + "'/>";
		}
	}

	/**
	 * Tells the server the count of stanzas received from it since stream management was enabled.
	 */
	public static class AckAnswer extends Packet {

		private final long handledCount;

		public AckAnswer(long handledCount) {
			this.handledCount = handledCount;
		}

		@Override
		public String toXML() {
			return "<a xmlns='" + NAMESPACE + "' h='" + handledCount + "'/>";
		}
	}

	/**
	 * Asks the server to resume the session previd, telling it the count of stanzas handled
	 * before the connection was lost.
	 */
	public static class Resume extends Packet {

		private final long handledCount;
		private final String previd;

		public Resume(long handledCount, String previd) {
			this.handledCount = handledCount;
			this.previd = previd;
		}

		@Override
		public String toXML() {
			return "<resume xmlns='" + NAMESPACE + "' h='" + handledCount + "' previd='" + StringUtils.escapeForXML(previd) + "'/>";
		}
	}
}
