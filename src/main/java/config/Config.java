/*
 * Holds one parsed XML document in static fields and answers key lookups against it. find walks a
 * #-separated key down from the root element one child name at a time, and when asked to create,
 * it appends missing elements. The typed getters go through getString, which trims the element's
 * text, and fall back to the caller's default. The many array getters are aliases for the two
 * getStringArray forms, and each load replaces the root for every caller.
 */
package config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The server's configuration: an XML file whose nested elements are read with keys such as
 * <code>a#b#c</code> for <code>&lt;a&gt;&lt;b&gt;&lt;c&gt;value&lt;/c&gt;&lt;/b&gt;&lt;/a&gt;</code> under the root.
 * One configuration is loaded at a time and the getters are static.
 */
public class Config {
	/**
	 * Shared by all instances and null until a load, so before then lookups find nothing.
	 */
	private static Element root;
	private static String filePath;

	public void loadFile(String path) throws Exception {
		InputStream in = new FileInputStream(path);
		try {
			loadStream(in);
		} finally {
			in.close();
		}
		// Set after loadStream, which clears it, so only file loads record a path; a parse failure
		// leaves the previous root and path unchanged.
		filePath = new File(path).getPath();
	}

	public void loadStream(InputStream in) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		root = doc.getDocumentElement();
		filePath = null;
	}

	public static String getFilePath() {
		return filePath;
	}

	/**
	 * The key excludes the root's name: a#b under <r><a><b>x</b></a></r> returns b, and an empty
	 * key returns the root itself.
	 */
	private static Element find(String key, boolean create) {
		Element current = root;
		if (current == null)
			return null;
		StringTokenizer st = new StringTokenizer(key, "#");
		while (st.hasMoreTokens()) {
			String name = st.nextToken();
			Element next = null;
			// Stops at the first match, so a later sibling with the same name is never reached by
			// a key.
			for (Node n = current.getFirstChild(); n != null && next == null; n = n.getNextSibling()) {
				if (n instanceof Element && n.getNodeName().equals(name))
					next = (Element) n;
			}
			if (next == null) {
				if (!create)
					return null;
				// A created element has no text, so getString on it returns an empty string.
				next = current.getOwnerDocument().createElement(name);
				current.appendChild(next);
			}
			current = next;
		}
		return current;
	}

	public static synchronized boolean exists(String key) {
		return find(key, false) != null;
	}

	public static synchronized String getString(String key, String def) {
		Element e = find(key, false);
		if (e == null)
			return def;
		// getTextContent joins the text of all descendants, so an element with child elements
		// yields their text run together, trimmed only at the ends.
		return e.getTextContent().trim();
	}

	public static String getProperty(String key, String def) {
		return getString(key, def);
	}

	public static String getValue(String key, String def) {
		return getString(key, def);
	}

	public static int getInt(String key, int def) {
		String v = getString(key, null);
		// Empty or unparsable text gives def: " 42 " is trimmed and parses to 42, while "4x"
		// returns def.
		if (v == null || v.length() == 0)
			return def;
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static long getLong(String key, long def) {
		String v = getString(key, null);
		if (v == null || v.length() == 0)
			return def;
		try {
			return Long.parseLong(v);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static boolean getBoolean(String key, boolean def) {
		String v = getString(key, null);
		if (v == null || v.length() == 0)
			return def;
		// Only true, yes (any case) or 1 give true; other non-empty text such as "on" gives false,
		// not def.
		return v.equalsIgnoreCase("true") || v.equals("1") || v.equalsIgnoreCase("yes");
	}

	/** The names of the child elements of key, in file order; empty when there is none. */
	public static synchronized String[] getStringArray(String key) {
		Element e = find(key, false);
		List names = new ArrayList();
		if (e != null) {
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element)
					names.add(n.getNodeName());
			}
		}
		return (String[]) names.toArray(new String[names.size()]);
	}

	public static String[] getSubKeys(String key) {
		return getStringArray(key);
	}

	public static String[] getSubkeys(String key) {
		return getStringArray(key);
	}

	public static String[] getKeys(String key) {
		return getStringArray(key);
	}

	public static String[] listKeys(String key) {
		return getStringArray(key);
	}

	public static String[] getNames(String key) {
		return getStringArray(key);
	}

	/** The value of key split at sep, or def split the same way when key is absent. */
	public static String[] getStringArray(String key, String def, String sep) {
		// def is split only when the key is absent; a present but empty element gives an empty
		// array, and "a, b" split at "," gives a and b, trimmed.
		String v = getString(key, def);
		if (v == null)
			return null;
		StringTokenizer st = new StringTokenizer(v, sep);
		String[] result = new String[st.countTokens()];
		for (int i = 0; i < result.length; i++)
			result[i] = st.nextToken().trim();
		return result;
	}

	public static String[] getStrings(String key, String def, String sep) {
		return getStringArray(key, def, sep);
	}

	public static String[] getTokens(String key, String def, String sep) {
		return getStringArray(key, def, sep);
	}

	public static synchronized void setValue(String key, String value) {
		// Creates every missing element along the path, and does nothing when no document is
		// loaded.
		Element e = find(key, true);
		if (e != null)
			e.setTextContent(value);
	}

	public static synchronized void removeKey(String key) {
		Element e = find(key, false);
		// The root is never removed, so removeKey with an empty key does nothing.
		if (e != null && e != root)
			e.getParentNode().removeChild(e);
	}
}
