package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.AttributeHelper;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * A notice carried in a message: {@code <event xmlns="im:event" type="..." subtype="..."
 * ...>content</event>}. Every attribute of the element is kept in mAttris (type and subtype
 * included); its text is the content.
 */
public class MessageEvent implements PacketExtension {

	public static final String ELEMENT = "event";
	public static final String NAMESPACE = "im:event";

	public final AttributeHelper mAttris = new AttributeHelper();

	private String mContent;

	public String getContent() {
		return mContent;
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT).append(" xmlns=\"").append(NAMESPACE).append("\"");
		buf.append(mAttris.toAttributeXml()).append(">");
		if (mContent != null) {
			buf.append(StringUtils.escapeForXML(mContent));
		}
		buf.append("</").append(ELEMENT).append(">");
		return buf.toString();
	}

	/**
	 * Parses the element the parser stands on, leaving it on the element's end tag.
	 */
	public static class Provider implements PacketExtensionProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			MessageEvent event = new MessageEvent();
			event.mAttris.parserAttribute(parser);
			event.mContent = parser.nextText();
			return event;
		}
	}
}
