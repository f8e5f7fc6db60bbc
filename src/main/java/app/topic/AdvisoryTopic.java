/*
 * Runs as a long task that takes request arrays from nextMessage() one at a time and handles them
 * in one loop, with element 0 an Integer op code. Subscribe opens a producer session for a name
 * through the queue subsystem and caches it in topics. Unsubscribe removes and closes that
 * session. Send and broadcast wrap a TopicInfo in an object message and push it through the cached
 * session to a queue destination built from the name. A session whose send fails is dropped and
 * closed, and a shutdown request or cancel closes every cached session.
 */
package app.topic;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.queue.QueueSubsystem;
import app.session.ProducerSession;
import app.threadpool.Task;
import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.jms.QueueDestination;
import javax.jms.DeliveryMode;
import javax.jms.ObjectMessage;
import jms.message.ObjectMessageImpl;
import macaddress.SubsystemBase;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import transaction.ConsumerTransaction;

public class AdvisoryTopic
  extends SubsystemBase
  implements Task
{
  /**
   * run switches on the int value of request[0], so these Integer values must stay equal to the
   * CODE_ constants; a request built with OP_SEND reaches the CODE_SEND branch.
   */
  static final Integer OP_SUBSCRIBE = new Integer( 0 );
  static final Integer OP_UNSUBSCRIBE = new Integer( 1 );
  static final Integer OP_SEND = new Integer( 2 );
  static final Integer OP_BROADCAST = new Integer( 3 );
  static final Integer OP_SHUTDOWN = new Integer( 4 );

  static final int CODE_SUBSCRIBE = 0;
  static final int CODE_UNSUBSCRIBE = 1;
  static final int CODE_SEND = 2;
  static final int CODE_BROADCAST = 3;
  static final int CODE_SHUTDOWN = 4;

  static Logger log = Logger.getLogger( "topic.adv" );
  QueueSubsystem queue;
  /**
   * Maps a topic name to its open ProducerSession; a name has an entry only after openSender
   * succeeded for it.
   */
  HashMap topics = new HashMap();

  AdvisoryTopic()
  {
    queue = (QueueSubsystem)SubsystemManager.getInstance().getActiveSubsystem( "kernel$queue" );
  }

  public boolean canRun()
  {
    return( true );
  }

  public boolean isLongTask()
  {
    return( true );
  }

  public String getPoolName()
  {
    return( "TopicPOOL" );
  }

  public String getCategory()
  {
    return( toString() );
  }

  /**
   * releaseBase runs first, then every cached session is closed and the map emptied.
   */
  public void cancel()
  {
    releaseBase();
    closeAll();
  }

  /**
   * Request layout is [op, name, owner]. A later subscribe for a cached name does nothing, so the
   * first owner's session serves every subscriber; if openSender throws, only a warning is logged
   * and the name stays uncached.
   */
  private void handleSubscribe( Object aRequest[] )
  {
    String name = (String)aRequest[1];
    String owner = (String)aRequest[2];

    // Only open a sender on the first subscription
    if ( topics.get( name ) == null )
    {
      try
      {
        ProducerSession slot = queue.openSender( owner, null );
        topics.put( name, slot );
      }
      catch ( Exception e )
      {
        if ( log.isEnabledFor( Priority.WARN ) )
        {
          log.warn( new StringBuffer().append( "Exception:" ).append( e.getMessage() ).toString() );
        }
      }
    }
  }

  private void handleUnsubscribe( Object aRequest[] )
  {
    String name = (String)aRequest[1];
    // Removed before closing, so the entry is gone even when close throws.
    ProducerSession slot = (ProducerSession)topics.remove( name );
    if ( slot != null )
    {
      try
      {
        slot.close();
      }
      catch ( Exception e )
      {
        if ( log.isEnabledFor( Priority.WARN ) )
        {
          log.warn( new StringBuffer().append( "Exception:" ).append( e.getMessage() ).toString() );
        }
      }
    }
  }

  /**
   * Request layout is [op, name, TopicInfo]; names without a cached session are ignored.
   */
  private void handleSend( Object aRequest[] )
  {
    String name = (String)aRequest[1];
    TopicInfo info = (TopicInfo)aRequest[2];
    ProducerSession slot = (ProducerSession)topics.get( name );
    if ( slot != null )
    {
      ObjectMessageImpl obj = new ObjectMessageImpl();
      try
      {
        obj.setObject( info );
        sendAdvisory( name, slot, obj );
      }
      catch ( Exception e )
      {
        // Any failure discards and closes the session, so later sends for this name are ignored
        // until a new subscribe opens one.
        topics.remove( name );
        try
        {
          slot.close();
        }
        catch ( Exception ex )
        {}
      }
    }
  }

  private void handleBroadcast( Object aRequest[] )
  {
    // Request layout is [op, TopicInfo]; each cached name gets its own message with its own
    // destination.
    TopicInfo info = (TopicInfo)aRequest[1];
    Iterator itor = topics.entrySet().iterator();
    while ( itor.hasNext() )
    {
      Map.Entry entry = (Map.Entry)itor.next();
      String name = (String)entry.getKey();
      ProducerSession slot = (ProducerSession)entry.getValue();
      ObjectMessageImpl obj = new ObjectMessageImpl();
      try
      {
        obj.setObject( info );
        sendAdvisory( name, slot, obj );
      }
      catch ( Exception e )
      {
        // Removing through the iterator lets the loop continue over the remaining entries without
        // a ConcurrentModificationException.
        itor.remove();
        try
        {
          slot.close();
        }
        catch ( Exception ex )
        {}
      }

    }
  }

  /**
   * Uses JMS priority 9, the top of the 0 to 9 range, and non-persistent delivery, and addresses a
   * queue named internal$tpc@ plus the topic name, e.g. prices gives internal$tpc@prices. Each
   * call commits its own producer transaction; exceptions reach the caller, which drops the
   * session.
   */
  private void sendAdvisory( String aName, ProducerSession aProducer, ObjectMessage aMsg )
    throws Exception
  {
    aMsg.setJMSPriority( 9 );
    aMsg.setJMSDeliveryMode( DeliveryMode.NON_PERSISTENT );
    aMsg.setJMSDestination( new QueueDestination(
      new StringBuffer().append( "internal$tpc@" ).append( aName ).toString() ) );
    ConsumerTransaction producer = aProducer.createProducer();
    producer.send( aMsg );
    producer.commit();
  }

  private synchronized void closeAll()
  {
    // Close errors are swallowed so one failing session does not stop the others from closing.
    Iterator itor = topics.entrySet().iterator();
    while ( itor.hasNext() )
    {
      Map.Entry entry = (Map.Entry)itor.next();
      ProducerSession slot = (ProducerSession)entry.getValue();
      try
      {
        slot.close();
      }
      catch ( Exception e )
      {}
    }
    topics.clear();
  }

  public void run()
  {
    while ( true )
    {
      Object[] request = (Object[])nextMessage();
      // A null request ends the loop without closing sessions; unknown op codes match no case and
      // are skipped.
      if ( request == null )
        break;

      switch ( ( (Integer)request[0] ).intValue() )
      {
      case CODE_SUBSCRIBE:
        handleSubscribe( request );
        break;
      case CODE_UNSUBSCRIBE:
        handleUnsubscribe( request );
        break;
      case CODE_SEND:
        handleSend( request );
        break;
      case CODE_BROADCAST:
        handleBroadcast( request );
        break;
      case CODE_SHUTDOWN:
        closeAll();
        return;
      }
    }
  }

  public String toString()
  {
    return( "topic subsystem adv" );
  }
}
