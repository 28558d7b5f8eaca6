/*
 * Collects XML attribute name/value pairs from a parser's current tag, from single adds or from
 * another map, and renders them as an attribute string for a start tag. A later value for the same
 * name replaces the earlier one. The map stays null until something is stored, and every reader
 * treats null as empty.
 */
package org.jivesoftware.smack.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class AttributeHelper {
    /**
     * Created lazily by whichever add method stores first.
     */
    private Map<String, String> mapAttribute;

    public void parserAttribute(XmlPullParser parser) {
        // With a count of 0 the map is not created.
        int count = parser.getAttributeCount();
        if (count <= 0) {
            return;
        }
        if (mapAttribute == null) {
            mapAttribute = new HashMap<String, String>();
        }
        for (int i = 0; i < count; i++) {
            mapAttribute.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
    }

    public void addAttribute(String name, String value) {
        // Null or empty names and null values are dropped silently.
        if ((null == name) || (name.length() == 0)) {
            return;
        }
        if (null == value) {
            return;
        }
        if (mapAttribute == null) {
            mapAttribute = new HashMap<String, String>();
        }
        mapAttribute.put(name, value);
    }

    public void addAttributes(Map<String, String> attr) {
        if (attr == null) {
            return;
        }
        if (mapAttribute == null) {
            mapAttribute = new HashMap<String, String>();
        }
        mapAttribute.putAll(attr);
    }

    public void removeAttribute(String name) {
        if (mapAttribute != null) {
            mapAttribute.remove(name);
        }
    }

    public Collection<String> getAttributeNames() {
        if (mapAttribute == null) {
            return Collections.emptySet();
        }
        // Read-only view of the live key set, so later adds show up in it.
        return Collections.unmodifiableCollection(mapAttribute.keySet());
    }

    public String getAttributeValue(String name) {
        if (mapAttribute == null) {
            return null;
        }
        return mapAttribute.get(name);
    }

    public String toAttributeXml() {
        if (mapAttribute == null) {
            return "";
        }
        StringBuilder buf = new StringBuilder();
        // Each pair becomes ' name="value"' with the value escaped, e.g. a=1 and b=x&y give '
        // a="1" b="x&amp;y"', in HashMap order.
        for (String name: getAttributeNames()) {
            buf.append(" ");
            buf.append(name);
            buf.append("=\"");
            buf.append(StringUtils.escapeForXML(getAttributeValue(name)));
            buf.append("\"");
        }
        return buf.toString();

    }
}
