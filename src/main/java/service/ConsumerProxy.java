/*
 * Connects one client consumer session to a queue receiver. The constructor looks up the thread
 * pool, queue and topic subsystems and opens a receiver on the destination. getReceiver creates,
 * on first use or after a close, the ProducerTransaction that every later call works on.
 * Asynchronous delivery enters through onMessage, which stores the message and submits this object
 * to "ClientConsumerPOOL"; run then hands the message to the owner's dispatchMessage and re-arms
 * the async listener. Synchronous receives install a SyncMessageHandler that returns the reply
 * through owner.onMessage. The closed and closing flags cut short each callback, and doClose sets
 * both.
 */
package service;

import app.cache.CacheItem;
import com.garridex.synchroflow.synchromq.SubsystemManager;
import expr.Selector2;
import jms.message.JmsMessage;
import app.queue.DeliveryException;
import app.queue.MessageHandler;
import app.queue.ProcessingException;
import app.queue.QueueException2;
import app.queue.QueueSubsystem;
import app.queue.SwapException;
import app.session.ConsumerSession;
import app.threadpool.ManagedPool;
import app.threadpool.Pool;
import app.topic.TopicManager;
import transaction.ProducerTransaction;
import app.wire.TimedPayloadMessage;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class ConsumerProxy
    extends MessageHandler {
  static Logger logger = Logger.getLogger("service.ConsumerProxy");
  ConsumerProxyManager owner;
  int sessionId;
  String destinationName;
  CacheItem pool;
  ManagedPool threadPool;
  Pool handlerPool;
  QueueSubsystem queueManager;
  TopicManager topicManager;
  ConsumerSession queueReceiver;
  ProducerTransaction receiver = null;

  /**
   * Holds the handler for the current synchronous request; its run sets this back to null after
   * answering.
   */
  SyncMessageHandler asyncHandler = null;
  /**
   * msgId and msgSeq are -1 while nothing is pending; setPending fills them and resetPending
   * restores -1.
   */
  int msgId = -1;
  int msgSeq = -1;
  /**
   * redeliver and cancelPending re-arm this proxy as the async listener only while this is true.
   */
  boolean hasPending = false;
  int priority;

  boolean noLocal = false;
  boolean closed = false;
  boolean closing = false;
  /**
   * onMessage writes this field and currentMessageId, and run reads both when the pool executes
   * this object.
   */
  Message currentMessage = null;
  String currentMessageId = null;
  String topicName;

  /**
   * Delegates with priority -1, then overrides noLocal, which is false under every other
   * constructor.
   */
  ConsumerProxy(ConsumerProxyManager owner, int sessionId, Selector2 selector,
                CacheItem pool, String destinationName, boolean noLocal, String topicName) throws Exception {
    this(owner, sessionId, selector, pool, destinationName, -1,topicName);
    this.noLocal = noLocal;
  }

  ConsumerProxy(ConsumerProxyManager owner, int sessionId, Selector2 selector,
                CacheItem pool, String destinationName) throws Exception {
    this(owner, sessionId, selector, pool, destinationName, -1, null);
  }

  ConsumerProxy(ConsumerProxyManager owner, int sessionId, Selector2 selector,
                CacheItem pool, String destinationName, String topicName) throws Exception {
    this(owner, sessionId, selector, pool, destinationName, -1, topicName);
  }

  /**
   * A SwapException while opening the receiver reaches the caller as an
   * InvalidDestinationException that carries the same message.
   */
  ConsumerProxy(ConsumerProxyManager owner, int sessionId, Selector2 selector,
                CacheItem pool,
                String destinationName, int priority, String topicName) throws
      Exception {
    super(selector);
    this.owner = owner;
    this.sessionId = sessionId;
    super.selector = selector;
    this.pool = pool;
    this.priority = priority;
    this.destinationName = destinationName;
    this.topicName=topicName;
    threadPool = (ManagedPool) SubsystemManager.getInstance().getActiveSubsystem(
        "kernel$threadpool");
    handlerPool = threadPool.getPool("ClientConsumerPOOL");
    queueManager = (QueueSubsystem) SubsystemManager.getInstance().getActiveSubsystem(
        "kernel$queue");
    topicManager = (TopicManager) SubsystemManager.getInstance().getActiveSubsystem(
        "kernel$topic");

    try {
      queueReceiver = queueManager.openReceiver(destinationName, pool, selector);
    }
    catch (SwapException ex) {
      throw new InvalidDestinationException(ex.getMessage());
    }
  }

  int getPriority() {
    return priority;
  }

  String getDestinationName() {
    return destinationName;
  }

  boolean isNoLocal() {
    return noLocal;
  }

  String getTopicName() {
  	return topicName;
  }

  /**
   * Only closed is checked; a consumer that is closing but not closed passes.
   */
  private void checkOpen() throws Exception {
    if (closed) {
      throw new Exception("Consumer has been closed!");
    }
  }

  /**
   * Synchronized receive.
   * @param messageRequest TimedPayloadMessage
   * @throws Exception
   */
  void receive(TimedPayloadMessage messageRequest) throws Exception {
    checkOpen();
    ProducerTransaction queueReceiver = getReceiver();

    // Replaces any previous synchronous handler; a ttl of -1 is passed to the handler.
    asyncHandler = new SyncMessageHandler(messageRequest, selector, -1);
    queueReceiver.setAsyncListener(asyncHandler);

  }

  /**
   *
   * @param messageRequest TimedPayloadMessage
   * @param ttl long
   * @throws Exception
   */
  void receiveWithTimeout(TimedPayloadMessage messageRequest, long ttl) throws
      Exception {
    checkOpen();
    ProducerTransaction queueReceiver = getReceiver();
    // A ttl of 0 is served on the calling thread: a filtered receive with timeout 0, then
    // owner.onMessage with the message, or with null and a JMSException if the receive threw. Any
    // other ttl goes through an asynchronous SyncMessageHandler.
    if (ttl == 0) {
      JmsMessage m = null;
      try {
        m = (JmsMessage) queueReceiver.receiveTimeoutFiltered(ttl, selector);
        messageRequest.setDone(true);
      }
      catch (Exception ex) {
        messageRequest.setDone(false);
        messageRequest.setException(new JMSException(ex.toString()));
      }
      owner.onMessage(this, messageRequest, m);
      return;
    }
    asyncHandler = new SyncMessageHandler(messageRequest, selector, ttl);
    queueReceiver.setAsyncListener(asyncHandler);
  }

  /**
   * Clears closing but leaves closed untouched.
   */
  void setPending(int msgId, int msgSeq) throws Exception {
    this.msgId = msgId;
    this.msgSeq = msgSeq;
    hasPending = true;
    closing = false;
  }

  /**
   * Registers this proxy with setListener, not setAsyncListener as the delivery paths do.
   */
  void resetPending() throws Exception {
    msgId = -1;
    msgSeq = -1;
    hasPending = false;
    ProducerTransaction queueReceiver = getReceiver();
    queueReceiver.setListener(this);
  }

  /**
   * A pending synchronous handler is set as the listener first, and failures of that step are
   * ignored; this proxy then replaces it before the commit.
   */
  void closeAndRelease() throws Exception {
    checkOpen();
    if (asyncHandler != null) {
      try {
        getReceiver().setListener(asyncHandler);
      }
      catch (Exception ex) {}
    }
    getReceiver().setListener(this);
    getReceiver().commit();
  }

  /**
   * The same listener sequence as closeAndRelease, ending in rollback instead of commit.
   */
  void closeAndRemove() throws Exception {
    checkOpen();
    if (asyncHandler != null) {
      try {
        getReceiver().setListener(asyncHandler);
      }
      catch (Exception ex) {}
    }
    getReceiver().setListener(this);
    getReceiver().rollback();
  }

  void redeliver() {
    try {
      if (hasPending) {
        getReceiver().setAsyncListener( this);
      }
    }
    catch (Exception ex) {}
  }

  /**
   * If a synchronous handler exists, it is re-armed instead of this proxy; otherwise this proxy is
   * re-armed only while a message is pending. Every failure is swallowed.
   */
  void cancelPending() {
    if (asyncHandler != null) {
      try {
        getReceiver().setAsyncListener(asyncHandler);
      }
      catch (Exception ex) {}
    }
    else {
      try {
        if (hasPending) {
          getReceiver().setAsyncListener(this);
        }
      }
      catch (Exception ex1) {}
    }
  }

  void acknowledge(String storeId) throws Exception {
    checkOpen();
    ProducerTransaction queueReceiver = getReceiver();
    queueReceiver.sendText(storeId);
  }

  /**
   * Synchronized so concurrent callers share one receiver, created with createConsumer(true) when
   * the field is null or the receiver reports itself closed.
   */
  synchronized ProducerTransaction getReceiver()
      throws QueueException2, ProcessingException {
    if (receiver == null || receiver.isClosed()) {
      // recreate the receiver if missing or closed
        receiver = queueReceiver.createConsumer(true);
    }
    return receiver;
  }

  public boolean canRun() {
    return !closing && !closed;
  }

  public void onMessage(String storeId, Message message) {
    if (closing || closed) {
      return;
    }
    currentMessageId = storeId;
    currentMessage = message;
    handlerPool.submit(this);
  }

  public void onError(Exception exc) {
    if (closing || closed) {
      return;
    }
    // A ProcessingException leaves the listener unarmed; any other error re-arms this proxy for
    // the next message.
    if (!(exc instanceof ProcessingException)) {
      try {
        getReceiver().setAsyncListener( this);
      }
      catch (Exception ex) {}
    }
  }

  public boolean isLongTask() {
    return true;
  }

  public String getPoolName() {
    return "ClientConsumerPOOL";
  }

  public String getCategory() {
    return "ConsumerProxy asynchronrous message handler";
  }

  public void cancel() {
    doClose();
  }

  /**
   * After dispatching, the proxy re-arms itself as the async listener, so one message is handed
   * over per run; re-arm failures are swallowed.
   */
  public void run() {
    if (closing || closed) {
      return;
    }
    owner.dispatchMessage(msgId, msgSeq, sessionId, currentMessageId,
                          currentMessage);
    try {
      getReceiver().setAsyncListener( this);
    }
    catch (Exception ex) {}
  }

  public boolean isClosed() {
    return this.closed;
  }

  /**
   * Repeated calls still log, then return at the closed check. Both flags are set before any
   * listener work, so callbacks that arrive during the close return early. A failure to close the
   * queue receiver is only logged, so the pool policy is still released.
   */
  void doClose() {
    if (logger.isDebugEnabled()) {
      logger.debug("ConsumerProxy being closed");
    }
    if (closed) {
      return;
    }
    closed = true;
    closing = true;
    if (asyncHandler != null) {
      try {
        getReceiver().setListener(asyncHandler);
      }
      catch (Exception ex) {}
    }
    try {
      getReceiver().setListener(this);
    }
    catch (Exception ex2) {}
    try {
      queueReceiver.close();
    }
    catch (Exception ex3) {
      if (logger.isEnabledFor(Priority.WARN)) {
        logger.warn("close queueReceiver exception:"+ex3.toString());
      }
    }
    pool.getPolicy().release();
  }

  /**
   * Answers one synchronous receive: the first message or error fills requestMessage, and run
   * hands it to the owner.
   */
  private class SyncMessageHandler
      extends MessageHandler {
    TimedPayloadMessage requestMessage;
    Message responseMessage = null;

    SyncMessageHandler(TimedPayloadMessage messageRequest, Selector2 selector,
                       long ttl) {
      super(selector, ttl);
      this.requestMessage = messageRequest;
    }

    public boolean canRun() {
      // A handler with a positive ttl may still run after the proxy is closing or closed.
      return (!closing && !closed) || getTtl() > 0;
    }

    public void onMessage(String storeId, Message message) {
      if (closing || closed) {
        return;
      }
      responseMessage = message;
      // The request is marked done before the handler is queued, so the result is set before run
      // passes it on.
      requestMessage.setDone(true);
      handlerPool.submit(this);
    }

    public void onError(Exception exc) {
      responseMessage = null;
      // A DeliveryException counts as completed with a null response. Any other error sets done to
      // the current closed value and attaches a JMSException built from the error text.
      if(exc instanceof DeliveryException){
        requestMessage.setDone(true);
      } else {
          requestMessage.setDone(closed);
          requestMessage.setException(new JMSException(exc.toString()));
      }
      handlerPool.submit(this);
    }

    public boolean isLongTask() {
      // The handler is reported as a long task only while the owner is not running.
      return !owner.isRunning();
    }

    public String getPoolName() {
      return "ClientConsumerPOOL";
    }

    public String getCategory() {
      return "Synchronrous message handler ";
    }

    public void cancel() {
      doClose();
    }

    public void run() {
      if (!closing && !closed) {
        owner.onMessage(ConsumerProxy.this, requestMessage, responseMessage);
      }
      // Cleared even when the proxy is closed, so later close or cancel calls no longer touch this
      // handler.
      asyncHandler=null;
    }
  }
}
