package app.geo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Utility class for parsing XML documents and extracting data from XML elements and attributes.
 * <p>
 * Provides helper methods for reading typed values (int, double, boolean, etc.) from XML
 * nodes, attributes, and element text.
 * </p>
 *
 * <p>Includes XML escaping utilities for proper text encoding in XML documents.</p>
 *
 */
public class XmlUtils {
	/**
	 * A DocumentBuilder is not thread-safe, so it is used only inside the synchronized
	 * parseDocument.
	 */
	private DocumentBuilder builder;

	public XmlUtils() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// If the parser rejects a feature, the remaining ones in this block are not set and
			// construction continues.
			try {
				// keep the parser from resolving external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException e) {
				// the parser does not support these features
			}
			builder = factory.newDocumentBuilder();
		} catch (Throwable t) {
			// Failures are wrapped so the constructor declares no checked exceptions.
			throw new RuntimeException(t);
		}
	}

	/**
	 * Parses a boolean value from a string representation.
	 * @param s string to parse as boolean (or integer), or null
	 * @return Boolean value, or null if input is null
	 */
	private static Boolean parseBooleanOrNull(String s) {
		if (s == null) {
			return null;
		}
		// "true" in any letter case gives TRUE; other text falls through to the integer check.
		if (Boolean.parseBoolean(s)) {
			return Boolean.TRUE;
		}
		try {
			int i = Integer.valueOf(s).intValue();
			// Any nonzero integer gives TRUE, e.g. "1" or "-3", while "0" gives FALSE. Text such
			// as "yes" or " 1" fails to parse and gives FALSE, so only null input yields null.
			return i != 0 ? Boolean.TRUE : Boolean.FALSE;
		} catch (NumberFormatException e) {
			return Boolean.FALSE;
		}
	}

	/**
	 * Returns true if the code point is a valid character according to the
	 * Char production of the XML 1.0 standard.
	 *
	 * @param cp
	 *            an arbitrary code point
	 * @return true if valid, false if not.
	 */
	public static boolean isValidXmlChar(int cp) {
		// Surrogates D800 to DFFF and the code points FFFE and FFFF are excluded.
		return cp == 0x9 // ASCII TAB
				|| cp == 0xA // ASCII LF
				|| cp == 0xD // ASCII CR
				// Basic Multilingual Plane up to the surrogates
				|| (cp >= 0x20 && cp <= 0xD7FF)
				// Basic Multilingual Plane after the surrogates
				|| (cp >= 0xE000 && cp <= 0xFFFD)
				// Supplementary Planes 1–16
				|| (cp >= 0x10000 && cp <= 0x10FFFF);
	}

	/**
	 * Escapes the characters &amp;, &quot;, &apos;, &lt; and &gt; as XML entities.
	 * @param s the text to escape
	 * @return the escaped text, or s itself if nothing needs escaping
	 */
	public static String escapeXml(String s) {
		final int length = s.length();

		// find the first char that needs escaping
		int index = 0;
		// This first scan lets input with nothing to escape be returned as the same instance
		// without allocating. Null input throws NullPointerException.
		for (; index < length; index++) {
			final char c = s.charAt(index);
			if ((c == '&') || (c == '"') || (c == '\'') || (c == '<') || (c == '>')) {
				break;
			}
		}

		if (index == length) {
			// s doesn't contain any chars that need escaping. Return s quickly.
			return s;
		}
		// else there is at least one char to escape.
		StringBuffer out = new StringBuffer(length);
		// Copies the unchanged prefix before the first escaped character.
		out.append(s.toCharArray(), 0, index);

		for (; index < length; index++) {
			final char c = s.charAt(index);

			switch (c) {
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&apos;"); // &apos; is not defined in HTML spec
				break;
			case '&':
				// Ampersands are always escaped, so existing entities are escaped again, e.g.
				// "&amp;" becomes "&amp;amp;".
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			default:
				out.append(c);
				break;
			}
		}
		return out.toString();
	}

	/**
	 * Gets an attribute of a child element, e.g. //tag1/tag2@attributeName
	 *
	 * @param parent
	 * @param childName
	 * @param attributeName
	 * @return null if no single child or no such attribute
	 */
	public static String getChildText(Element parent, String childName, String attributeName) {
		// Returns an attribute of the single matching child, not its text content.
		Element child = getSingleChild(parent, childName);
		if (child == null) {
			return null;
		} else {
			return getAttribute(child, attributeName);
		}
	}

	/**
	 * Collects children of a parent element specific to tag name.
	 *
	 * @param parent
	 *            the parent.
	 * @param tagName
	 *            the tag name of children to collect.
	 * @return the list of children with given tag name.
	 */
	public static List<Element> getChildElements(Element parent, String tagName) {
		List<Element> result = new ArrayList<Element>();
		// Only direct children are examined, and tag names must match exactly, including case and
		// prefix. The list is never null.
		NodeList list = parent.getChildNodes();
		for (int i = 0; i < list.getLength(); ++i) {
			Node n = list.item(i);
			if (n instanceof Element) {
				Element e = (Element) n;
				String name = e.getTagName();
				if (name.equals(tagName)) {
					result.add(e);
				}
			}
		}
		return result;
	}

	public static Double getChildDouble(Element parent, String name) {
		String value = getSingleChildText(parent, name);
		// Malformed text throws NumberFormatException; surrounding whitespace is accepted by
		// Double.valueOf.
		return value == null ? null : Double.valueOf(value);
	}

	/**
	 * Reads an attribute with {@link Float#valueOf(String)}, but abbreviates null into null.
	 *
	 * @param node
	 *            the node to examine
	 * @param name
	 *            the name of the attribute
	 * @return a float from the attribute or null.
	 */
	public static Float getFloatAttribute(Node node, String name) {
		String value = getAttribute(node, name);
		// Malformed values throw NumberFormatException rather than returning null.
		return value == null ? null : Float.valueOf(value);
	}

	/**
	 * Checks that every code point of the text is a valid XML character.
	 * @param input the text to check
	 * @return true if all characters are valid
	 */
	public static boolean isValidXmlText(String input) {
		for (int offset = 0; offset < input.length();) {
			// Iterating by code point checks a surrogate pair as one supplementary character; an
			// unpaired surrogate is a surrogate code point and fails. Empty text is valid.
			int codepoint = Character.codePointAt(input, offset);
			offset += Character.charCount(codepoint);
			if (!isValidXmlChar(codepoint))
				return false;
		}
		return true;
	}

	/**
	 * @param node
	 * @param name
	 * @return
	 */
	public static Boolean getBooleanAttribute(Node node, String name) {
		String value = getAttribute(node, name);
		// A present attribute never yields null; unrecognised text yields FALSE.
		return value == null ? null : parseBooleanOrNull(value);
	}

	/**
	 * Reads the text of a single child with {@link Float#valueOf(String)}, but abbreviates null into null.
	 *
	 * @param parent
	 *            the parent element
	 * @param name
	 *            the tag name of the child
	 * @return a float from the child's text or null.
	 */
	public static Float getChildFloat(Element parent, String name) {
		String value = getSingleChildText(parent, name);
		return value == null ? null : Float.valueOf(value);
	}

	/**
	 * Reads an attribute with {@link Integer#valueOf(String)}, but abbreviates null into null.
	 *
	 * @param node
	 *            the node to examine
	 * @param name
	 *            the name of the attribute
	 * @return an Integer object (not a primitive) or null
	 */
	public static Integer getIntAttribute(Node node, String name) {
		String value = getAttribute(node, name);
		// Integer.valueOf does not trim, so whitespace around the number throws
		// NumberFormatException.
		return value == null ? null : Integer.valueOf(value);
	}

	/**
	 * @param name
	 * @return
	 */
	public static Integer getChildInt(Element parent, String name) {
		String value = getSingleChildText(parent, name);
		return value == null ? null : Integer.valueOf(value);
	}

	/**
	 * Reads an attribute with {@link Long#valueOf(String)}, but abbreviates null into null.
	 *
	 * @param node
	 *            the node to examine
	 * @param name
	 *            the name of the attribute
	 * @return a long from the attribute or null.
	 */
	public static Long getLongAttribute(Node node, String name) {
		String value = getAttribute(node, name);
		return value == null ? null : Long.valueOf(value);
	}

	/**
	 * @param name
	 * @return
	 */
	public static Long getChildLong(Element parent, String name) {
		String value = getSingleChildText(parent, name);
		return value == null ? null : Long.valueOf(value);
	}

	/**
	 * Makes whole process of obtaining named index slightly shorter.
	 *
	 * @param node
	 *            the node to examine.
	 * @param name
	 *            the name of attribute.
	 * @return the named attribute if it's not null, or null if it is.
	 */
	public static String getAttribute(Node node, String name) {
		// Nodes other than elements have no attribute map, so they yield null here. A present
		// empty attribute yields "".
		NamedNodeMap array = node.getAttributes();
		if (array == null) {
			return null;
		}
		Node item = array.getNamedItem(name);
		if (item == null) {
			return null;
		}
		return item.getNodeValue();
	}

	/**
	 * Parses a document from the given stream.
	 *
	 * @param input
	 *            the stream to parse
	 * @return the parsed document
	 * @throws IOException
	 * @throws SAXException
	 */
	public synchronized Document parseDocument(InputStream input) throws IOException, SAXException {
		// Synchronized because the one builder instance is shared across calls.
		return builder.parse(input);
	}

	/**
	 * @param parent
	 * @param tagName
	 * @return null unless exactly one such child is found
	 */
	public static Element getSingleChild(Element parent, String tagName) {
		List<Element> children = getChildElements(parent, tagName);
		// Several children with the tag are treated the same as none.
		return children.size() == 1 ? children.get(0) : null;
	}

	/**
	 * @param parent
	 * @param tagName
	 * @return null if no single child or no text
	 */
	public static String getSingleChildText(Element parent, String tagName) {
		Node child = getSingleChild(parent, tagName);
		if (child == null) {
			return null;
		}
		NodeList childNodes = child.getChildNodes();
		// Exactly one child node is required, so empty elements, text split across several nodes,
		// and mixed content all give null. An element child yields its null node value.
		return childNodes.getLength() != 1 ? null : childNodes.item(0).getNodeValue();
	}

	/**
	 * @param parent
	 * @param tagName
	 * @return String[] or null if no children
	 */
	public static String[] getChildTexts(Element parent, String tagName) {
		List<Element> children = getChildElements(parent, tagName);
		int size = children.size();
		if (size == 0) {
			return null;
		}
		String[] strings = new String[size];
		for (int i = 0; i < size; i++) {
			NodeList childNodes = children.get(i).getChildNodes();
			// Empty elements leave a null slot, and only the first child node is read. The array
			// follows document order.
			if (childNodes.getLength() > 0) {
				strings[i] = childNodes.item(0).getNodeValue();
			}
		}
		return strings;
	}

}
