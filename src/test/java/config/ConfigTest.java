/*
 * Loads a small XML tree into Config's static state and reads it back by keys that join element
 * names with '#'. Each test loads the same XML first, because setValue and removeKey change the
 * shared tree for whatever reads it next.
 */
package config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class ConfigTest {
	private static final String XML = "<cfg><server><demons>"
			+ "<main><port>7001</port></main><backup><port>7002</port></backup>"
			+ "</demons></server><routing><manualrouting>a, b,c</manualrouting></routing>"
			+ "<auth><enabled>true</enabled></auth></cfg>";

	@Test
	public void readsNestedValuesDefaultsAndChildNames() throws Exception {
		new Config().loadStream(new ByteArrayInputStream(XML.getBytes("UTF-8")));
		assertEquals(7001, Config.getInt("server#demons#main#port", -1));
		// A missing path gives the default passed in.
		assertEquals(-1, Config.getInt("server#demons#other#port", -1));
		assertEquals("x", Config.getString("routing#servername", "x"));
		assertTrue(Config.getBoolean("auth#enabled", false));
		assertTrue(Config.exists("server#demons#backup"));
		assertFalse(Config.exists("server#demons#backup#bindaddress"));
		// Names of the child elements of server#demons, in document order.
		assertArrayEquals(new String[] { "main", "backup" }, Config.getStringArray("server#demons"));
		// A missing key gives an empty array, not null.
		assertEquals(0, Config.getStringArray("extension").length);
		// Splits on commas and trims the spaces, so "a, b,c" gives a, b and c.
		assertArrayEquals(new String[] { "a", "b", "c" },
				Config.getStrings("routing#manualrouting", null, ","));
	}

	@Test
	public void setValueAndRemoveKeyChangeTheTree() throws Exception {
		new Config().loadStream(new ByteArrayInputStream(XML.getBytes("UTF-8")));
		// The elements queues, file and swapdir do not exist yet; setValue creates them.
		Config.setValue("queues#file#swapdir", "data");
		assertEquals("data", Config.getString("queues#file#swapdir", null));
		Config.removeKey("server#demons#main");
		// Removing main leaves backup as the only child.
		assertArrayEquals(new String[] { "backup" }, Config.getStringArray("server#demons"));
	}
}
