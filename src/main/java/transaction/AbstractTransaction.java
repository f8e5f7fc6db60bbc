/*
 * Base for transactions bound to a queue through an ExpiryTask. Commit and the subclasses'
 * operations call checkOpen first and then act on the queue, passing payload along. Closing the
 * transaction unregisters it from its SessionBase listener, and from then on every guarded call
 * throws QueueException.
 */
package transaction;

import app.queue.AbstractQueue;
import app.queue.ExpiryTask;
import app.queue.QueueException;
import app.queue.QueueException2;
import app.session.SessionBase;

/*
 * 缺省事务抽象实现基类
 */

public abstract class AbstractTransaction
{
  ExpiryTask provider;
  boolean closed;
  Object payload;
  SessionBase listener;
  
  AbstractTransaction(ExpiryTask provider, Object payload, SessionBase listener)
  {
    this.provider = provider;
    this.payload = payload;
    this.listener = listener;
    setClosed(false);
  }
  
  public String getName()
  {
    return provider.getQueue().getName();
  }
  
  protected AbstractQueue getSession()
  {
    return provider.getQueue();
  }
  
  /**
   * 提交事务
   * @throws QueueException2
   * @throws QueueException
   */
  
  public void commit() throws QueueException2, QueueException
  {
    checkOpen();
    provider.getQueue().commit(payload);
    // The transaction closes only after the queue commit returns. If the commit throws, the
    // transaction stays open and registered, so it can still be rolled back.
    setClosed(true);
  }
  
  /**
   * 回滚事务
   * @throws QueueException2
   * @throws QueueException
   */
  
  public abstract void rollback() throws QueueException2, QueueException;
  
  void setClosed(boolean closed)
  {
    this.closed = closed;
    if (closed)
    {
      // Only closing unregisters. The constructor passes false, so creating a transaction does not
      // touch the listener.
      listener.unregister(this);
    }
  }
  
  public boolean isClosed()
  {
    return closed;
  }
  
  protected void checkOpen() throws QueueException
  {
    if (isClosed())
    {
      throw new QueueException("transaction had been closed!");
    }
  }
  
}
