/*
 * Runs ParserXML on the kernel server's config file. main must print the parsed document, which is
 * captured by swapping System.out. A value saved with updateElementText must read back unchanged
 * through a new parser. The save test writes to a copy under target, so the resource file is never
 * changed.
 */
package com.garridex.synchroflow.synchromq.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

import org.junit.Test;

public class ParserXMLTest {
	@Test
	public void mainPrintsTheParsedFile() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			ParserXML.main(new String[] { "src/test/resources/kernel-server.xml" });
		} finally {
			// Restored in finally, so a failing main does not leave later output going into the
			// buffer.
			System.setOut(old);
		}
		String printed = out.toString();
		assertTrue(printed, printed.contains("<synchromq>"));
		assertTrue(printed, printed.contains("<servername>"));
		assertTrue(printed, printed.contains("kernelsrv"));
		assertTrue(printed, printed.contains("</threadpools>"));
	}

	@Test
	public void aSavedValueWithAnAmpersandIsReadBack() throws Exception {
		File copy = new File("target/parserxml-save.xml");
		copy.getParentFile().mkdirs();
		Files.copy(new File("src/test/resources/kernel-server.xml").toPath(), copy.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		HashMap values = new HashMap();
		// The ampersand must survive writing and reading back. A second ParserXML is made so the
		// value is read from the file, not from the first parser.
		values.put("servername", "R&D");
		assertTrue(new ParserXML(copy.getPath()).updateElementText("routing", values));
		assertEquals("R&D", new ParserXML(copy.getPath()).getValue("routing", "servername"));
	}
}
