package com.garridex.synchroflow.synchromq;

/** Starts and stops the server in a test as the launcher does: config file, then start(). */
public class TestServer {
	public static SubsystemManager start(String configPath) throws Exception {
		SubsystemManager manager = SubsystemManager.getInstance();
		manager.initFromPath(configPath);
		manager.start();
		return manager;
	}

	public static void stop() {
		SubsystemManager.getInstance().shutdownSoon();
	}
}
