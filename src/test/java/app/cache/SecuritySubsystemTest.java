package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garridex.synchroflow.synchromq.KernelServer;
import com.garridex.synchroflow.synchromq.TestServer;

import config.Config;

public class SecuritySubsystemTest {
	static SecuritySubsystem security;

	@BeforeClass
	public static void startServer() throws Exception {
		security = (SecuritySubsystem) KernelServer.start()
				.getActiveSubsystem("kernel$security");
	}

	@AfterClass
	public static void stopServer() {
		TestServer.stop();
	}

	/** logs alice in as ConnectionService does: host check, password, then a subject */
	static CacheItem login() throws Exception {
		security.checkLoginHost("alice", "127.0.0.1");
		assertEquals("secret", security.getPassword("alice"));
		return security.createSubject("alice", "JMS", "127.0.0.1");
	}

	@Test
	public void authenticatedUserIsGrantedItsQueueAndRefusedAnother() throws Exception {
		CacheItem subject = login();
		// Grants are checked against the subject's value, not against the CacheItem itself.
		security.grantSenderAccess("orders@kernelsrv", subject.getValue());
		try {
			security.grantSenderAccess("payroll@kernelsrv", subject.getValue());
			fail("payroll was granted");
		} catch (CacheException expected) {
		}
		try {
			security.grantReceiverAccess("orders@kernelsrv", subject.getValue());
			fail("receive on orders was granted");
		} catch (CacheException expected) {
		}
	}

	@Test
	public void unknownUserAndForeignHostAreRefused() throws Exception {
		try {
			security.getPassword("mallory");
			fail("mallory has a password");
		} catch (CacheException expected) {
		}
		try {
			security.checkLoginHost("mallory", "127.0.0.1");
			fail("mallory may log in");
		} catch (CacheException expected) {
		}
		try {
			security.checkLoginHost("alice", "10.1.2.3");
			fail("alice may log in from 10.1.2.3");
		} catch (CacheException expected) {
		}
	}

	@Test
	public void sessionsAreLimitedByTheResourceGroup() throws Exception {
		// The group allows one session at a time: the first check takes it, the second is refused,
		// and releaseSession frees it so the third passes.
		ResourceLimitGroup policy = login().getPolicy();
		policy.checkSessionLimit();
		try {
			policy.checkSessionLimit();
			fail("a second session was allowed");
		} catch (LimitException expected) {
		}
		policy.releaseSession();
		policy.checkSessionLimit();
	}

	@Test
	public void aSubjectWithoutUserGetsTheAnonymousLimits() throws Exception {
		ResourceLimitGroup policy = security.createSubject(null, "JMS", "127.0.0.1").getPolicy();
		assertEquals("public", policy.getName());
	}

	@Test
	public void managementRemovalsRevokeQueueAndTopicGrantsSeparately() throws Exception {
		security.createUserGroup("clerks");
		security.addQueueAccess("clerks", "ledger");
		security.addTopicAccess("clerks", "ledger");
		// Carol's group is written to the config before createUser is called, and her subject is
		// made with no host.
		Config.setValue("auth#users#carol#group", "clerks");
		security.createUser("carol");
		Object carol = security.createSubject("carol", "JMS", null).getValue();
		security.grantSenderAccess("ledger@kernelsrv", carol);
		security.grantAccess("ledger", carol);

		// Removing the topic grant leaves the queue grant of the same name in place.
		security.removeTopicAccess("clerks", "ledger");
		security.grantSenderAccess("ledger@kernelsrv", carol);
		try {
			security.grantAccess("ledger", carol);
			fail("the removed topic grant still holds");
		} catch (CacheException expected) {
		}

		// Here the queue grant is removed by its qualified name, and below, for vault, by its bare
		// name; both forms revoke it.
		security.removeGroupEntry("clerks", "ledger@kernelsrv");
		try {
			security.grantSenderAccess("ledger@kernelsrv", carol);
			fail("the removed queue grant still holds");
		} catch (CacheException expected) {
		}

		// management adds and removes a queue grant by its bare name
		security.addQueueAccess("clerks", "vault");
		security.grantSenderAccess("vault@kernelsrv", carol);
		security.removeGroupEntry("clerks", "vault");
		try {
			security.grantSenderAccess("vault@kernelsrv", carol);
			fail("the queue grant removed by its bare name still holds");
		} catch (CacheException expected) {
		}
	}
}
