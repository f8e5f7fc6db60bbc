/*
 * Keeps an in-memory registry of names bound to serializable objects, mostly queue destinations,
 * plus an alias map that points alias names at bound names. When third-party naming is enabled,
 * every change is mirrored into a NamingService. init binds the static queues and aliases from
 * configuration, then subscribes a temporary queue to the "internal.naming" topic.
 * NamingRequestHandler takes each request message from that queue, runs it on the "JavaNamingPOOL"
 * pool and passes it to a NamingRequestListener. The listener applies lookup, bind, rebind or
 * unbind and, where needed, replies on the message's reply-to queue. shutdown undoes the external
 * bindings and releases the queue resources.
 */
package com.garridex.synchroflow.synchromq.naming;

import I18N.I18NTools;

import app.threadpool.ManagedPool;
import app.threadpool.Pool;

import com.garridex.synchroflow.synchromq.AbstractSubscriber;
import com.garridex.synchroflow.synchromq.ServiceException;
import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.jms.QueueDestination;
import com.garridex.synchroflow.synchromq.jms.MqTemporaryQueue;
import com.garridex.synchroflow.synchromq.jms.MqTemporaryTopic;

import jms.message.ObjectMessageImpl;
import jms.message.TextMessageImpl;

import config.Config;

import request.BindRequest;
import request.LookupRequest;
import request.NamingAdapter;
import request.ObjectRequest;
import request.RebindRequest;
import request.UnbindRequest;

import app.queue.MessageHandler;
import app.queue.QueueSubsystem;
import app.session.ConsumerSession;
import app.session.ProducerSession;
import app.topic.TopicManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.jms.DeliveryMode;
import javax.jms.Message;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

import transaction.ConsumerTransaction;
import transaction.ProducerTransaction;

import util.NameValidator;

public class NamingSubsystem extends AbstractSubscriber {
    static Logger logger = Logger.getLogger("naming.Subsystem");
    Config config = null;
    ManagedPool threadPool = null;
    Pool requestPool = null;
    QueueSubsystem queue = null;
    TopicManager topic = null;
    /**
     * Name of the temporary queue created in init; the receiver and the topic subscription both
     * use it, and shutdown deletes it.
     */
    String connectionId = null;
    ConsumerSession connection = null;
    ConsumerTransaction dispatchSession = null;
    /**
     * Handle returned by subscribeSimple; shutdown passes it to closeConsumer.
     */
    int subscriptionId = 0;

    /**
     * Alias name to target name; lookup follows a single alias step, so an alias that points at
     * another alias is not resolved further.
     */
    Map aliases = Collections.synchronizedMap(new HashMap());
    /**
     * Bound name to object; bindStaticQueues and the bind and rebind requests store
     * QueueDestination values here.
     */
    Map bindings = Collections.synchronizedMap(new HashMap());

