package subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garridex.synchroflow.synchromq.KernelServer;
import com.garridex.synchroflow.synchromq.TestServer;

import edu.emory.mathcs.backport.java.util.concurrent.CountDownLatch;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;
import event.TimeoutEvent;
import event.TimeoutListener;

/**
 * The timer is the kernel's own subsystem, started once for the whole class, so each test
 * unsubscribes what it subscribed to keep its listeners from firing in later tests.
 */
public class TimerSubscriberTest {
	static TimerSubscriber timer;

	@BeforeClass
	public static void startServer() throws Exception {
		timer = (TimerSubscriber) KernelServer.start()
				.getActiveSubsystem("kernel$timer");
	}

	@AfterClass
	public static void stopServer() {
		TestServer.stop();
	}

	/**
	 * Written on the timer's thread and read by the test thread, hence the atomic count and
	 * volatile delay; the latch opens on the first event only.
	 */
	static class Counter implements TimeoutListener {
		final AtomicInteger count = new AtomicInteger();
		final CountDownLatch first = new CountDownLatch(1);
		volatile long delay;

		public void handle(TimeoutEvent e) {
			delay = e.getTimeout();
			count.incrementAndGet();
			first.countDown();
		}
	}

	@Test
	public void listenerFiresAfterItsDelayAndNotAfterUnsubscribe() throws Exception {
		Counter listener = new Counter();
		long start = System.currentTimeMillis();
		timer.subscribe(300, listener, true);
		assertTrue(listener.first.await(5, TimeUnit.SECONDS));
		// The start time is taken before subscribing, so this shows the first event comes no
		// sooner than the 300 ms delay.
		assertTrue(System.currentTimeMillis() - start >= 300);
		assertEquals(300, listener.delay);

		timer.unsubscribe(300, listener);
		// The 400 ms wait lets any firing under way at unsubscribe end before the baseline; the
		// next 1000 ms spans over three 300 ms periods.
		Thread.sleep(400);
		int count = listener.count.get();
		Thread.sleep(1000);
		assertEquals(count, listener.count.get());
	}

	@Test
	public void keyedListenersShareTheDelayAndUnkeyedOnesRunAlone() throws Exception {
		Counter a = new Counter();
		Counter b = new Counter();
		Counter c = new Counter();
		timer.subscribe(250, a, true);
		timer.subscribe(250, b, true);
		timer.subscribe(250, c, false);
		assertTrue(a.first.await(5, TimeUnit.SECONDS));
		assertTrue(b.first.await(5, TimeUnit.SECONDS));
		assertTrue(c.first.await(5, TimeUnit.SECONDS));

		// removing one keyed listener leaves the other firing on the shared entry
		timer.unsubscribe(250, a);
		Thread.sleep(400);
		int countA = a.count.get();
		int countB = b.count.get();
		Thread.sleep(1000);
		assertEquals(countA, a.count.get());
		assertTrue(b.count.get() > countB);
		// More than one event shows the unkeyed listener repeats.
		assertTrue(c.count.get() > 1);

		timer.unsubscribe(250, b);
		timer.unsubscribe(250, c);
	}

	@Test
	public void unsubscribingOneDelayLeavesTheOtherUnkeyedTimer() throws Exception {
		final AtomicInteger at200 = new AtomicInteger();
		final AtomicInteger at350 = new AtomicInteger();
		// One listener is subscribed under two delays; the event's timeout tells which
		// subscription fired.
		TimeoutListener listener = new TimeoutListener() {
			public void handle(TimeoutEvent e) {
				(e.getTimeout() == 200 ? at200 : at350).incrementAndGet();
			}
		};
		timer.subscribe(200, listener, false);
		timer.subscribe(350, listener, false);
		timer.unsubscribe(350, listener);
		Thread.sleep(500);
		int count200 = at200.get();
		int count350 = at350.get();
		Thread.sleep(1000);
		assertTrue(at200.get() > count200);
		assertEquals(count350, at350.get());
		timer.unsubscribe(200, listener);
	}
}
