/*
 * Implements a queue on top of a MessageCache that holds message bodies and a MessageSwap that
 * holds persistent copies, with a SwapList of SwapKeys tracking pending and dispatched entries.
 * Each transaction id maps to a MessageList in transactions. A write transaction buffers Messages
 * through dispatch, and commit stores them all or none. A read transaction collects the keys that
 * receive or asyncReceive handed out, and commit or acknowledge discards them. Receivers pick keys
 * under commitLock and wait on it. Write commits over the priority limit wait on ackLock. Async
 * handlers with nothing to receive are parked in timeouts until processTimeouts retries them.
 * start must run first, because transactions and swapList are created there.
 */
package app.queue;

import I18N.I18NTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.jms.JMSException;
import javax.jms.Message;

import expr.Selector2;

import macaddress.MessageList;
import macaddress.SwapList;
import macaddress.TransactionMap;

import app.threadpool.Pool;
import app.throttle.ThrottleBase;
import event.TimeoutEvent;
import event.TimeoutListener;
import flow.store.MessageCache;
import flow.store.MessageSwap;
import flow.store.SwapKey;
import redelivery.RedeliveryCounter;
import subscription.TimerSubscriber;
import transaction.TxRef;
import app.threadpool.Task;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class DefaultQueue extends AbstractQueue {
	static Logger log = Logger.getLogger("queue.Default");
	MessageCache store;
	MessageSwap swap;
	SwapList swapList;
	/**
	 * Receivers scan and mark keys under this lock and wait on it. It is notified after a write
	 * commit, a read rollback and stop.
	 */
	final Object commitLock;
	/**
	 * Write commits wait here while the queue is over its priority limit. It is notified by read
	 * commits, rollbacks and acknowledge.
	 */
	final Object ackLock;
	/**
	 * Stays null until start. It maps transaction ids to MessageLists, which hold Messages for
	 * writes and SwapKeys for reads.
	 */
	TransactionMap transactions;
	/**
	 * Parked async handlers keyed by the requestId that add returns. It is also the monitor that
	 * orders parking against processTimeouts.
	 */
	final TransactionMap timeouts;
	int pendingCount;
	long timeout;
	boolean running;
	RedeliveryCounter sequencer;
	TimerSubscriber timer;
	Pool executor;
	Pool pool;
	/**
	 * Grows by the batch size of each successful write commit, so it counts messages stored, not
	 * messages delivered.
	 */
	long dispatched;
	/**
	 * Gives each stored message a fresh id, which is passed to swap.createEntry.
	 */
	SequenceGenerator clock;

	public DefaultQueue(MessageCache store, MessageSwap swap, long timeout, TimerSubscriber timer, Pool executor,
			Pool pool) {
		this.store = store;
		this.swap = swap;
		this.swapList = null;
		this.commitLock = new Object();
		this.ackLock = new Object();
		this.transactions = null;
		this.pendingCount = 0;
		this.timeouts = new TransactionMap(100);
		this.running = false;
		this.sequencer = new RedeliveryCounter();
		this.timeout = timeout;
		this.timer = timer;
		this.executor = executor;
		this.pool = pool;
		this.dispatched = 0L;
		this.clock = new SequenceGenerator();
	}

	public MessageCache getStore() {
		return this.store;
	}

	/**
	 * Before start swapList is null, so only the reference count reaches the listener. Once
	 * started, the current depth is pushed as well.
	 */
	public void setListener(ThrottleBase listener) {
		super.setListener(listener);

		if (listener != null && this.swapList != null) {
			listener.setQueueDepth(this.swapList.size());
		}
	}

	/**
	 * Only switches between modes 1 and 2. For example, a queue set to 2 turns a message with mode
	 * 1 into 2, and any other combination is left as it is. A failure is logged, and the message
	 * is then stored in its original mode.
	 */
	private void applyDeliveryMode(Message message) {
		try {
			int currentMode = message.getJMSDeliveryMode();

			if (this.deliveryMode == 2 && currentMode == 1) {
				message.setJMSDeliveryMode(2);
			} else if (this.deliveryMode == 1 && currentMode == 2) {
				message.setJMSDeliveryMode(1);
			}
		} catch (Exception e) {
			if (log.isEnabledFor(Priority.WARN)) {
				log.warn("Set message persistence error", e);
			}

			e.printStackTrace();
		}
	}

	/**
	 * Stores the message in swap and cache and lists it as pending.
	 * 
	 * @return the key of the stored message, or null if storing failed
	 */
	private SwapKey storeMessage(Message message, long id) {
		// Forcing is skipped on a transacted queue, because its keys are made non-persistent just
		// below anyway.
		if (!this.transacted && this.deliveryMode != 0) {
			this.applyDeliveryMode(message);
		}

		SwapKey key = this.swap.createEntry(this.getName(), message, id);

		// A non-persistent key is never written to or removed from the swap, by this method or by
		// discardMessage.
		if (this.transacted) {
			key.setPersistent(false);
		}

		try {
			if (key.isPersistent()) {
				this.swap.updateMessage(key, message);
			}

			this.store.store(key, message);
			// The key is added to the list last, so a receiver can only see it once its message is
			// in the cache.
			this.swapList.add(key);
		} catch (Exception e) {
			if (log.isEnabledFor(Priority.ERROR)) {
				log.error(I18NTools.getString("com.garridex.synchroflow.synchromq", "LOG.5") + this.name, e);
			}

			this.swapList.remove(key);

			try {
				this.swap.removeMessage(key);
				this.store.remove(key);
			} catch (Exception removeError) {
				if (log.isEnabledFor(Priority.WARN)) {
					log.warn("remove message from swap error", removeError);
				}
			}

			// A null result tells commit to stop and to undo the earlier keys of the batch.
			key = null;
		}

		return key;
	}

	/**
	 * The key leaves the list first, so it is no longer offered to receivers even if removal from
	 * the cache or swap fails. In that case the result is false.
	 */
	private boolean discardMessage(SwapKey key) {
		boolean success = true;
		this.swapList.remove(key);

		try {
			this.store.remove(key);

			if (key.isPersistent()) {
				this.swap.removeMessage(key);
			}
		} catch (Exception e) {
			if (log.isEnabledFor(Priority.ERROR)) {
				log.error(I18NTools.getString("com.garridex.synchroflow.synchromq", "LOG.51") + this.name, e);
			}

			success = false;
		}

		return success;
	}

	/**
	 * Type 1 is a write transaction and type 0 a read transaction. The id comes from adding an
	 * empty MessageList.
	 */
	private TxRef newTxRef(int type) {
		int txId = this.transactions.add(new MessageList());
		return new TxRef(type, txId);
	}

	public void start() throws QueueException2 {
		if (this.running) {
			throw new QueueException2("queue is alrady running");
		}

		// A fresh map is made on each start, so handles from an earlier run fail as "Invalid
		// transaction" in receive.
		this.transactions = new TransactionMap(1000, 64);

		try {
			// A non-transacted queue reloads keys already held in the swap under its name. A
			// transacted queue always starts empty.
			if (!this.transacted && this.swap.hasQueue(this.getName())) {
				this.swapList = new SwapList(this.swap.listQueueKeys(this.getName()));
			} else {
				this.swapList = new SwapList();
			}

			this.running = true;
		} catch (Exception e) {
			if (log.isEnabledFor(Priority.ERROR)) {
				log.error("start queue error", e);
			}

			throw new QueueException2("swap.getAllPersistentMessagesSwapIdFromSwap : " + e);
		}
	}

	public void stop() throws QueueException2 {
		if (!this.running) {
			throw new QueueException2("queue is not running");
		}

		// running is cleared before notifying, so woken receivers see the stop and throw instead
		// of waiting again.
		this.running = false;
		this.store.clear();

		synchronized (this.commitLock) {
			this.commitLock.notifyAll();
		}

		// Each parked handler is retried, and because running is now false, asyncReceive reports
		// an error to it.
		this.processTimeouts();
	}

	public boolean isRunning() {
		return this.running;
	}

	public Object beginWrite() throws QueueException2 {
		if (!this.running) {
			throw new QueueException2("queue is not running");
		}

		return this.newTxRef(1);
	}

	public Object beginRead() throws QueueException2 {
		if (!this.running) {
			throw new QueueException2("queue is not running");
		}

		return this.newTxRef(0);
	}

	public void commit(Object transaction) throws QueueException2 {
		if (!this.running) {
			throw new QueueException2("queue is not running");
		}

		TxRef txRef = (TxRef) transaction;
		boolean success = true;
		int txId = txRef.getTxId();
		// An unknown handle gives null here. Only the removal and the depth update below then run,
		// and no error is raised.
		MessageList txMessages = (MessageList) this.transactions.get(txId);

		if (txMessages != null && txMessages.size() > 0) {
			if (txRef.getType() == 1) {
				// wait until acknowledgements free enough room in the queue
				if (this.priority > 0 && this.swapList.size() + txMessages.size() > this.priority) {
					// The limit is rechecked after each wake-up, because one notify may not free
					// enough room. For example, with priority 10, a depth of 8 and a batch of 3,
					// the sum is 11, so the commit waits until an acknowledge brings the depth to
					// 7.
					synchronized (this.ackLock) {
						while (this.swapList.size() + txMessages.size() > this.priority) {
							try {
								this.ackLock.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}

					if (txMessages.size() == 0) {
						return;
					}
				}

				SwapKey key = null;
				int size;
				ArrayList storedKeys;

				synchronized (txMessages) {
					size = txMessages.size();
					storedKeys = new ArrayList(size);
					Iterator iterator = txMessages.iterator();

					while (iterator.hasNext()) {
						Message message = (Message) iterator.next();
						// Each message gets its own clock id. The first failure stops the loop
						// with key set to null.
						key = this.storeMessage(message, this.clock.nextId());

						if (key == null) {
							break;
						}

						storedKeys.add(key);
					}
				}

				// Since the batch is non-empty, a non-null key here means every message in it was
				// stored.
				if (key != null) {
					success = true;

					if (this.listener != null) {
						this.listener.recordSize(size);
					}

					this.dispatched += size;

					// Wakes blocked receive calls. processTimeouts then offers the new messages to
					// parked async handlers.
					synchronized (this.commitLock) {
						this.commitLock.notifyAll();
					}

					this.processTimeouts();
				} else {
					success = false;

					// Keys stored earlier in the failed batch are discarded, so the queue keeps
					// none of it.
					for (int i = 0; i < storedKeys.size(); ++i) {
						this.discardMessage((SwapKey) storedKeys.get(i));
					}
				}

				storedKeys.clear();
			} else {
				// Each key taken by this read transaction is removed from the queue. The first
				// failure stops the loop, and commit throws after the transaction is dropped.
				int removedCount = 0;
				synchronized (txMessages) {
					Iterator iterator = txMessages.iterator();

					while (iterator.hasNext()) {
						SwapKey key = (SwapKey) iterator.next();
						success = this.discardMessage(key);
						if (!success) {
							break;
						}

						++removedCount;
					}
				}

				if (success && this.listener != null) {
					this.listener.recordDuration(removedCount);
				}

				// Depth has shrunk, so write commits waiting for room are woken.
				synchronized (this.ackLock) {
					this.ackLock.notifyAll();
				}
			}

			// The transaction is dropped even when commit then throws, so the handle cannot be
			// committed twice.
			txMessages.clear();
			this.transactions.remove(txId);
		} else {
			this.transactions.remove(txId);
		}

		if (this.listener != null) {
			this.listener.setQueueDepth(this.swapList.size());
		}

		if (!success) {
			throw new QueueException2("internal commit FAILED");
		}
	}

	public void rollback(Object transaction, boolean markRedelivered) throws QueueException2 {
		if (!this.running) {
			throw new QueueException2("queue is not running");
		}

		TxRef txRef = (TxRef) transaction;
		int txId = txRef.getTxId();
		MessageList txMessages = (MessageList) this.transactions.get(txId);

		if (txMessages != null) {
			// Only read transactions touch the queue here. A write batch was never stored, so
			// clearing its list is enough.
			if (txRef.getType() == 0) {
				Iterator iterator = txMessages.iterator();

				while (iterator.hasNext()) {
					SwapKey key = (SwapKey) iterator.next();
					// Clearing dirty and requeueing makes the key pending again, visible to
					// receivers and to expiry.
					key.setDirty(false);
					this.swapList.requeue(key);

					if (markRedelivered) {
						try {
							Message message = this.store.fetch(key);
							// The sequencer builds the redelivered form of the message. It
							// replaces the persistent copy in the swap and the cached copy.
							Message processed = this.sequencer.process(message, null);

							if (key.isPersistent()) {
								this.swap.removeMessage(key);
								this.swap.updateMessage(key, processed);
							}

							this.store.store(key, processed);
						} catch (Exception e) {
							if (log.isEnabledFor(Priority.WARN)) {
								log.warn("rollback failed.", e);
							}

							throw new QueueException2("rollback failed. Exception: " + e.getMessage());
						}
					}
				}

				// Requeued keys can now be taken, so blocked receivers and parked handlers are
				// given another try.
				synchronized (this.commitLock) {
					this.commitLock.notifyAll();
				}

				this.processTimeouts();
			}

			txMessages.clear();
			this.transactions.remove(txId);

			synchronized (this.ackLock) {
				this.ackLock.notifyAll();
			}
		}
	}

	/**
	 * Discards every message that is not in use and whose time is past.
	 */
	public void redeliverExpired() throws QueueException2 {
		if (!this.running) {
			throw new QueueException2("queue is not running");
		}

		// Expired keys are collected first and discarded afterwards, so swapList is not changed
		// while it is being iterated.
		ArrayList expired = new ArrayList();
		long now = System.currentTimeMillis();

		for (Iterator iterator = this.swapList.iterator(); iterator.hasNext();) {
			SwapKey key = (SwapKey) iterator.next();

			// An expiration of zero or less means the message never expires. Dirty keys are
			// skipped because they belong to an open read transaction.
			if (key.getExpiration() > 0L && key.getExpiration() < now && !key.isDirty()) {
				expired.add(key);
			}
		}

		for (int i = 0; i < expired.size(); ++i) {
			this.discardMessage((SwapKey) expired.get(i));
		}

		expired.clear();
	}

	void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public long getTimeout() throws QueueException2 {
		if (!this.running) {
			throw new QueueException2("queue is not running");
		}

		return this.timeout;
	}

	public long getSize() throws QueueException2 {
		if (!this.running) {
			throw new QueueException2("queue is not running");
		}

		return this.swapList.size();
	}

	public Message receiveNoWait(Object transaction) throws QueueException2 {
		Message message = null;

		try {
			message = this.receive(transaction, null, -1L);
		} catch (DeliveryException e) {
			if (log.isEnabledFor(Priority.ERROR)) {
				log.error("get message failed.", e);
			}
		}

		return message;
	}

	public Message receive(Object transaction, Selector2 selector) throws QueueException2 {
		Message message = null;

		try {
			message = this.receive(transaction, selector, -1L);
		} catch (DeliveryException e) {
			if (log.isEnabledFor(Priority.ERROR)) {
				log.error("get message failed.", e);
			}
		}

		return message;
	}

	public Message receive(Object transaction, long timeout) throws QueueException2, DeliveryException {
		return this.receive(transaction, null, timeout);
	}

	/**
	 * A negative timeout waits without limit, zero returns at once.
	 */
	public Message receive(Object transaction, Selector2 selector, long timeout)
			throws QueueException2, DeliveryException {
		if (!this.running) {
			throw new QueueException2("queue is not running");
		}

		TxRef txRef = (TxRef) transaction;
		long startTime = 0L;

		// The start time is only needed for a positive timeout, where it gives the remaining wait.
		if (timeout > 0L) {
			startTime = System.currentTimeMillis();
		}

		Message message = null;
		SwapKey key = null;

		while (message == null) {
			// The transaction is checked again on each pass, so a handle that was committed or
			// rolled back during a wait fails on the next pass.
			int txId = txRef.getTxId();

			if ((MessageList) this.transactions.get(txId) == null) {
				throw new QueueException2("Invalid transaction");
			}

			try {
				// Scanning and marking under one lock keeps two receivers from taking the same
				// key.
				synchronized (this.commitLock) {
					Iterator iterator = this.swapList.iterator();

					while (iterator.hasNext()) {
						SwapKey candidate = (SwapKey) iterator.next();
						key = candidate;

						// Without a selector the first key from the iterator is taken. With a
						// selector each candidate's message is fetched and tested.
						if (selector == null) {
							break;
						}

						message = this.store.fetch(candidate);

						if (selector.matches(message)) {
							break;
						}

						message = null;
						key = null;
					}

					if (key != null) {
						// A dirty, dispatched key leaves the pending set and is skipped by
						// redeliverExpired until it is acknowledged or requeued.
						key.setDirty(true);
						this.swapList.markDispatched(key);

						if (message == null) {
							message = this.store.fetch(key);
						}
					} else if (timeout == 0L) {
						break;
					} else {
						if (timeout < 0L) {
							try {
								this.commitLock.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							// For example, with a timeout of 500 ms and 200 ms already gone, the
							// wait is at most 300 ms. Once 500 ms have passed, DeliveryException
							// is thrown.
							long remaining = timeout - (System.currentTimeMillis() - startTime);

							if (remaining <= 0L) {
								throw new DeliveryException("timeout occurred");
							}

							try {
								this.commitLock.wait(remaining);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						// Catches a stop that happened during the wait, since stop notifies
						// commitLock.
						if (!this.running) {
							throw new QueueException2("queue is not running");
						}
					}
				}

				// The key is recorded in the transaction outside commitLock. If the transaction
				// has vanished by then, the key goes back to pending before the error.
				if (key != null) {
					int currentTxId = txRef.getTxId();
					MessageList txMessages = (MessageList) this.transactions.get(currentTxId);

					if (txMessages != null) {
						txMessages.add(key);
					} else {
						key.setDirty(false);
						this.swapList.requeue(key);

						throw new QueueException2("Invalid transaction");
					}
				}
			} catch (Exception e) {
				if (log.isEnabledFor(Priority.ERROR)) {
					log.error("Exception occured in getting message.", e);
				}

				// DeliveryException passes through unchanged. Any other exception, including
				// QueueException2, is logged and wrapped in a new QueueException2.
				if (e instanceof DeliveryException) {
					throw (DeliveryException) e;
				}

				throw new QueueException2("Exception occured in getting message: " + e.getMessage());
			}
		}

		if (message != null) {
			try {
				// The key's string form travels with the message, so getMessageId and acknowledge
				// can find it later.
				message.setStringProperty("JMS_ILINK_ASID", key.toString());
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}

		return message;
	}

	/**
	 * Delivers a message to the handler, or registers the handler as waiting
	 * when no message is available.
	 */
	public void asyncReceive(MessageHandler handler) {
		// A handler that cannot run is dropped silently and is not parked.
		if (!handler.canRun()) {
			return;
		}

		if (!this.running) {
			handler.onError(new QueueException2("queue is not running"));

			return;
		}

		Selector2 selector = handler.getSelector();
		Message message = null;
		SwapKey key = null;
		// The payload must be a handle from beginRead.
		TxRef txRef = (TxRef) handler.getPayload();
		int txId = txRef.getTxId();
		MessageList txMessages = (MessageList) this.transactions.get(txId);

		if (txMessages == null) {
			handler.onError(new QueueException2("Invalid transaction"));

			return;
		}

		// The look and the parking below hold the timeouts lock, so a commit's processTimeouts
		// cannot pass between them and leave the handler parked beside a pending message.
		synchronized (this.timeouts) {
		try {
			synchronized (this.commitLock) {
				// With a selector, every key from the list's iterator is tested against its
				// message. Without one, the head of the pending set is polled.
				if (selector != null) {
					Iterator iterator = this.swapList.iterator();

					while (iterator.hasNext()) {
						key = (SwapKey) iterator.next();
						message = this.store.fetch(key);

						if (selector.matches(message)) {
							break;
						}

						key = null;
						message = null;
					}
				} else if (!this.swapList.getPending().isEmpty()) {
					key = (SwapKey) this.swapList.pollPending();
				}

				if (key != null) {
					key.setDirty(true);
					this.swapList.markDispatched(key);

					if (message == null) {
						message = this.store.fetch(key);
					}

					try {
						message.setStringProperty("JMS_ILINK_ASID", key.toString());
					} catch (JMSException e) {
					}
				}
			}
		} catch (Exception e) {
			if (log.isEnabledFor(Priority.ERROR)) {
				log.error("Exception occured in getting message.", e);
			}

			handler.onError(new QueueException2("Exception ocurred: " + e.getMessage()));

			return;
		}

		if (key != null) {
			if (txMessages != null) {
				txMessages.add(key);
				// The handler gets the key string as the message id to acknowledge.
				handler.onMessage(key.toString(), message);
			} else {
				key.setDirty(false);
				this.swapList.requeue(key);
				handler.onError(new QueueException2("Invalid transaction"));

				return;
			}
		} else {
			// Nothing matched, so the handler is parked and waits for the next processTimeouts or
			// its timeout.
			int requestId = this.timeouts.add(handler);
			long ttl = handler.getTtl();

			// A ttl of zero or less schedules no timer, so the handler waits until a commit,
			// rollback or stop retries it.
			if (ttl > 0L) {
				long now = System.currentTimeMillis();
				// The park time becomes the delivery id. For example, a handler parked at time T
				// with a ttl of 5000 gets onTimeout(T, requestId) after 5000 ms, and it fails then
				// only if it still carries T.
				handler.setDeliveryId(now);
				TimeoutTask task = new TimeoutTask(now, ttl, requestId);
				this.timer.subscribe(ttl, task, true);
			}
		}
		}
	}

	public void cancelWaiting(MessageHandler handler) {
		// If the handler is not parked, nothing changes. A timer still scheduled for it later
		// finds no matching handler.
		int index = this.timeouts.indexOf(handler);

		if (index != -1) {
			this.timeouts.remove(index);
		}
	}

	public void onTimeout(long deliveryId, int requestId) {
		// After stop, timeouts are ignored, because stop already retried every parked handler.
		if (!this.running) {
			return;
		}

		MessageHandler handler = (MessageHandler) this.timeouts.get(requestId);

		// The delivery id check keeps a late timer from failing a different handler stored under
		// the same requestId.
		if (handler != null && deliveryId == handler.getDeliveryId()) {
			this.timeouts.remove(requestId);
			handler.onError(new DeliveryException("timout occurred"));
		}
	}

	/**
	 * Gives every waiting handler another receive attempt.
	 */
	private void processTimeouts() {
		synchronized (this.timeouts) {
			Iterator iterator = this.timeouts.values().iterator();

			while (iterator.hasNext()) {
				final MessageHandler handler = (MessageHandler) iterator.next();
				// Each handler is removed before its retry, and the retry either delivers a
				// message or parks the handler again under a new requestId. Locking timeouts again
				// inside asyncReceive is allowed because Java monitors are reentrant.
				iterator.remove();

				if (handler != null) {
					DefaultQueue.this.asyncReceive(handler);
				}
			}
		}
	}

	public void acknowledge(Object transaction, String messageId) throws QueueException2 {
		if (!this.running) {
			throw new QueueException2("queue is not running");
		}

		TxRef txRef = (TxRef) transaction;
		boolean success = false;
		int txId = txRef.getTxId();
		MessageList txMessages = (MessageList) this.transactions.get(txId);

		if (txMessages != null) {
			SwapKey key = null;
			// The lookup relies on a SwapKey built from the id string matching the stored key. An
			// id that is not in this transaction is ignored.
			SwapKey lookupKey = new SwapKey(messageId);

			if (txMessages.contains(lookupKey)) {
				key = lookupKey;
			}

			if (key != null) {
				success = this.discardMessage(key);
				// Removing the key from the transaction keeps a later commit from discarding it a
				// second time.
				txMessages.remove(key);

				synchronized (this.ackLock) {
					this.ackLock.notifyAll();
				}

				if (!success) {
					if (log.isEnabledFor(Priority.ERROR)) {
						log.error("acknowledge Message FAILED");
					}

					throw new QueueException2("acknowledge Message FAILED");
				}

				if (this.listener != null) {
					this.listener.recordDuration(1);
				}
			}
		}
	}

	public String getMessageId(Object transaction, Message message) throws QueueException2 {
		if (!this.running) {
			throw new QueueException2("queue is not running");
		}

		try {
			return message.getStringProperty("JMS_ILINK_ASID");
		} catch (JMSException e) {
			throw new QueueException2(e.getMessage());
		}
	}

	public void dispatch(Object transaction, Message message) throws QueueException2 {
		if (!this.running) {
			throw new QueueException2("queue is not running");
		}

		TxRef txRef = (TxRef) transaction;
		boolean added = false;
		int txId = txRef.getTxId();
		MessageList txMessages = (MessageList) this.transactions.get(txId);

		if (txMessages != null) {
			// Messages are only buffered here. Nothing reaches the cache or swap until commit.
			txMessages.add(message);
			added = true;
		}

		if (!added) {
			throw new QueueException2("dispatcher message FAILED");
		}
	}

	public SortedSet getPendingMessages() throws QueueException2 {
		if (!this.running) {
			throw new QueueException2("queue is not running");
		}

		// A sorted snapshot of both pending and dispatched keys, in SwapKey order. Later queue
		// changes do not affect it.
		SortedSet messages = new TreeSet();
		messages.addAll(this.swapList.getPending());
		messages.addAll(this.swapList.getDispatched());
		return messages;
	}

	public Message getMessageFromCache(Comparable key) throws QueueException2 {
		if (!this.running) {
			throw new QueueException2("queue is not running");
		}

		try {
			return this.store.fetch((SwapKey) key);
		} catch (Exception e) {
			if (log.isEnabledFor(Priority.ERROR)) {
				log.error("Exception occured in getting message from cache.", e);
			}

			throw new QueueException2(e.getMessage());
		}
	}

	public void clear() throws QueueException2 {
		try {
			// Before start swapList is null, and an empty queue is left alone, so the swap queue
			// is only removed when there are keys.
			if (swapList != null && swapList.size() > 0) {
				this.swapList.clearAll();
				this.store.clear();

				swap.removeQueue(getName());
			}
		} catch (Exception e) {
			if (log.isEnabledFor(Priority.ERROR)) {
				log.error("Exception occured during delete content.", e);
			}

			throw new QueueException2("exception during delete content: " + e);

		}
	}

	public long getDispatchedCount() {
		return this.dispatched;
	}

	private class PendingRequestTask implements Task {

		PendingRequestTask(MessageHandler handler) {
		}

		PendingRequestTask() {
		}

		public boolean canRun() {
			return true;
		}

		public void cancel() {
		}

		public String getCategory() {
			return "ExecMassageHandler";
		}

		public String getPoolName() {
			return "ClientConsumerPOOL";
		}

		public boolean isLongTask() {
			return false;
		}

		public void run() {
			Iterator iterator = DefaultQueue.this.timeouts.values().iterator();

			while (iterator.hasNext()) {
				final MessageHandler handler = (MessageHandler) iterator.next();
				iterator.remove();

				if (handler != null) {
					DefaultQueue.this.asyncReceive(handler);
				}
			}
		}
	}

	/**
	 * Reports a timeout to a waiting handler once its time to live is over.
	 */
	private class TimeoutTask implements Task, TimeoutListener {
		/**
		 * Becomes the delivery id passed to onTimeout.
		 */
		long startTime;
		long timeoutMillis;
		int requestId;

		TimeoutTask(long startTime, long timeoutMillis, int requestId) {
			this.startTime = startTime;
			this.timeoutMillis = timeoutMillis;
			this.requestId = requestId;
		}

		public void handle(TimeoutEvent event) {
			// The timer callback only hands this task to the executor pool, so the timeout work
			// runs on a pool thread.
			DefaultQueue.this.executor.submit(this);
		}

		public boolean canRun() {
			return true;
		}

		public void cancel() {
		}

		public String getCategory() {
			return "TimeoutHandler, id = " + this.requestId;
		}

		public String getPoolName() {
			return "QueueTimeoutPOOL";
		}

		public boolean isLongTask() {
			return false;
		}

		public void run() {
			// Unsubscribing first makes the timer fire once per parked wait.
			DefaultQueue.this.timer.unsubscribe(this.timeoutMillis, this);
			DefaultQueue.this.onTimeout(this.startTime, this.requestId);
		}
	}
}
