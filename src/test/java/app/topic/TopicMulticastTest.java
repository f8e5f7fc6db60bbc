/*
 * Runs one multicast topic test between this server (config a) and a MulticastNode child JVM
 * (config b) that subscribes to mc.news and mc.local. The test waits for the child's READY line,
 * publishes to both topics, then collects the child's "GOT" lines until its output ends. Only the
 * mc.news messages should cross, and the local subscriber gets each of them once.
 */
package app.topic;

import static app.topic.TopicFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garridex.synchroflow.synchromq.TestServer;

/**
 * A multicast topic (topics#multicast, 239.255.21.1:21510, TTL 0 so on the loopback interface)
 * between this server (topic-multicast-a.xml) and a second one in another JVM
 * (topic-multicast-b.xml, run by MulticastNode).
 */
public class TopicMulticastTest {

	/**
	 * Static so stopServer can destroy the child if the test fails midway.
	 */
	static Process node;

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.deleteTree(new File("target/topic-swap-mca"));
		TestServer.start("src/test/resources/topic-multicast-a.xml");
	}

	@AfterClass
	public static void stopServer() {
		if (node != null)
			node.destroy();
		TestServer.stop();
	}

	@Test
	public void multicastTopicReachesTheOtherServer() throws Exception {
		String local = subscribe("mc.news", null, false, null);
		// Same java binary and classpath as this JVM; the arguments are the config, the swap
		// directory to clear, and the topics to subscribe.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
				+ File.separator + "java", "-cp", System.getProperty("java.class.path"), MulticastNode.class.getName(),
				"src/test/resources/topic-multicast-b.xml", "target/topic-swap-mcb", "mc.news", "mc.local");
		// Merges stderr into stdout so the single reader drains all of the child's output.
		pb.redirectErrorStream(true);
		node = pb.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(node.getInputStream()));
		String line;
		while ((line = in.readLine()) != null && !line.equals("READY"))
			;
		// If the child exits before READY, line is null and this fails.
		assertEquals("READY", line);

		publish("mc.news", "hello");
		publish("mc.local", "not multicast");
		// "end" makes the node stop reading and halt with status 0, which ends its output stream.
		publish("mc.news", "end");
		StringBuffer got = new StringBuffer();
		while ((line = in.readLine()) != null)
			if (line.startsWith("GOT "))
				got.append(got.length() > 0 ? "," : "").append(line.substring(4));
		assertTrue(node.waitFor() == 0);
		assertEquals("hello,end", got.toString());
		// the sender does not take its own datagrams back
		assertEquals("hello,end", receiveAll(local, 1000));
	}
}
