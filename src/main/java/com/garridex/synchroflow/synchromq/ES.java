package com.garridex.synchroflow.synchromq;

import java.lang.management.ManagementFactory;
import java.util.Map;

import com.garridex.synchroflow.synchromq.jmx.JMXService;

/**
 * The server's launcher: loads the config file named on the command line, starts the kernel
 * and JMX, and runs until the process is stopped.
 */
public class ES {
	/** Ports for demon names that take precedence over the config file; null when none. */
	public static Map portMap = null;

	public static void main(String[] args) throws Exception {
		// Exits with status 1 when no config file is named.
		if (args.length < 1) {
			System.err.println("Usage: java com.garridex.synchroflow.synchromq.ES <config file>");
			System.exit(1);
		}
		SubsystemManager manager = SubsystemManager.getInstance();
		manager.initFromPath(args[0]);
		manager.start();
		((JMXService) manager.getActiveSubsystem("kernel$jmx"))
				.start(ManagementFactory.getPlatformMBeanServer());
		// Joining its own thread never returns, so the process runs until it is killed.
		Thread.currentThread().join();
	}
}
