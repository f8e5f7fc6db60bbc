package app.queue;

import event.Event;
import event.EventListener2;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * handler bound to a queue session.
 */
public class QueueHandler extends EventListener2
{
	static Logger LOG = Logger.getLogger("queue.QHandler");
	
	/**
	 * queue session.
	 */
	protected ExpiryTask session;
	
	boolean closed;
	
	QueueSubsystem kernelQueue;
	
	/**
	 * queue name.
	 */
	String queueName;
	
	/**
	 * constructor.
	 * @param s queue session.
	 */
	protected QueueHandler(ExpiryTask s)
	{
		session = s;
		queueName = session.getQueue().getName();
		closed = false;
		
		// Looks up the subsystem registered as "kernel$queue"; the cast fails if that subsystem is
		// not a QueueSubsystem.
		kernelQueue = (QueueSubsystem)com.garridex.synchroflow
			.synchromq.SubsystemManager.getInstance()
				.getActiveSubsystem("kernel$queue");
	}

	/**
	 * return the associated queue name.
	 * @return String.
	 */
	public String getQueueName()
	{
		return queueName;
	}	
	
	/**
	 * return the size of the associated queue.
	 * @return long.
	 * @throws ProcessingException thrown if the handler is closed.
	 */
	public long size() throws QueueException2,ProcessingException
	{
		// Fails on a closed handler before touching the session.
		checkOpen();
		return session.getQueue().getSize();
	}
	
	/**
	 * whether this handler is closed or not.
	 * @return boolean.
	 */
	public boolean isClosed()
	{
		return closed;
	}
		/**
		 * closes this queue handler and removes it from the kernel queue.
		 * @throws ProcessingException if the handler is already closed.
		 */
		public void close() throws QueueException2,ProcessingException
		{
			if( LOG.isDebugEnabled() )
			{
				LOG.debug("QHandler being closed");
			}
			// A second close throws ProcessingException, so the listener is removed only once.
			checkOpen();
			try
			{
				// Errors from removal are ignored; the handler is marked closed even if it is
				// still registered.
				kernelQueue.removeQueueListener(queueName,this);
			}catch(Exception e){}
			closed = true;
		}
		
		/**
		 * get close event.
		 */
		public void onEvent(Event evt)
		{
			try
			{
				// Any event closes the handler; the exception thrown when it is already closed is
				// swallowed.
				close();
			}
			catch(Exception ce2){}
		}
		
		protected void checkOpen() throws ProcessingException
		{
			if( isClosed() )
			{
				if( LOG.isEnabledFor(Priority.WARN) )
					LOG.warn("queue handler had been closed!");
				throw new ProcessingException("queue handler had been closed!");
			}
		}
	
}
