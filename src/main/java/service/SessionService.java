/*
 * Serves one client session: handle wraps each request in a PoolTask and submits it to one of
 * three thread pools, and on a pool thread the task hands the request to the SessionDispatcher
 * visitor. The visitor routes each request kind to the producer-side manager (transactions), the
 * consumer-side manager (messageService), or a local handler for batch sends, rollback and queue
 * browsers. The managers, the browser list and the registry are shared by all pool threads. close
 * shuts the managers down, nulls them and clears the browsers and registry, and the volatile
 * closed flag stops queued tasks from running afterwards.
 */
package service;

import messaging.Request;
import messaging.RequestHandler;
import messaging.RequestManager;

import app.wire.AckRequest;
import app.wire.BatchRequest;
import app.wire.ConsumerMessage;
import app.wire.CloseMessage;
import app.wire.CountRequest;
import app.wire.DestinationMessage;
import app.wire.DestinationRequest;
import app.wire.LimitReply;
import app.wire.LimitRequest;
import app.wire.LongReply;
import app.wire.NullVisitor;
import app.wire.PairMessage;
import app.wire.ParenListNode;
import app.wire.PriorityReply;
import app.wire.PriorityRequest;
import app.wire.PublishRequest;
import app.wire.QueryRequest;
import app.wire.RangeMessage;
import app.wire.RangeRequest;
import app.wire.SessionAckMessage;
import app.wire.SessionMessage;
import app.wire.TargetRequest;
import app.wire.TimedMessage;
import app.wire.ValueListItemNode;
import app.wire.ValueListNode;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;

import expr.ConsumerException;
import expr.ParseException;
import expr.SelectorImpl;

import macaddress.ConsumerList;

import app.cache.CacheItem;
import app.queue.QueueSubsystem;
import app.select.MessageSelector;
import app.threadpool.ManagedPool;
import app.threadpool.Pool;
import app.threadpool.Task;
import entity.Attribute2;
import entity.Entity;
import jms.message.JmsMessage;

import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.jms.QueueDestination;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * 会话事务管理器
 */

public class SessionService implements RequestHandler
{
  static Logger logger = Logger.getLogger("service.SessServ");
  /**
   * These three subsystems are looked up by name in the constructor, so all of them must already
   * be active when a session is created.
   */
  QueueSubsystem queue;
  Subsystem jmsService;
  ManagedPool threadPool;
  CacheItem owner;
  int sessionId;
  boolean transacted;
  int ackMode;
  RequestManager connection;
  /**
   * Both managers are set to null by close, so any call on them after close throws
   * NullPointerException.
   */
  ProducerProxyManager transactions;
  ConsumerProxyManager messageService;
  /**
   * The index returned by add is the browser id the client gets back. A closed browser's slot is
   * set to null rather than removed, so the ids of the other browsers keep pointing at the right
   * entries.
   */
  ConsumerList browsers;
  /**
   * Volatile because pool threads read it in PoolTask without holding the session lock.
   */
  volatile boolean closed = false;
  boolean running = false;
  SessionDispatcher listener;
  Pool consumerPool;
  Pool producerPool;
  Pool sessionPool;
  /**
   * Gets one child Entity per client created in this session, named for example "browser2"; close
   * clears it.
   */
  Entity destinationRegistry;
  
  SessionService(CacheItem owner, int sessionId, boolean transacted, int ackMode, RequestManager connection, Entity destinationRegistry)
  throws Exception
  {
    this.destinationRegistry = destinationRegistry;
    browsers = new ConsumerList();
    this.owner = owner;
    this.sessionId = sessionId;
    this.transacted = transacted;
    this.ackMode = ackMode;
    this.connection = connection;
    listener = new SessionDispatcher();
    jmsService = (Subsystem) SubsystemManager.getInstance().getActiveSubsystem("kernel$jms");
    queue = (QueueSubsystem) SubsystemManager.getInstance().getActiveSubsystem("kernel$queue");
    threadPool = (ManagedPool) SubsystemManager.getInstance().getActiveSubsystem("kernel$threadpool");
    // These pool names must match the strings PoolTask.getPoolName returns for the same request
    // types.
    sessionPool = threadPool.getPool("ServiceSessionPOOL");
    producerPool = threadPool.getPool("ClientProducerPOOL");
    consumerPool = threadPool.getPool("ClientConsumerPOOL");
    // The managers are built last, from the owner and the transaction flag; the consumer side also
    // gets the ack mode and the connection.
    transactions = new ProducerProxyManager(owner, transacted);
    messageService = new ConsumerProxyManager(owner, transacted, ackMode, connection);
  }
  
