package routing;

import app.cache.CacheItem;
import app.queue.MessageHandler;
import app.queue.QueueSubsystem;
import app.session.ConsumerSession;
import app.session.ProducerSession;
import app.wire.QueryRequest;

import jms.message.JmsMessage;

import messaging.Reply;

import transaction.ConsumerTransaction;
import transaction.ProducerTransaction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.jms.Message;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * The route to one server. Messages for it wait in the local queue proxy$server@node (the
 * "%@server" alias points there); the entry takes them one by one and sends each, with the server
 * as routing key, over one of the routing connections attached to it: the one with the fewest
 * hops, or in turn when round robin is set. A message that no connection takes goes to the
 * unroutable queue. Manual entries are static: they stay when their connections go.
 */
class RouteEntry extends RouteTarget
{
	static Logger log = Logger.getLogger("routing.RouteEntry");

	RoutingSubsystem routing;
	String name;
	boolean manual;
	boolean roundRobin;
	String proxyQueueName;
	ArrayList hops = new ArrayList();
	int next = 0;

	QueueSubsystem queue;
	ConsumerSession receiver = null;
	ProducerTransaction consumer = null;
	Forwarder forwarder = null;
	boolean closed = false;

	RouteEntry(RoutingSubsystem routing, String name, boolean manual, boolean roundRobin)
	{
		this.routing=routing;
		this.name=name;
		this.manual=manual;
		this.roundRobin=roundRobin;
		this.queue=routing.queue;
		// For server "srvB" on node "nodeA" this is "proxy$srvB@nodeA".
		proxyQueueName="proxy$"+name+'@'+routing.getNodeName();
		try {
			// A failure here is only logged; startForwarding then tries to open the queue and logs
			// its own failure.
			if(!queue.queueExists(proxyQueueName)) queue.createQueue(proxyQueueName,(CacheItem)null);
		}
		catch(Exception ex) {
			if(log.isEnabledFor(Priority.WARN)) log.warn(proxyQueueName+": "+ex.getMessage());
		}
		// A manual entry forwards from the start; a dynamic one once its first route is attached.
		if(manual) startForwarding();
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The queue that leads to the server.
	 */
	public String getHost()
	{
		return proxyQueueName;
	}

	/**
	 * True if the server is a neighbour: a live connection reaches it in one hop.
	 */
	public synchronized boolean isDirect()
	{
		for(int i=0;i<hops.size();i++)
		{
			Hop hop=(Hop)hops.get(i);
			// An attached but closed connection does not count.
			if(hop.count==1 && !hop.connection.isClosed()) return true;
		}
		return false;
	}

	boolean isDynamic()
	{
		return !manual;
	}

	synchronized boolean isEmpty()
	{
		// A manual entry is never empty, so it stays when all its hops go.
		return isDynamic() && hops.isEmpty();
	}

	void attach(RoutingConnection connection, int count)
	{
		synchronized(this)
		{
			for(int i=0;i<hops.size();i++)
			{
				Hop hop=(Hop)hops.get(i);
				// A connection counts once per hop count; the same connection with another count
				// is a separate hop.
				if(hop.connection==connection && hop.count==count) return;
			}
			hops.add(new Hop(connection,count));
		}
		// Only the first attach starts forwarding; later calls return early because receiver is
		// set.
		startForwarding();
	}

	synchronized void detach(RoutingConnection connection, int count)
	{
		for(int i=0;i<hops.size();i++)
		{
			Hop hop=(Hop)hops.get(i);
			if(hop.connection==connection && hop.count==count)
			{
				hops.remove(i);
				return;
			}
		}
	}

	synchronized void detachAll(RoutingConnection connection)
	{
		// Walks backwards so a removal does not shift the indices still to visit.
		for(int i=hops.size()-1;i>=0;i--)
		{
			if(((Hop)hops.get(i)).connection==connection) hops.remove(i);
		}
	}

	/**
	 * The next connection to send through, skipping closed ones and those in skip; null if none.
	 */
	synchronized RoutingConnection choose(Set skip)
	{
		int size=hops.size();
		if(roundRobin)
		{
			for(int i=0;i<size;i++)
			{
				// With 3 hops and next=2 the order is 2, 0, 1; picking 0 sets next=1. A next past
				// the end, left by k=size-1 or by detached hops, is folded back by the modulo.
				int k=(next+i)%size;
				Hop hop=(Hop)hops.get(k);
				if(hop.connection.isClosed() || skip.contains(hop.connection)) continue;
				next=k+1;
				return hop.connection;
			}
			return null;
		}
		Hop best=null;
		for(int i=0;i<size;i++)
		{
			Hop hop=(Hop)hops.get(i);
			if(hop.connection.isClosed() || skip.contains(hop.connection)) continue;
			// Strict < keeps the earliest attached hop on ties.
			if(best==null || hop.count<best.count) best=hop;
		}
		return best==null?null:best.connection;
	}

	private void startForwarding()
	{
		synchronized(this)
		{
			// If openReceiver throws, receiver stays null and the next attach tries again.
			if(closed || receiver!=null) return;
			try {
				receiver=queue.openReceiver(proxyQueueName,null,null);
				forwarder=new Forwarder();
				consumer=receiver.createConsumer(false);
				consumer.setAsyncListener(forwarder);
			}
			catch(Exception ex) {
				if(log.isEnabledFor(Priority.WARN)) log.warn(proxyQueueName+": "+ex.getMessage());
			}
		}
	}

	void close()
	{
		synchronized(this)
		{
			// Set under the lock so a later startForwarding does nothing and close runs once.
			if(closed) return;
			closed=true;
		}
		if(forwarder!=null) forwarder.stop();
		// Rollback returns the message in flight to the proxy queue. Both fields are null if
		// forwarding never started; any exception here is ignored.
		try { consumer.rollback(); } catch(Exception ex) {}
		try { receiver.close(); } catch(Exception ex) {}
	}

	/**
	 * Sends the message through the attached connections until one takes it.
	 */
	boolean send(JmsMessage message)
	{
		Set tried=new HashSet();
		RoutingConnection connection;
		while((connection=choose(tried))!=null)
		{
			// Each connection is tried at most once per message; an exception or a reply that is
			// not done moves on to the next.
			tried.add(connection);
			try {
				Reply reply=connection.request(new QueryRequest(0,0,message,true));
				if(reply!=null && reply.isDone()) return true;
			}
			catch(Exception ex) {
			}
		}
		return false;
	}

	void sendUnroutable(JmsMessage message) throws Exception
	{
		// The store's ids of the proxy queue's copy go, as RoutingConnection drops them, so the
		// message is stored anew.
		message.removeProperty("JMS_ILINK_SWAPID");
		message.removeProperty("JMS_ILINK_ASID");
		// Records why the message was not routed, for whoever reads the unroutable queue.
		message.setStringProperty("JMS_ILINK_UR_REASON","no route to "+name);
		ProducerSession session=queue.openSender(RoutingSubsystem.unroutableQueueName,null);
		try {
			ConsumerTransaction tx=session.createProducer();
			tx.send(message);
			tx.commit();
		}
		finally {
			// The session is closed even when send or commit fails; the exception still reaches
			// the Forwarder, which rolls back.
			session.close();
		}
	}

	static class Hop
	{
		RoutingConnection connection;
		int count;

		Hop(RoutingConnection connection, int count)
		{
			this.connection=connection;
			this.count=count;
		}
	}

	// Takes the messages of the proxy queue one at a time, like the routing subsystem's
	// InboundConsumer: each handled message is committed and a fresh consumer is armed.
	private class Forwarder extends MessageHandler
	{
		JmsMessage message=null;
		boolean stopped=false;

		void stop()
		{
			stopped=true;
		}

		public boolean canRun()
		{
			return !stopped;
		}

		public void onMessage(String queueName, Message message)
		{
			if(!stopped) {
				// Holds the one message in flight; the next is only delivered after run arms a
				// fresh consumer.
				this.message=(JmsMessage)message;
				routing.threadPool.submit(this);
			}
		}

		public void onError(Exception ex)
		{
			this.message=null;
		}

		public boolean isLongTask()
		{
			return false;
		}

		public String getPoolName()
		{
			return "RouteConnectionPOOL";
		}

		public String getCategory()
		{
			return new StringBuffer().append("Route messages from ").append(proxyQueueName).toString();
		}

		public void cancel()
		{
			stop();
		}

		public void run()
		{
			if(stopped) return;
			try
			{
				// The server name is the routing key the receiving side routes by.
				message.setRoutingKey(name);
				if(!send(message)) sendUnroutable(message);
				// Committed only once the message was sent or stored as unroutable; before that it
				// stays in the proxy queue.
				consumer.commit();
				if(!stopped)
				{
					consumer=receiver.createConsumer(false);
					consumer.setAsyncListener(this);
				}
			}
			catch(Exception ex)
			{
				if(log.isEnabledFor(Priority.WARN)) log.warn(proxyQueueName+": "+ex.getMessage());
				// Rolling back puts the message back, so the fresh consumer receives it again.
				try { consumer.rollback(); } catch(Exception exx) {}
				if(!stopped)
				{
					try {
						consumer=receiver.createConsumer(false);
						consumer.setAsyncListener(this);
					}
					catch(Exception exx) {
						if(log.isEnabledFor(Priority.WARN)) log.warn(proxyQueueName+": "+exx.getMessage());
					}
				}
			}
		}
	}
}