    NamingRequestHandler requestHandler = null;
    /**
     * Stays null when third-party naming is disabled or its construction failed; the local maps
     * then work alone.
     */
    NamingService namingService = null;
/**
 * find first name that has key as its alias
 */
private String findAliasKey(String key) {
	// HashMap order decides which alias counts as first when several share the same target.
	Set nameKeys = aliases.keySet();
	Iterator iter = nameKeys.iterator();
	while (iter.hasNext()) {
		String name = (String)iter.next();
		String value = (String) aliases.get(name);
		if (value.equals(key))
			return name;
	}
	return null;
}
/**
 * find all aliases that has key!
 */
private String[] aliasesOf(String key) {
	// Example: with aliases {a->q1, b->q1, c->q2}, aliasesOf("q1") returns a and b in hash order.
	// It returns an empty array, never null, when nothing matches.
	ArrayList list = new ArrayList();
	Set nameKeys = aliases.keySet();
	Iterator iter = nameKeys.iterator();
	while (iter.hasNext()) {
		String name = (String)iter.next();
		String value = (String) aliases.get(name);
		if (value.equals(key))
			list.add(name);
	}

	String[] arr = new String[list.size()];
	return (String[]) list.toArray(arr);	
}
/**
 * remove all alias entry linked with the key.
 */
private void removeAliasesFor(String key) {
	// Removal goes through the key-set iterator, which deletes the map entry; calling
	// aliases.remove inside this loop would make the next call to next() fail.
	Set nameKeys = aliases.keySet();
	Iterator iter = nameKeys.iterator();

	while (iter.hasNext()) {
		String name = (String)iter.next();
		String value = (String) aliases.get(name);
		if (value.equals(key))
			iter.remove();
	}
}
/**
 * bind an object with the given name 
 */
public synchronized void bind(String name, java.io.Serializable object) {
	// The local map is updated first, so the binding exists locally even if the external bind
	// throws. Aliases already pointing at this name are bound externally too; an exception on any
	// of them skips the remaining ones and is only logged.
	bindings.put(name, object);

	if (namingService != null) {
		try {
			namingService.bind(name, object);
			String[] aliasArray = aliasesOf(name);
			if (aliasArray != null && aliasArray.length > 0) {
				for (int n=0; n<aliasArray.length; n++) {
					namingService.bind(aliasArray[n], object);
				}
			}
		} catch (Exception ex) {
			if (logger.isEnabledFor(Priority.ERROR))
			logger.error("Exception:"+ ex.getMessage());
		}
	}
}
/**
 * unbind an object with the given name 
 */
public synchronized void unbind(String name) {
	// An exception while unbinding the name externally skips all alias unbinds; it is logged at
	// debug level only.
	bindings.remove(name);

	// collect the aliases before they are dropped, so they can be unbound too
	String[] aliasArray = aliasesOf(name);
	// remove all aliases for this name
	removeAliasesFor(name);

	if (namingService != null) {
		try {
			namingService.unbind(name);
			if (aliasArray != null && aliasArray.length > 0) {
				for (int n=0; n<aliasArray.length; n++) {
					namingService.unbind(aliasArray[n]);
				}
			}
		} catch (Exception ex) {
			if (logger.isDebugEnabled())
			logger.debug("Exception:"+ ex.getMessage());
		}
	}
}

/**
 * unbind the name bound to the given queue
 */
public synchronized void unbindQueue(String queueName) {
	try {
		// Only the first QueueDestination with a matching queue name is unbound. The method
		// returns at once because unbind has just changed the map this iterator walks.
		Set keys = bindings.keySet();
		Iterator iter = keys.iterator();

		while (iter.hasNext()) {
			String name = (String)iter.next(); 
			Object object = bindings.get(name);
			if (object instanceof QueueDestination) {
				String existName = ((QueueDestination)object).getQueueName();
				if (existName == null || !existName.equals(queueName))
					continue;
				// remove this!
				unbind(name);
				return;
			}
		}
	} catch (Exception ex) {
		if (logger.isEnabledFor(Priority.ERROR))
			logger.error("Exception:"+ ex.getMessage());
		ex.printStackTrace();
	}
}
/**
 * lookup an object with the given name 
 */
private synchronized Serializable lookup(String key) {
	String targetKey = null;

	// Example: with aliases {x->"q@s"}, lookup("x") returns bindings.get("q@s"); a key with no
	// alias entry is looked up directly.
	Object object = aliases.get(key);
	if (object != null) 
		targetKey = (String) object;
	if (targetKey == null)
		targetKey = key;

	return (Serializable)bindings.get(targetKey);
}

/**
 * find name that has the same queue name
 */
private synchronized String  findNameByQueue(QueueDestination queueName) {
	String name = null;

	try {
		Set keys = bindings.keySet();
		Iterator iter = keys.iterator();

		while (iter.hasNext()) {
			 // Matching compares queue name strings, not object identity; the result is null when
			 // no QueueDestination matches.
			 name = (String)iter.next(); 
			Object object = bindings.get(name);
			if (object ==null || !(object instanceof QueueDestination)) 
				continue;
			String existName = ((QueueDestination)object).getQueueName();
			if (existName == null || !existName.equals(queueName.getQueueName())) 
				continue;
			// found it!
			return name;
		}
	} catch (Exception ex) {
		ex.printStackTrace();
	}
	return null;
}
public QueueDestination toQueue(String queueName) throws Exception {
	// StringTokenizer skips empty tokens. "orders@srv1" yields two tokens and passes; "orders",
	// "@srv1" and "a@b@c" are rejected. The whole original string, not the parts, becomes the
	// queue name.
	StringTokenizer tokens = new StringTokenizer(queueName, "@");
	if (tokens.countTokens() != 2)
		throw new Exception(" please specify queue name in the form of <queue>@<server name>!");

	NameValidator.checkQueueName(tokens.nextToken());
	NameValidator.checkServerName(tokens.nextToken());

	return new QueueDestination(queueName);
}
/**
 * bind static queue 
 */
private void bindStaticQueues() {
	// Reads a comma-separated list; each entry is bound under its own full string, and invalid
	// entries are logged and skipped.
	String[] queues = config.getStrings("jndi#staticqueue", null, ",");
	if (queues ==null)
		return;
	for ( int n=0; n<queues.length; n++) {
		try {
			QueueDestination object = toQueue(queues[n]);
			bind(queues[n], object);
		} catch (Exception ex) {
			if (logger.isEnabledFor(Priority.ERROR))
				logger.error("Exception:"+ ex.getMessage());
		}
	}

}
/**
 * put an alias name for name
 */
public synchronized void putAlias(String key, String name) {
	// Only records the mapping; unlike bindAlias, nothing is bound externally here.
	aliases.put(key, name);
}
/**
 * bind alias name to object 
 */
public synchronized void bindAlias(String key) {
	// Example: key "orders" reads "jndi#alias#orders#ref". The alias is stored even when its
	// target is not yet bound, but the external bind only happens if the target resolves now.
	String itemRef = "jndi#alias#"+ key+"#ref";
	String targetKey = config.getString(itemRef, null);

	if (targetKey == null) {
		// ignore this!
		return;
	}
	aliases.put(key, targetKey);
	Serializable object = lookup(targetKey);
	if (object != null && namingService !=null) {
		try {
			namingService.bind(key, object);
		} catch (Exception ex) {
			if (logger.isEnabledFor(Priority.ERROR))
			logger.error("Exception:"+ ex.getMessage());
		}
	}
}
/**
 * bind static alias
 */
private void bindAliases() {
	// Each key returned for "jndi#alias" goes through bindAlias, which reads its ref entry.
	String[] aliasesArr = config.getKeys("jndi#alias");
	if (aliasesArr ==null)
		return;
	for ( int n=0; n<aliasesArr.length; n++) {
		bindAlias(aliasesArr[n]);
	}
}
/**
 * remove alias
 */
public synchronized void removeAlias(String key) {
	if (key ==null)
		return;

	// Only the alias is dropped; the object it pointed at stays bound.
	aliases.remove(key);
	if (namingService != null) {
		try {
			namingService.unbind(key);
		} catch (Exception ex) {
			if (logger.isEnabledFor(Priority.ERROR))
			logger.error("Exception:"+ ex.getMessage());
		}
	}
}
/**
 * recover naming data 
 */

private void rebindAll() throws Exception {
	// Failures binding a name are ignored, but a failure binding one of its aliases propagates and
	// ends the loop.
	Set keys = bindings.keySet();

	Iterator iter = keys.iterator();
	while (iter.hasNext()) {
		String key = (String) iter.next();
		Object object = bindings.get(key);
		
		try {
			namingService.bind(key, object);
		} catch (Exception ex) {
		}
		String[] aliasesArr = aliasesOf(key);
		if (aliasesArr != null && aliasesArr.length > 0) {
			for (int n=0; n<aliasesArr.length; n++) {
				namingService.bind(aliasesArr[n], object);
			}
		}
	}
}
/**
 * unbind all name  
 */

private void unbindAll() throws Exception {

	// Aliases are unbound first, then names. Each failure is swallowed so the rest are still
	// attempted, and the local maps are left for shutdown to clear.
	Set keys = aliases.keySet();
	Iterator iter = keys.iterator();
	while (iter.hasNext()) {
		String key = (String) iter.next();

		try {
			namingService.unbind(key);
		} catch (Exception ex) {
		}
	}

	keys = bindings.keySet();

	iter = keys.iterator();
	while (iter.hasNext()) {
		String key = (String) iter.next();

		try {
			namingService.unbind(key);
		} catch (Exception ex) {
		}
	}
}
protected void init(Config config) throws ServiceException {
	if (logger.isDebugEnabled())
		logger.debug(I18NTools.getString("com.garridex.synchroflow.synchromq", "LOG.3"));

	this.config = config;
	// Defaults to false; when enabled but construction fails, the subsystem continues with local
	// maps only.
	boolean usedJndi = config.getBoolean("jndi#thirdparty#enabled", false);
	if (usedJndi) {
		try {
			namingService = new NamingService(this.config);
		} catch (Exception ex) {
			namingService = null;
			if (logger.isEnabledFor(Priority.ERROR))
				logger.error("Exception:"+ ex.getMessage());
		}
	}

	// The thread pool, queue and topic subsystems must already be active; each result is cast to
	// the type this class uses.
	threadPool = (ManagedPool)SubsystemManager.getInstance().getActiveSubsystem("kernel$threadpool");
	requestPool = threadPool.getPool("JavaNamingPOOL");
	
	queue = (QueueSubsystem)SubsystemManager.getInstance().getActiveSubsystem("kernel$queue");
	topic = (TopicManager)SubsystemManager.getInstance().getActiveSubsystem("kernel$topic");

	// Static queues are bound before aliases so that bindAlias's lookup finds their targets and
	// can bind the aliases externally.
	bindStaticQueues();
	bindAliases();
	try {
		// The order matters: topic, temporary queue, receiver, subscription, then the handler,
		// whose constructor needs the open receiver. Any failure becomes a ServiceException.
		if (!topic.topicExists("internal.naming")) {
			topic.defineTopic("internal.naming");
		}
		connectionId = queue.createTemporaryQueue();
		connection = queue.openReceiver(connectionId, null, null);
		subscriptionId = topic.subscribeSimple("internal.naming", null, false, connectionId);	

		requestHandler = new NamingRequestHandler();

	} catch (Exception ex) {
		if (logger.isEnabledFor(Priority.ERROR))
			logger.error("Exception:"+ ex.getMessage());
		throw new ServiceException(ex.getMessage());
	}
}


protected void shutdown() throws ServiceException {
	if (logger.isDebugEnabled())
		logger.debug(I18NTools.getString("com.garridex.synchroflow.synchromq", "LOG.31"));

	// External names are removed before the naming service shuts down. Each later cleanup step has
	// its own try so one failure does not skip the rest.
	if (namingService != null) {
		try {
			unbindAll();
		} catch (Exception ex) {}

		try {
			namingService.shutdown();
		} catch	(Exception ex) {}
		namingService = null;
	}
	try {
		topic.closeConsumer(subscriptionId);
	} catch (Exception ex) {}

	try {
		if (dispatchSession != null)
			dispatchSession.rollback();
	} catch (Exception ex) {}

	try {
		connection.close();
	} catch (Exception ex) {}

	try {
		queue.forceDeleteQueue(connectionId);
	} catch (Exception ex) {}

	// Cleared last, after all external unbinding has used them.
	aliases.clear();
	bindings.clear();
}

/**
 * Handles one request at a time. onMessage stores the message and submits the handler to the pool.
 * run commits the consumer, creates a fresh one, processes the request and only then re-registers
 * as listener, so the single pendingMessage field is not overwritten mid-request.
 */
private class NamingRequestHandler extends MessageHandler {
	ProducerTransaction session = null;
	ObjectMessageImpl pendingMessage = null;

