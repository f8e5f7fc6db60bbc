package com.garridex.synchroflow.synchromq;

import java.io.File;

/** Starts the server of the kernel tests on kernel-server.xml, with an emptied swap directory. */
public class KernelServer {
	/**
	 * The swap directory is emptied and made again so that no stored messages carry over from an
	 * earlier run.
	 */
	public static SubsystemManager start() throws Exception {
		File swap = new File("target/kernel-swap");
		TestServer.deleteTree(swap);
		swap.mkdirs();
		return TestServer.start("src/test/resources/kernel-server.xml");
	}

}
