package macaddress;

import java.util.LinkedList;

/**
 * Base of the worker tasks that serve a queue of requests (AdvisoryTopic, RouteAnnouncer):
 * requests are enqueued by other threads and taken one by one, in order, by the worker's run().
 * After stop() the taking side gets null, which ends the worker's loop.
 */
public class SubsystemBase
{
	private LinkedList requests = new LinkedList();
	private boolean stopped = false;

	public synchronized void enqueue(Object request)
	{
		if (stopped)
			return;
		requests.addLast(request);
		notifyAll();
	}

	/**
	 * Blocks until a request is there; returns null once stopped.
	 */
	public synchronized Object takeNext()
	{
		while (!stopped && requests.isEmpty())
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the wait with null, the same as stop(), so the worker's loop
				// ends.
				return null;
			}
		}
		if (stopped)
			return null;
		return requests.removeFirst();
	}

	public Object nextMessage()
	{
		return takeNext();
	}

	public synchronized void stop()
	{
		stopped = true;
		// Requests still queued are dropped; enqueue() ignores new ones from now on.
		requests.clear();
		notifyAll();
	}

	public void releaseBase()
	{
		stop();
	}
}
