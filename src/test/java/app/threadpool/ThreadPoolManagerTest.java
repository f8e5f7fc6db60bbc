/*
 * Starts the kernel test server once for the class and takes its kernel$threadpool subsystem into
 * a shared static field. The tests then check four things: tasks run on the pool they name, and
 * unknown names fall back to "other"; pool statistics appear once JMX is started; shutting down a
 * ConcurrentPool ends its idle workers; and an unknown pool implementation in the config makes
 * start fail. RecordingTask notes the thread it ran on and then signals, and it can hold its
 * worker busy on a gate latch.
 */
package app.threadpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.management.MBeanServerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garridex.synchroflow.synchromq.ServiceException;
import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.KernelServer;
import com.garridex.synchroflow.synchromq.TestServer;
import com.garridex.synchroflow.synchromq.jmx.JMXService;

import config.Config;
import edu.emory.mathcs.backport.java.util.concurrent.CountDownLatch;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;
import entity.Entity;

public class ThreadPoolManagerTest {
	/**
	 * Set once in startServer and shared by every test, so all tests submit into the same running
	 * server's pools.
	 */
	static ThreadPoolManager pools;

	@BeforeClass
	public static void startServer() throws Exception {
		SubsystemManager manager = KernelServer.start();
		pools = (ThreadPoolManager) manager.getActiveSubsystem("kernel$threadpool");
	}

	@AfterClass
	public static void stopServer() {
		TestServer.stop();
	}

	/** Records the thread it ran on; waits on a gate when one is given. */
	static class RecordingTask implements Task {
		final String pool;
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * Null means run returns at once; otherwise the worker stays busy until the gate opens or
		 * 10 s pass.
		 */
		final CountDownLatch gate;
		/**
		 * Written on the pool's worker thread and read on the test thread after done is released.
		 */
		volatile String thread;

		RecordingTask(String pool, CountDownLatch gate) {
			this.pool = pool;
			this.gate = gate;
		}

		public boolean canRun() { return true; }
		public boolean isLongTask() { return false; }
		public String getPoolName() { return pool; }
		public String getCategory() { return "test"; }
		public void cancel() { }

		public void run() {
			// The name is recorded before done counts down, so a successful await always finds
			// thread set.
			thread = Thread.currentThread().getName();
			done.countDown();
			try {
				if (gate != null)
					gate.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		}
	}

	@Test
	public void taskRunsOnItsNamedPoolAndAnUnknownPoolFallsBackToOther() throws Exception {
		RecordingTask named = new RecordingTask("TestPOOL", null);
		pools.submit(named);
		assertTrue(named.done.await(5, TimeUnit.SECONDS));
		// Worker threads are named with their pool's name plus "_WT_", so the prefix shows which
		// pool ran the task.
		assertTrue(named.thread, named.thread.startsWith("TestPOOL_WT_"));

		RecordingTask unknown = new RecordingTask("NoSuchPOOL", null);
		pools.submit(unknown);
		assertTrue(unknown.done.await(5, TimeUnit.SECONDS));
		assertTrue(unknown.thread, unknown.thread.startsWith("other_WT_"));
		// Looking up an unknown name returns the very same pool object as "other".
		assertSame(pools.getPool("other"), pools.getPool("NoSuchPOOL"));
	}

	@Test
	public void poolStatisticsAreGatheredOnceTheManagerIsActivated() throws Exception {
		// the launcher starts JMX, which activates the entity manager's listeners
		((JMXService) SubsystemManager.getInstance().getActiveSubsystem("kernel$jmx"))
				.start(MBeanServerFactory.newMBeanServer());
		// The statistics entity has one child per pool, named after the pool.
		Entity stats = pools.jmxEntity.getChild("TestPOOL");
		CountDownLatch gate = new CountDownLatch(1);
		RecordingTask busy = new RecordingTask("TestPOOL", gate);
		pools.submit(busy);
		try {
			assertTrue(busy.done.await(5, TimeUnit.SECONDS));
			long end = System.currentTimeMillis() + 5000;
			// The running count can trail the task's start, so it is polled every 50 ms for up to
			// 5 s before the final assertion.
			while (((Integer) stats.getProperty("running").getValue()).intValue() != 1
					&& System.currentTimeMillis() < end)
				Thread.sleep(50);
			assertEquals(new Integer(1), stats.getProperty("running").getValue());
		} finally {
			// Opened in finally so the worker is freed even if an assertion fails; otherwise it
			// would stay blocked for up to 10 s.
			gate.countDown();
		}
	}

	@Test
	public void shutdownEndsIdleWorkers() throws Exception {
		ConcurrentPool pool = new ConcurrentPool("ShutPOOL", 2, -1, Thread.NORM_PRIORITY, 120000, 1, 1);
		long end = System.currentTimeMillis() + 5000;
		// Waits up to 5 s for the pool to report two active workers.
		while (pool.getActiveCount() < 2 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		Thread.sleep(100);
		pool.shutdown();
		end = System.currentTimeMillis() + 5000;
		// The pool's thread group counts its live worker threads, which must drop to zero once
		// shutdown ends them.
		while (pool.group.activeCount() > 0 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(0, pool.group.activeCount());
	}

	@Test
	public void anUnknownPoolImplementationFailsTheStart() {
		// The key is set before start so that a fresh manager reads "bogus" as its implementation.
		Config.setValue("threadpools#impl", "bogus");
		try {
			new ThreadPoolManager().start(null);
			fail("impl 'bogus' was accepted");
		} catch (ServiceException expected) {
		} finally {
			// Removed in finally so later starts in the same JVM do not see the bogus
			// implementation.
			Config.removeKey("threadpools#impl");
		}
	}
}