	NamingRequestHandler() {
		try {
			// A failure here is only logged, leaving the handler without a session and so
			// receiving nothing.
			session = connection.createConsumer(false);
			session.setAsyncListener(this);
		} catch (Exception ex) {
			if (logger.isEnabledFor(Priority.ERROR))
				logger.error("Exception:"+ ex.getMessage());
			ex.printStackTrace();
		}
	}
	public boolean canRun() {
		return true;
	}

	public void onMessage(String subscriptionId, Message message) {

		try {
			// A message of another type throws here, which falls to the catch and resumes
			// listening.
			pendingMessage = (ObjectMessageImpl)message;
			requestPool.submit(this);
		} catch (Exception ex) {
			if (logger.isEnabledFor(Priority.ERROR))
				logger.error("Exception:"+ ex.getMessage());
			pendingMessage = null;
			listenAgain();
		}
	}
	/**
	* drops the current message and listens for the next one
	*/
	private void listenAgain() {
		try {
			// Committing consumes the dropped message; a new consumer and listener then wait for
			// the next one.
			session.commit();
			session = connection.createConsumer(false);
			session.setAsyncListener(this);
		} catch (Exception ex) {
			if (logger.isEnabledFor(Priority.ERROR))
				logger.error("Exception:"+ ex.getMessage());
		}
	}
	public void onError(Exception ex) {}