  /**
   * 设置运行
   * @param running
   */
  
  public void setRunning(boolean running)
  {
    this.running = running;
    // The value is forwarded to the consumer manager's running flag.
    messageService.setRunning(running);
  }
  
  /**
   * 会话是否已关闭
   * @return
   */
  
  public boolean isClosed()
  {
    return closed;
  }
  
  /**
   * Does the same as SessionDispatcher.visit(PairMessage), but on the caller's thread instead of a
   * pool thread.
   */
  void dispatchMessage(PairMessage message)
  {
    messageService.closeConsumer(message, destinationRegistry);
  }
  
  /**
   * 同步事务后关闭会话
   */
  
  synchronized void close()
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("SessionService being closed");
    }
    // A second call returns here, so the managers are closed only once; the method is
    // synchronized, so two concurrent callers cannot both pass this check.
    if (closed)
    {
      return;
    }
    // Set first, so a task that starts while the managers are closed and nulled skips its request.
    closed = true;
    messageService.close();
    transactions.close();
    messageService = null;
    transactions = null;
    // Null slots left by closed browsers are skipped. A failing close is only logged, so the
    // remaining browsers are still closed.
    for (int i = 0; i < browsers.size(); i++)
    {
      MessageSelector browser = (MessageSelector) browsers.get(i);
      if (browser != null && !browser.isClosed())
      {
        try
        {
          browser.close();
        }
        catch (Exception e)
        {
          if (logger.isEnabledFor(Priority.WARN))
          {
            logger.warn("Exception:" + e.getMessage());
          }
        }
      }
    }
    browsers.clear();
    destinationRegistry.clear();
  }
  
  /**
   * 同步发送消息
   * @param request
   */
  
  private void handleSend(BatchRequest request)
  {
    // The reply starts as success, and any failing step below marks it failed.
    LongReply reply = (LongReply) request.newReply();
    reply.setDone(true);
    // A non-transacted session skips the batch entirely, so the reply stays done.
    if (transacted)
    {
      try
      {
        Object[] msgs = request.getChunks();
        // The request and each array slot drop their reference to a chunk once it is decoded, so
        // the raw bytes can be collected while the batch is still being processed.
        request.setChunks((Object[]) null);
        ByteArrayInputStream bais;
        DataInputStream dis;
        int id;
        JmsMessage msg;
        for (int i = 0; i < msgs.length; i++)
        {
          bais = new ByteArrayInputStream((byte[]) msgs[i]);
          dis = new DataInputStream(new BufferedInputStream(bais));
          // Each chunk holds an int id, an int message type passed to createMessage, and then the
          // message body read by readFrom. For example, a chunk whose first int is 7 ends up in
          // transactions.dispatch(7, msg).
          id = dis.readInt();
          msg = JmsMessage.createMessage(dis.readInt());
          msg.readFrom(dis);
          transactions.dispatch(id, msg);
          dis.close();
          bais = null;
          dis = null;
          msg = null;
          msgs[i] = null;
        }
        // pollExpired is called only after every chunk has been dispatched without error.
        reply.setTimestamp(transactions.pollExpired());
        msgs = null;
      }
      catch (Exception e)
      {
        try
        {
          // A failure in cleanup is ignored, so the reply carries the exception that stopped the
          // batch.
          transactions.cleanup();
        }
        catch (Exception e1)
        {}
        reply.setDone(false);
        // A JMSException is returned unchanged, and any other exception is wrapped using its
        // toString text.
        if (e instanceof JMSException)
        {
          reply.setException((JMSException) e);
        }
        else
        {
          reply.setException(new JMSException(e.toString()));
        }
      }
    }
    // Runs for every session, and after the batch has been dispatched: the received messages are
    // committed, or recovered when the batch failed, so a transaction fails as a whole. A failure
    // here recovers all consumers and overrides the reply.
    try
    {
      if (reply.isDone())
      {
        messageService.stopConsumers();
      }
      else
      {
        messageService.recoverAll();
      }
    }
    catch (Exception e)
    {
      try
      {
        messageService.recoverAll();
      }
      catch (Exception e1)
      {}
      reply.setDone(false);
      reply.setException(new JMSException(e.toString()));
    }
    // The reply is delivered exactly once, after both the dispatch step and the consumer step have
    // finished.
    reply.deliver();
  }
  
  /**
   * 回滚事务并去除缓存消息
   * @param request
   */
  
  private void handleRollback(ValueListNode request)
  {
    ValueListItemNode reply = (ValueListItemNode) request.newReply();
    reply.setDone(true);
    // A non-transacted session replies with success and changes nothing.
    if (transacted)
    {
      try
      {
        transactions.cleanup();
      }
      catch (Exception e)
      {
        reply.setDone(false);
        reply.setException(new JMSException(e.toString()));
      }
      // This step runs even if cleanup failed. If both steps fail, the exception from the recovery
      // replaces the first one in the reply.
      try
      {
        messageService.recoverAll();
      }
      catch (Exception e)
      {
        reply.setDone(false);
        reply.setException(new JMSException(e.toString()));
      }
    }
    reply.deliver();
  }
  
  private void handleCreateBrowser(SessionMessage request)
  {
    SessionAckMessage reply = (SessionAckMessage) request.newReply();
    QueueDestination destination = request.getDestination();
    String selector = request.getName();
    SelectorImpl selectorObject = null;
    String queueName = null;
    try
    {
      // If the queue name cannot be read, queueName stays null and the isRunning check below
      // decides the result.
      queueName = destination.getQueueName();
    }
    catch (JMSException e)
    {}
    int bid = 0;
    try
    {
      // The selector is parsed before the queue check, so a bad selector is reported as a
      // ParseException even when the queue is not running. Without a selector, null is passed to
      // openBrowser.
      if (selector != null)
      {
        selectorObject = new SelectorImpl();
        selectorObject.parseSelector(selector);
      }
      if (!queue.isRunning(queueName))
      {
        reply.setDone(false);
        reply.setException(new InvalidDestinationException(queueName + "is invalid destination!"));
      }
      else
      {
        MessageSelector bb = queue.openBrowser(queueName, owner, selectorObject);
        // The list index becomes the browser id and is sent to the client in the reply's
        // session-id field.
        bid = browsers.add(bb);
        reply.setDone(true);
        reply.setSessionId(bid);
      }
    }
    catch (ParseException pe)
    {
      reply.setDone(false);
      reply.setException(pe);
    }
    catch (ConsumerException ce)
    {
      reply.setDone(false);
      reply.setException(new JMSException(ce.getMessage()));
    }
    catch (Exception e)
    {
      reply.setDone(false);
      reply.setException(new JMSException(e.toString()));
    }
    // The registry entry is built only after the browser is open. If building it fails, the error
    // is only printed and the reply still reports success.
    if (reply.isDone())
    {
      try
      {
        // With bid 2 the entity is named "browser2", which is the same name handleBrowserClose
        // removes.
        Entity bentity = new Entity("browser" + bid, "browser" + bid);
        destinationRegistry.addChild(bentity);
        Attribute2 attr = new Attribute2("destination");
        bentity.addProperty(attr.getName(), attr);
        attr.setType(String.class);
        attr.setDisplayName("目标主题");
        attr.setValue(queueName);
        attr = new Attribute2("selector");
        bentity.addProperty(attr.getName(), attr);
        attr.setType(String.class);
        attr.setDisplayName("选择器");
        attr.setValue(selector);
        attr = new Attribute2("type");
        bentity.addProperty(attr.getName(), attr);
        attr.setType(String.class);
        attr.setDisplayName("客户类型");
        attr.setValue("browser");
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    reply.deliver();
  }
  
  private void handleBrowserNext(LimitRequest request)
  {
    LimitReply reply = (LimitReply) request.newReply();
    // The browser id travels in the request's limit field.
    int bid = request.getLimit();
    try
    {
      // A closed browser leaves a null slot, and an unknown id is out of range; both throw, and
      // the catch below turns that into a failed reply.
      Message msg = ((MessageSelector) browsers.get(bid)).nextMessage();
      reply.setDone(true);
      reply.setQuery((JmsMessage) msg);
    }
    catch (Exception e)
    {
      reply.setDone(false);
      reply.setException(new JMSException(e.toString()));
    }
    reply.deliver();
  }
  
  private void handleBrowserClose(PriorityRequest request)
  {
    PriorityReply reply = (PriorityReply) request.newReply();
    int order = 0;
    try
    {
      // The browser id travels in the request's priority field.
      order = request.getPriority();
      MessageSelector browser = (MessageSelector) browsers.get(order);
      if (!(browser.isClosed()))
      {
        browser.close();
      }
      browsers.set(order, null);
      reply.setDone(true);
    }
    catch (Exception e)
    {
      reply.setDone(false);
      reply.setException(new JMSException(e.toString()));
    }
    // The registry entry is removed only when the close succeeded, so a failed close leaves it in
    // place.
    if (reply.isDone())
    {
      destinationRegistry.removeChild("browser" + order);
    }
    reply.deliver();
  }
  
  /**
   * 处理请求消息到相应的事务池
   * @see messaging.RequestHandler#handle(messaging.Request)
   */
  
  public void handle(Request request)
  {
    // Type 45 goes to the producer pool, type 15 to the consumer pool, and every other type to the
    // session pool. PoolTask.getPoolName repeats this mapping, so both must be changed together.
    if (request.getType() == 45)
    {
      producerPool.submit(new PoolTask(request));
    }
    else if (request.getType() == 15)
    {
      consumerPool.submit(new PoolTask(request));
    }
    else
    {
      sessionPool.submit(new PoolTask(request));
    }
  }
  
  /**
   * Runs on a pool thread; each overridden visit forwards the request, together with the registry
   * for create and close calls, to the matching manager or local handler.
   */
  class SessionDispatcher extends NullVisitor
  {
    public void visit(AckRequest request)
    {
      messageService.commitSession(request);
    }
    
    public void visit(PriorityRequest request)
    {
      handleBrowserClose(request);
    }
    
    public void visit(PairMessage message)
    {
      messageService.closeConsumer(message, destinationRegistry);
    }
    
    public void visit(RangeRequest request)
    {
      transactions.closeProducer(request, destinationRegistry);
    }
    
    public void visit(BatchRequest request)
    {
      handleSend(request);
    }
    
    public void visit(TimedMessage request)
    {
      messageService.receiveMessage(request);
    }
    
    public void visit(SessionMessage request)
    {
      handleCreateBrowser(request);
    }
    
    public void visit(ConsumerMessage request)
    {
      messageService.createQueueConsumer(request, destinationRegistry);
    }
    
    public void visit(TargetRequest request)
    {
      transactions.createSender(request, destinationRegistry);
    }
    
    public void visit(DestinationMessage request)
    {
      transactions.createPublisher(request, destinationRegistry);
    }
    
    public void visit(PublishRequest request)
    {
      messageService.createConsumer(request, destinationRegistry);
    }
    
    public void visit(DestinationRequest request)
    {
      messageService.createTopicConsumer(request, destinationRegistry);
    }
    
    public void visit(CloseMessage request)
    {
      messageService.unsubscribeDurable(request, destinationRegistry);
    }
    
    public void visit(LimitRequest request)
    {
      handleBrowserNext(request);
    }
    
    public void visit(QueryRequest request)
    {
      transactions.send(request);
    }
    
    public void visit(ParenListNode request)
    {
      messageService.recoverSession(request);
    }
    
    public void visit(CountRequest request)
    {
      messageService.startConsumer(request);
    }
    
    public void visit(ValueListNode request)
    {
      handleRollback(request);
    }
    
    public void visit(RangeMessage request)
    {
      messageService.setPrefetchLimits(request);
    }
  }
  
  private class PoolTask implements Task
  {
    Request request;
    
    PoolTask(Request request)
    {
      this.request = request;
    }
    
    /**
     * Returns false once the session is closed.
     */
    public boolean canRun()
    {
      return !closed;
    }
    
    public boolean isLongTask()
    {
      // Only tasks in the producer pool, type 45, are reported as long tasks.
      return request.getType() == 45;
    }
    
    public String getPoolName()
    {
      if (request.getType() == 45)
      {
        return "ClientProducerPOOL";
      }
      else if (request.getType() == 15)
      {
        return "ClientConsumerPOOL";
      }
      return "ServiceSessionPOOL";
    }
    
    public String getCategory()
    {
      return "JMS session service ";
    }
    
    public void cancel()
    {
      // Cancelling any single task closes the whole session, not just that request.
      close();
    }
    
    public void run()
    {
      // Checked again here because the session may close between canRun and run.
      if (closed)
      {
        return;
      }
      request.accept(listener);
    }
    
  }
  
}
