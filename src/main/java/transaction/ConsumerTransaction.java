/*
 * Sends messages into its queue by passing payload with each dispatch. It commits through the base
 * class and rolls back through the queue's rollback with the flag set to false. After either one,
 * send throws QueueException.
 */
package transaction;

import javax.jms.Message;

import app.queue.AbstractQueue;
import app.queue.ExpiryTask;
import app.queue.QueueException;
import app.queue.QueueException2;
import app.session.SessionBase;
import app.throttle.ThrottleBase;

/**
 * 消息的消费者端事务实现
 */

public class ConsumerTransaction extends AbstractTransaction
{
  AbstractQueue session;
  
  public ConsumerTransaction(ExpiryTask provider, Object payload, SessionBase listener)
  {
    super(provider, payload, listener);
    session = provider.getQueue();
  }
  
  public long getRecordId()
  {
    // Returns the delay computed by the queue's throttle listener, or 0 when the queue has no
    // listener.
    ThrottleBase listener = session.getListener();
    if (listener != null)
    {
      return listener.computeDelay();
    }
    return 0;
  }
  
  /**
   * 投递缺省消息
   * @param message
   * @throws QueueException2
   * @throws QueueException
   */
  
  public void send(Message message) throws QueueException2, QueueException
  {
    checkOpen();
    session.dispatch(payload, message);
  }
  
  /**
   * 提交消费者端消息的消费
   * @throws QueueException2
   * @throws QueueException
   */
  
  public void commit() throws QueueException2, QueueException
  {
    super.commit();
  }
  
  /**
   * 回滚消费者端的消息消费
   * @throws QueueException2
   * @throws QueueException
   */
  
  public void rollback() throws QueueException2, QueueException
  {
    checkOpen();
    // The flag passed here is always false, whereas the producer side passes its own autoCommit
    // value.
    session.rollback(payload, false);
    setClosed(true);
  }
}