	/**
	* This is a long running task ?
	*/
	public boolean isLongTask() {
		return false;
	}
	/**
	* which pool used to handle the request.
	*/
	public String getPoolName() {
		return "JavaNamingPOOL";
	}
	/**
	* category of the request
	*/
	public String getCategory() {
		return "Naming subsystem Request handler";
	}
	public void cancel() {
	}
	/**
	* handles the pending request in the pool, then listens for the next one
	*/
	public void run() {
		try {
			// The message is committed before processing, so a request that fails later is not
			// delivered again.
			session.commit();
			session = connection.createConsumer(false);

			ObjectRequest request = (ObjectRequest)pendingMessage.getObject();
			NamingRequestListener listener = new NamingRequestListener();
			// The reply destination comes from the JMS reply-to header and may be null, in which
			// case listeners send no reply.
			listener.setReplyTo((QueueDestination) pendingMessage.getJMSReplyTo()); 
			
			request.accept(listener);
			pendingMessage = null;
			session.setAsyncListener(this);

		} catch (Exception ex) {
			if (logger.isEnabledFor(Priority.ERROR))
				logger.error("Exception:"+ ex.getMessage());
			pendingMessage = null;
			listenAgain();
		}
	}
}

/**
 * Created per request. It applies each request kind to the enclosing registry and, for lookups,
 * binds and rebinds, replies on replyTo.
 */
private class NamingRequestListener extends NamingAdapter  {
	
