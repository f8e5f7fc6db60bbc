package com.garridex.synchroflow.synchromq.jmx;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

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
			System.setOut(old);
		}
		String printed = out.toString();
		assertTrue(printed, printed.contains("<synchromq>"));
		assertTrue(printed, printed.contains("<servername>"));
		assertTrue(printed, printed.contains("kernelsrv"));
		assertTrue(printed, printed.contains("</threadpools>"));
	}
}
