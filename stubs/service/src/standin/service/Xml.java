// Stand-in for the alarm service (which commands real panels and can't be had here): the XML
// helpers it keeps its panel state and builds its SOAP replies with.
package standin.service;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Xml {
	private Xml() {
	}

	static Document parse(byte[] bytes) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setIgnoringComments(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
	}

	static Document newDocument() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	static String name(Node node) {
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		if (parent != null) {
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && (name == null || name.equals(name(n)))) {
					list.add((Element) n);
				}
			}
		}
		return list;
	}

	static Element child(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * The element at a slash separated path of child names below parent, or null.
	 */
	static Element path(Element parent, String path) {
		Element e = parent;
		for (String part : path.split("/")) {
			e = child(e, part);
			if (e == null) {
				return null;
			}
		}
		return e;
	}

	static String text(Element parent, String path) {
		Element e = path(parent, path);
		return e == null ? null : e.getTextContent().trim();
	}

	static int intText(Element parent, String path, int fallback) {
		String t = text(parent, path);
		try {
			return t == null ? fallback : Integer.parseInt(t);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/**
	 * Sets the text of the child element name, creating it when missing.
	 */
	static void set(Element parent, String name, Object value) {
		Element e = child(parent, name);
		if (e == null) {
			e = parent.getOwnerDocument().createElement(name);
			parent.appendChild(e);
		}
		e.setTextContent(String.valueOf(value));
	}

	static Element add(Element parent, String name, Object text) {
		Element e = parent.getOwnerDocument().createElement(name);
		if (text != null) {
			e.setTextContent(String.valueOf(text));
		}
		parent.appendChild(e);
		return e;
	}

	/**
	 * A deep copy of source, renamed to name, appended to parent.
	 */
	static Element copy(Element parent, String name, Element source) {
		Element e = add(parent, name, null);
		if (source != null) {
			for (Node n = source.getFirstChild(); n != null; n = n.getNextSibling()) {
				e.appendChild(parent.getOwnerDocument().importNode(n, true));
			}
		}
		return e;
	}

	static SimpleDateFormat dateFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	static Date date(String text) {
		try {
			return text == null ? null : dateFormat().parse(text);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Elements and their text only: whitespace between child elements is dropped.
	 */
	static void write(StringBuilder out, Element e) {
		out.append('<').append(name(e));
		if (e.hasAttribute("xmlns")) {
			out.append(" xmlns=\"").append(escape(e.getAttribute("xmlns"))).append('"');
		}
		out.append('>');
		List<Element> kids = children(e, null);
		if (kids.isEmpty()) {
			out.append(escape(e.getTextContent()));
		} else {
			for (Element kid : kids) {
				write(out, kid);
			}
		}
		out.append("</").append(name(e)).append('>');
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