	QueueDestination replyTo = null;
	
	void setReplyTo(QueueDestination queue) {
		replyTo = queue;
	}
	
	public void onLookup(LookupRequest request) {
		String name = request.getName();

		Serializable value = lookup(name);
		// An unknown name or missing reply queue sends nothing back, so the requester gets no
		// answer.
		if (value == null || replyTo == null)
			return;

		try {
			// A sender is opened per reply and closed after commit; messages are non-persistent
			// with priority 9, the highest JMS priority.
			ProducerSession consumer = queue.openSender(replyTo.getQueueName(), null);
	
			ConsumerTransaction dispatch =consumer.createProducer();

			ObjectMessageImpl message = new ObjectMessageImpl();
			message.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
			message.setJMSDestination(replyTo);
			message.setJMSPriority(9);
			message.setObject(value);
			dispatch.send(message);
			dispatch.commit();
			consumer.close();
		} catch (Exception ex) {
			if (logger.isEnabledFor(Priority.WARN))
				logger.warn("Exception:"+ ex.getMessage());
		}
	}
	
	public void onBind(BindRequest request) {
		String name = request.getName();
		QueueDestination queueName = request.getDestination();
	
		boolean replyRequired = false; 
		String replyString = null;
		try {
			String existName = queueName.getQueueName();
			// Only queues whose names end with this server's name are bound here, e.g.
			// "orders@srv1" on srv1; other requests return without a reply.
			if (!existName.endsWith(SubsystemManager.getInstance().getServerName()))
				return;
	
			replyRequired = true;
	
			// it's my queue
			if (name == null)
				name = existName;
	
			Object object = lookup(name);
	
			if (object != null)
				throw new Exception("Object '"+ name+ "' has already binded!");
	
			bind(name, queueName);
		}catch (Exception ex) {
			// replyString stays null on success, so a reply whose text is null means the bind
			// worked; otherwise it carries the error message.
			replyString = ex.getMessage();
		}

		if (replyRequired && replyTo != null) {
			// reply the message 
			try {
				ProducerSession consumer = queue.openSender(replyTo.getQueueName(), null);
		
				TextMessageImpl message = new TextMessageImpl();
				message.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
				message.setJMSDestination(replyTo);
				message.setJMSPriority(9);
				message.setText(replyString);
				
				ConsumerTransaction dispatch =consumer.createProducer();
				dispatch.send(message);
				dispatch.commit();
	
				consumer.close();
			} catch (Exception ex) {}
		}
	}

