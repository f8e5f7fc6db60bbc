/*
 * A timer callback bound to one queue that triggers its redeliverExpired. timeoutId holds a
 * subscription id for whoever schedules it.
 */
package app.queue;

import event.TimeoutEvent;
import event.TimeoutListener;

/**
 * Removes expired messages from its queue when the timer fires.
 */
public final class ExpiryTask implements TimeoutListener {
	transient AbstractQueue queue;
	long timeoutId = -1L;

	ExpiryTask(AbstractQueue queue) {
		this.queue = queue;
	}

	public AbstractQueue getQueue() {
		return this.queue;
	}

	public long getTimeoutId() {
		return this.timeoutId;
	}

	public void setTimeoutId(long timeoutId) {
		this.timeoutId = timeoutId;
	}

	public void handle(TimeoutEvent event) {
		try {

			// A stopped queue throws QueueException2, which is ignored, so a firing after stop has
			// no effect.
			this.queue.redeliverExpired();
		} catch (QueueException2 e) {
		}
	}

}
