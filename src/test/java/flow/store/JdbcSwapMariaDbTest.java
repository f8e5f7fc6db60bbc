package flow.store;

import static org.junit.Assert.assertEquals;

import app.queue.SwapQueue;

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
		// Two connections with the same last-used time must both stay in a TreeSet. If their
		// ordering called them equal, the second add would be dropped and the set size would be 1.
		ConnectionPool pool = ((JdbcSwap2) ((SwapQueue) queues()).getStore()).pool;
		ConnectionPool.PooledConnection a = pool.new PooledConnection(null);
		ConnectionPool.PooledConnection b = pool.new PooledConnection(null);
		a.setLastUsed(1000L);
		b.setLastUsed(1000L);
		TreeSet set = new TreeSet();
		set.add(a);
		set.add(b);
		assertEquals(2, set.size());
	}
}
