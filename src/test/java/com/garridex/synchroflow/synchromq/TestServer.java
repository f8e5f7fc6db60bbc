package com.garridex.synchroflow.synchromq;

import java.io.File;

/** Starts and stops the server in a test as the launcher does: config file, then start(). */
public class TestServer {
	/**
	 * The manager is a process-wide singleton, so every test in one JVM shares it. The config is
	 * loaded before start().
	 */
	public static SubsystemManager start(String configPath) throws Exception {
		SubsystemManager manager = SubsystemManager.getInstance();
		manager.initFromPath(configPath);
		manager.start();
		return manager;
	}

	public static void stop() {
		SubsystemManager.getInstance().shutdownSoon();
	}

	/** Deletes a file or a directory with all it holds, such as a test's swap directory. */
	public static void deleteTree(File f) {
		File[] children = f.listFiles();
		// listFiles gives null for a plain file or a missing path; then only f itself is deleted.
		// A failed delete is ignored.
		for (int i = 0; children != null && i < children.length; i++)
			deleteTree(children[i]);
		f.delete();
	}
}
