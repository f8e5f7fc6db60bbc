package com.garridex.synchroflow.synchromq;

import app.events.MessageAdapter;
import app.events.MessageEvent;
import config.Config;

/**
 * An extension subsystem for the start tests: at its start it prints each kernel subsystem
 * that runs, then prints every subsystem that stops.
 */
public class RecordingExtension extends AbstractSubscriber {
	/**
	 * Runs when the extension starts, which is after the kernel subsystems, so each of them should
	 * be listed.
	 */
	protected void init(Config config) throws ServiceException {
		SubsystemManager manager = SubsystemManager.getInstance();
		String[] kernel = manager.getKernelSubsystems();
		for (int i = 0; i < kernel.length; i++) {
			if (manager.getActiveSubsystem(kernel[i]) != null)
				System.out.println("running " + kernel[i]);
		}
		// Each stopping subsystem raises onError with its key. ESTest reads these "stopped " lines
		// to check the stop order.
		manager.addGlobalListener(new MessageAdapter() {
			public void onError(MessageEvent e) {
				System.out.println("stopped " + e.getKey());
			}
		});
	}

	protected void shutdown() throws ServiceException {
	}
}