	public void onRebind(RebindRequest request) {
		String name = request.getName();
		QueueDestination queueName = request.getDestination();
	
		boolean replyRequired = false; 
		String replyString = null;
		try {
			String existName = queueName.getQueueName();
			if (!existName.endsWith(SubsystemManager.getInstance().getServerName()))
				return;
	
			replyRequired = true;
			// Example: queue "q@s" bound as "old"; a rebind as "new" finds "new" unbound, finds
			// "old" through findNameByQueue, unbinds it and binds "new", which renames the
			// binding.
			Object object = lookup(name);
	
			if (object != null)
				throw new Exception("Object '"+ name+ "' has already binded!");
			existName = findNameByQueue(queueName);
			if (existName != null) {
				object = lookup(existName);
				if (object != null) {
					// it must be the same object class
					if (!object.getClass().equals(queueName.getClass()))
						throw new Exception("Can not rebind a different class!");
					unbind(existName);
				}
			}
	
			bind(name, queueName);
		}catch (Exception ex) {
			replyString = ex.getMessage();
		}

		if (replyRequired && replyTo != null) {
			// reply the message 
			try {
				ProducerSession consumer = queue.openSender(replyTo.getQueueName(), null);
		
				TextMessageImpl message = new TextMessageImpl();
				message.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
				message.setJMSDestination(replyTo);
				message.setJMSPriority(9);
				message.setText(replyString);

				ConsumerTransaction dispatch =consumer.createProducer();
				dispatch.send(message);
				dispatch.commit();
	
				consumer.close();
			} catch (Exception ex) {}
		}
	}
	
	public void onUnbind(UnbindRequest request) {
		String name = request.getName();

		Object object = lookup(name);

		if (object == null)
			return;
		
		// The class must match exactly, so only temporary queues and topics can be removed by
		// request; other objects are ignored silently and no reply is sent.
		if ((object.getClass().equals(MqTemporaryQueue.class)) ||
			(object.getClass().equals(MqTemporaryTopic.class))
		) {
			unbind(name);
		}
	}
}

}
