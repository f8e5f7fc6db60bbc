package flow.store;

import org.junit.BeforeClass;

/** The JDBC swap's jobs on MariaDB (jdbc:mysql: URL, longblob columns). */
public class JdbcSwapMariaDbTest extends JdbcSwapJobs {
	@BeforeClass
	public static void start() throws Exception {
		startServer("mariadb", "jdbc:mysql://127.0.0.1:3306/synchromq");
	}
}
