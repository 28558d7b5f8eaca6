/*
 * Turns raw message XML into a packet with an MXParser and Smack's PacketParserUtils. It then
 * builds an IMNotice from the extension stored under MessageEvent's element and namespace. The
 * connection class is loaded once before any test, and that load is what gets this element parsed
 * as a MessageEvent. The second test shows that an event element in another namespace yields no
 * such extension.
 */
package com.garbenor.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.jivesoftware.smack.SMXMPPConnection;
import org.jivesoftware.smack.packet.MessageEvent;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * A received message's event element parsed into an IMNotice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IMNoticeTest {

	@BeforeClass
	public static void loadConnection() throws Exception {
		// The connection class registers the event parser when it is loaded.
		Class.forName(SMXMPPConnection.class.getName());
	}

	private static Packet parse(String xml) throws Exception {
		XmlPullParser parser = new MXParser();
		// Without namespace processing, the parser reports no namespace for the event element, and
		// the lookup by MessageEvent.NAMESPACE could not match it.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader(xml));
		// Moves the parser onto the message start tag, where parseMessage begins reading.
		parser.next();
		return PacketParserUtils.parseMessage(parser);
	}

	@Test
	public void attributesAndContentOfTheEvent() throws Exception {
		// The content is XML-escaped: the parser turns &quot; and &amp; back into quotes and "&",
		// which the content assertion expects. The body element plays no part in the notice.
		Packet message = parse("<message from='console@localhost/c'><body>ignored</body>"
				+ "<event xmlns='im:event' type='live_invite' subtype='video' level='2'>"
				+ "{&quot;id&quot;:&quot;7&quot;,&quot;name&quot;:&quot;Li &amp; Co&quot;}</event></message>");
		MessageEvent event = (MessageEvent) message.getExtension(MessageEvent.ELEMENT, MessageEvent.NAMESPACE);
		IMNotice notice = new IMNotice("console", "console", event);

		assertTrue(notice.isType("live_invite"));
		assertEquals("video", notice.mSubType);
		assertEquals("{\"id\":\"7\",\"name\":\"Li & Co\"}", notice.mContent);
		// Every attribute is kept, type and subtype included.
		assertEquals(3, notice.mAttributes.size());
		// Attribute values are kept as strings, so level stays "2".
		assertEquals("2", notice.mAttributes.get("level"));
	}

	@Test
	public void eventOfAnotherNamespaceIsNoNotice() throws Exception {
		// The xmlns here is not MessageEvent.NAMESPACE, so the extension lookup by that namespace
		// finds nothing.
		Packet other = parse("<message><event xmlns='jabber:x:event'><offline/></event></message>");
		assertNull(other.getExtension(MessageEvent.ELEMENT, MessageEvent.NAMESPACE));
	}
}
