/*
 * Hands out increasing long ids, the first being the clock time in milliseconds when the generator
 * was built.
 */
package app.queue;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicLong;

public class SequenceGenerator
{
	private final AtomicLong counter = new AtomicLong(
			System.currentTimeMillis() );

	public long nextId() {
		return counter.getAndIncrement();
	}
}
