// Stand-in server (test code): a tiny result tree that StubServer's MediaWiki API stand-in writes either
// as MediaWiki's XML format (elements, attributes, text) or as its JSON format (formatversion 1:
// attributes as members, text under "*", list elements as arrays, "pages" keyed by page id;
// attributes named "_..." are XML-only).
package uk.co.jalrolix.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Node {
	enum Kind { OBJECT, ARRAY, KEYED }

	final String name;
	final Map<String, String> attrs = new LinkedHashMap<>();
	final List<Node> children = new ArrayList<>();
	String text;
	String textKey = "*";
	Kind kind = Kind.OBJECT;
	String keyAttr;

	/** Attribute names written as JSON numbers. */
	private static final Set<String> NUMERIC = Set.of("pageid", "ns", "id", "width", "height", "length",
			"lastrevid", "revid", "parentid", "toclevel", "level", "_idx");

	Node(String name) {
		this.name = name;
	}

	static Node list(String name) {
		Node n = new Node(name);
		n.kind = Kind.ARRAY;
		return n;
	}

	static Node keyed(String name, String keyAttr) {
		Node n = new Node(name);
		n.kind = Kind.KEYED;
		n.keyAttr = keyAttr;
		return n;
	}

	Node attr(String k, Object v) {
		if (v != null) attrs.put(k, String.valueOf(v));
		return this;
	}

	Node text(String t) {
		text = t;
		return this;
	}

	Node add(Node child) {
		children.add(child);
		return child;
	}

	Node child(String name) {
		for (Node c : children) if (c.name.equals(name)) return c;
		return null;
	}

	String toXml() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>");
		xml(sb);
		return sb.toString();
	}

	private void xml(StringBuilder sb) {
		sb.append('<').append(name);
		for (Map.Entry<String, String> a : attrs.entrySet())
			sb.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue(), true)).append('"');
		if (text != null) sb.append(" xml:space=\"preserve\"");
		if (text == null && children.isEmpty()) {
			sb.append(" />");
			return;
		}
		sb.append('>');
		if (text != null) sb.append(esc(text, false));
		for (Node c : children) c.xml(sb);
		sb.append("</").append(name).append('>');
	}

	String toJson() {
		StringBuilder sb = new StringBuilder();
		json(sb);
		return sb.toString();
	}

	private void json(StringBuilder sb) {
		if (kind == Kind.ARRAY) {
			sb.append('[');
			for (int i = 0; i < children.size(); i++) {
				if (i > 0) sb.append(',');
				children.get(i).json(sb);
			}
			sb.append(']');
			return;
		}
		sb.append('{');
		boolean first = true;
		for (Map.Entry<String, String> a : attrs.entrySet()) {
			if (a.getKey().startsWith("_")) continue; // XML-only attributes such as _idx
			if (!first) sb.append(',');
			first = false;
			str(sb, a.getKey());
			sb.append(':');
			// Only attribute names in NUMERIC whose value is a whole number are written as JSON
			// numbers, and every other attribute becomes a JSON string. MediaWiki's JSON output
			// writes any integer value as a number, so a count such as "size" comes out as a
			// string here.
			if (NUMERIC.contains(a.getKey()) && a.getValue().matches("-?\\d+")) sb.append(a.getValue());
			else str(sb, a.getValue());
		}
		if (text != null) {
			if (!first) sb.append(',');
			first = false;
			str(sb, textKey);
			sb.append(':');
			str(sb, text);
		}
		for (Node c : children) {
			if (!first) sb.append(',');
			first = false;
			if (kind == Kind.KEYED) {
				str(sb, c.attrs.getOrDefault(keyAttr, c.name));
			} else {
				str(sb, c.name);
			}
			sb.append(':');
			c.json(sb);
		}
		sb.append('}');
	}

	static void str(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
					else sb.append(c);
			}
		}
		sb.append('"');
	}

	static String json(String s) {
		StringBuilder sb = new StringBuilder();
		str(sb, s);
		return sb.toString();
	}

	static String esc(String s, boolean attr) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append(attr ? "&quot;" : "\""); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
