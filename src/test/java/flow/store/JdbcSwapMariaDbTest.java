/*
 * Runs the shared JdbcSwapJobs tests against MariaDB through a jdbc:mysql: URL, and adds two tests
 * of ConnectionPool. The first checks that the pool's ordered set keeps two connections with the
 * same lastUsed as two entries. The second checks that a connection released while handle runs
 * under the pool's lock stays open and is handed out again.
 */
package flow.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import app.queue.SwapQueue;

import java.lang.reflect.Field;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** The JDBC swap's jobs on MariaDB (jdbc:mysql: URL, longblob columns), and the pool's order. */
public class JdbcSwapMariaDbTest extends JdbcSwapJobs {
	@BeforeClass
	public static void start() throws Exception {
		startServer("mariadb", "jdbc:mysql://127.0.0.1:3306/synchromq");
	}

	@Test
	public void poolKeepsConnectionsLastUsedInTheSameMillisecond() throws Exception {
		// The running store's pool is used only to build PooledConnection objects, which wrap no
		// connection here.
		ConnectionPool pool = ((JdbcSwap2) ((SwapQueue) queues()).getStore()).pool;
		ConnectionPool.PooledConnection a = pool.new PooledConnection(null);
		ConnectionPool.PooledConnection b = pool.new PooledConnection(null);
		a.setLastUsed(1000L);
		b.setLastUsed(1000L);
		TreeSet set = new TreeSet();
		set.add(a);
		set.add(b);
		// Two entries: equal timestamps must not make the ordering treat the two connections as
		// duplicates.
		assertEquals(2, set.size());
	}

	@Test
	public void aConnectionReleasedWhileTheTimerRunsIsNotClosed() throws Exception {
		final ConnectionPool pool = new ConnectionPool(url, USER, PASSWORD);
		final ConnectionPool.PooledConnection held = pool.acquire();
		ConnectionPool.PooledConnection second = pool.acquire();
		ConnectionPool.PooledConnection third = pool.acquire();
		// held longer than the timeout; it stays the oldest, so the set's order holds
		held.setLastUsed(0L);
		Field lockField = ConnectionPool.class.getDeclaredField("lock");
		lockField.setAccessible(true);
		Thread release = new Thread() {
			public void run() {
				held.release();
			}
		};
		// With the pool's private lock held, release blocks on it. handle then runs on this
		// thread, which already holds the lock and so reenters it. handle must treat held as in
		// use, and release finishes only after the block ends.
		synchronized (lockField.get(pool)) {
			release.start();
			while (release.getState() != Thread.State.BLOCKED)
				Thread.sleep(10);
			pool.handle(null);
		}
		release.join();
		assertFalse(held.getConnection().isClosed());
		// acquire hands back held, which shows the release returned it to the pool rather than
		// dropping it.
		assertSame(held, pool.acquire());
		held.release();
		second.release();
		third.release();
		pool.close();
	}
}
