package flow.store;

import org.junit.BeforeClass;

/** The JDBC swap's jobs on PostgreSQL (jdbc:postgresql: URL, bytea columns). */
public class JdbcSwapPostgreSqlTest extends JdbcSwapJobs {
	@BeforeClass
	public static void start() throws Exception {
		// Runs every job of JdbcSwapJobs against this URL, after emptying the tables.
		startServer("postgresql", "jdbc:postgresql://127.0.0.1:5432/synchromq");
	}
}
