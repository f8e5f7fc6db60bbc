package transaction;

import javax.jms.Message;

import app.queue.AbstractQueue;
import app.queue.DeliveryException;
import app.queue.ExpiryTask;
import app.queue.MessageHandler;
import app.queue.QueueException;
import app.queue.QueueException2;
import app.session.SessionBase;
import expr.Selector2;

/**
 * 消息的生产者端事务实现
 */

public class ProducerTransaction extends AbstractTransaction
{
  boolean autoCommit;
  AbstractQueue session;
  
  public ProducerTransaction(ExpiryTask provider, Object payload, SessionBase listener, boolean autoCommit)
  {
    super(provider, payload, listener);
    // Passed to the queue on rollback, so it changes only how rollback behaves.
    this.autoCommit = autoCommit;
    this.session = provider.getQueue();
  }
  
  public Message receive() throws QueueException, QueueException2
  {
    // Each receive variant checks the transaction is still open first, then delegates with this
    // transaction's payload.
    checkOpen();
    // Non-blocking form; returns at once rather than waiting for a message.
    return session.receiveNoWait(payload);
  }
  
  /**
   *  过滤接收器消息
   * @param selector
   * @return
   * @throws QueueException
   * @throws QueueException2
   */
  
  public Message receiveFiltered(Selector2 selector) throws QueueException, QueueException2
  {
    checkOpen();
    return session.receive(payload, selector);
  }
  
  /**
   * 接收超时消息
   * @param timeout
   * @return
   * @throws QueueException
   * @throws QueueException2
   * @throws DeliveryException
   */
  
  public Message receiveTimeout(long timeout) throws QueueException, QueueException2, DeliveryException
  {
    checkOpen();
    return session.receive(payload, timeout);
  }
  
  /**
   * 接收过滤超时消息
   * @param timeout
   * @param selector
   * @return
   * @throws QueueException
   * @throws QueueException2
   * @throws DeliveryException
   */
  
  public Message receiveTimeoutFiltered(long timeout, Selector2 selector) throws QueueException, QueueException2, DeliveryException
  {
    checkOpen();
    return session.receive(payload, selector, timeout);
  }
  
  /**
   * 异步消息接收
   * @param listener
   * @throws QueueException
   * @throws QueueException2
   */
  
  public void setAsyncListener(MessageHandler listener) throws QueueException, QueueException2
  {
    checkOpen();
    // The handler is tagged with this transaction's payload before it is registered with the
    // queue.
    listener.setPayload(payload);
    session.asyncReceive(listener);
  }
  
  /**
   * 设置消息把柄
   * @param listener
   * @throws QueueException
   * @throws QueueException2
   */
  
  public void setListener(MessageHandler listener) throws QueueException, QueueException2
  {
    checkOpen();
    // Despite the name, this cancels the handler's waiting on the queue rather than installing it,
    // and the payload is not passed.
    session.cancelWaiting(listener);
  }
  
  /**
   * 发送消息
   * @param message
   * @throws QueueException
   * @throws QueueException2
   */
  
  public void sendText(String message) throws QueueException, QueueException2
  {
    checkOpen();
    // Passes the text to the queue's acknowledge together with this transaction's payload.
    session.acknowledge(payload, message);
  }
  
  /**
   * 解析消息id
   * @param message
   * @return
   * @throws QueueException
   * @throws QueueException2
   */
  
  public String sendAndGetId(Message message) throws QueueException, QueueException2
  {
    checkOpen();
    // Returns whatever id the queue assigns to the message for this payload.
    return session.getMessageId(payload, message);
  }
  
  /**
   * 提交生产者端事务消息
   * @throws QueueException2
   * @throws QueueException
   */
  
  public void commit() throws QueueException2, QueueException
  {
    super.commit();
  }
  
  /**
   * 回滚生产者端事务消息
   * @throws QueueException2
   * @throws QueueException
   */
  
  public void rollback() throws QueueException2, QueueException
  {
    checkOpen();
    // Producer rollback forwards the autoCommit flag given at construction.
    session.rollback(payload, autoCommit);
    setClosed(true);
  }
  
}
