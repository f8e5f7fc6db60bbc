package macaddress;

import java.util.ArrayList;

import messaging.Request;

/**
 * Client-side request queue of a session: requests pushed by the connection's reader are queued
 * by dispatchRequest() and handed one by one, in order, to handle(Object) by the thread that runs
 * run(). releaseResources() ends that thread.
 */
public abstract class SessionBase implements Runnable
{
	private ArrayList requests;
	private boolean released = false;

	/**
	 * @param capacity initial capacity of the request queue
	 */
	public SessionBase(int capacity)
	{
		requests = new ArrayList(capacity);
	}

	/**
	 * Handle one dequeued request.
	 */
	public abstract boolean handle(Object obj);

	/**
	 * Queue a request for the dispatch thread; requests after release are dropped.
	 */
	public void dispatchRequest(Request req)
	{
		// The list is both the lock and the monitor shared with run() and releaseResources().
		synchronized (requests)
		{
			if (released)
				return;
			requests.add(req);
			requests.notifyAll();
		}
	}

	/**
	 * The dispatch loop; it returns after releaseResources().
	 */
	public void run()
	{
		while (true)
		{
			Object req = null;
			synchronized (requests)
			{
				// An interrupt is ignored; only a request or releaseResources() ends the wait.
				while (!released && requests.isEmpty())
				{
					try
					{
						requests.wait();
					}
					catch (InterruptedException e)
					{
					}
				}
				if (released)
					return;
				req = requests.remove(0);
			}
			// Called outside the lock, so dispatchRequest() is not blocked while a request is
			// handled.
			handle(req);
		}
	}

	/**
	 * Stop the dispatch thread and drop the queued requests.
	 */
	public void releaseResources()
	{
		synchronized (requests)
		{
			released = true;
			requests.clear();
			requests.notifyAll();
		}
	}
}
