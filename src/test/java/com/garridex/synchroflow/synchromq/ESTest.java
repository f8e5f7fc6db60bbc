/*
 * Runs the ES launcher in a separate JVM with its output sent to a file, then polls that file for
 * expected text. One test checks the start banner and the kernel subsystems in start order, then
 * sends SIGTERM and expects them stopped in reverse, after "recorder". The other checks that a
 * config whose listener has no port exits with status 255.
 */
package com.garridex.synchroflow.synchromq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The launcher as the README runs it: a separate JVM started with a config file. */
public class ESTest {

	/** Starts ES on the config, its output going to the file. */
	static Process launch(String config, File output) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
				+ File.separator + "java", "-cp", System.getProperty("java.class.path"),
				ES.class.getName(), config);
		pb.redirectErrorStream(true);
		pb.redirectOutput(output);
		return pb.start();
	}

	static List lines(File output) throws Exception {
		// Rereads the whole file on each call, since the child keeps appending to it.
		return Files.readAllLines(output.toPath());
	}

	/**
	 * The do-while checks at least once, so a millis of 0 is a single immediate check, as used
	 * after the child has already printed.
	 */
	static boolean waitFor(File output, String text, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		do {
			if (lines(output).toString().indexOf(text) >= 0)
				return true;
			Thread.sleep(100);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	static List linesStartingWith(File output, String prefix) throws Exception {
		List found = new ArrayList();
		List lines = lines(output);
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.get(i);
			// Keeps the rest of each matching line; for example "running kernel$jms" with prefix
			// "running " gives "kernel$jms".
			if (line.startsWith(prefix))
				found.add(line.substring(prefix.length()));
		}
		return found;
	}

	@Test
	public void startsElevenKernelSubsystemsAndAnExtensionAndStopsInReverseOnSigterm() throws Exception {
		File output = new File("target/start-launch.out");
		Process p = launch("src/test/resources/start-launch.xml", output);
		try {
			assertTrue("no start banner: " + lines(output), waitFor(output, "synchroMQ 4.0I18N.113", 60000));
			assertTrue(waitFor(output, "synchroMQ 4.0I18N.108", 0));
			// This JVM's own kernel subsystem list gives the names and order the child is expected
			// to print.
			List kernel = Arrays.asList(SubsystemManager.getInstance().getKernelSubsystems());
			assertEquals(11, kernel.size());
			assertEquals(kernel, linesStartingWith(output, "running "));

			Thread.sleep(2000); // start() registers the shutdown hook after the banner
			p.destroy(); // SIGTERM: the shutdown hook stops the subsystems
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
			assertTrue(lines(output).toString(), waitFor(output, "I18N.115", 0));
			List stopped = new ArrayList(kernel);
			Collections.reverse(stopped);
			// The extension "recorder" is expected to stop first, before the kernel subsystems in
			// reverse start order.
			stopped.add(0, "recorder");
			assertEquals(stopped, linesStartingWith(output, "stopped "));
		} finally {
			// Forcibly ends the child even when an assertion fails, so it cannot outlive the test.
			p.destroyForcibly();
		}
	}

	@Test
	public void listenerWithoutPortFailsTheStart() throws Exception {
		File output = new File("target/start-noport.out");
		Process p = launch("src/test/resources/start-noport.xml", output);
		try {
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
			assertEquals(255, p.exitValue());
			assertTrue(lines(output).toString(),
					waitFor(output, "Listener port is not set or is a invalid value!", 0));
			assertTrue(waitFor(output, "I18N.116kernel$jmsI18N.117", 0));
		} finally {
			p.destroyForcibly();
		}
	}
}
