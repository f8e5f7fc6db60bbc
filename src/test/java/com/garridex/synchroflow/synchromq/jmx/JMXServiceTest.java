/*
 * Attaches a kernel server's JMX subsystem to a new MBean server. It checks that a bean added
 * through JMXService is registered there, can be read and set through it, and is gone once
 * removed. Beans added at start must already be registered once start(server) has run.
 */
package com.garridex.synchroflow.synchromq.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garridex.synchroflow.synchromq.KernelServer;
import com.garridex.synchroflow.synchromq.TestServer;

public class JMXServiceTest {
	static JMXService jmx;
	static MBeanServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		jmx = (JMXService) KernelServer.start()
				.getActiveSubsystem("kernel$jmx");
		server = MBeanServerFactory.newMBeanServer();
		jmx.start(server);
	}

	@AfterClass
	public static void stopServer() {
		TestServer.stop();
	}

	@Test
	public void mbeanIsRegisteredReadSetAndRemoved() throws Exception {
		ObjectName name = new ObjectName("ServerMonitor:name=kernelq");
		// Only the name and the second argument, read back as CacheSize 50, are checked.
		jmx.addMBean("kernelq", new QueueMBean("kernelq", 50, 1000, "no_change"), MBeanKindEnum.KIND_2);
		assertTrue(server.isRegistered(name));
		assertTrue(jmx.getMBeanNames().contains("ServerMonitor:name=kernelq"));
		assertEquals(new Integer(50), server.getAttribute(name, "CacheSize"));

		// Set through the service by the short name, not the ObjectName, and the MBean server then
		// reads the new value 7.
		jmx.setAttribute("kernelq", "LeftMessage", new Integer(7));
		assertEquals(new Integer(7), server.getAttribute(name, "LeftMessage"));

		jmx.removeMBean("kernelq");
		assertFalse(server.isRegistered(name));
		assertFalse(jmx.getMBeanNames().contains("ServerMonitor:name=kernelq"));
	}

	@Test
	public void threadPoolBeansAddedAtStartAreRegisteredWithTheServer() throws Exception {
		ObjectName name = new ObjectName("ServerMonitor:name=threadpool_TestPOOL");
		assertTrue(server.isRegistered(name));
		// The pool's MaxThreads is read through the MBean server, not from the pool itself.
		assertEquals(new Integer(4), server.getAttribute(name, "MaxThreads"));
	}
}
