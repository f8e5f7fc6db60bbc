/*
 * Reads serialized JMS messages from an input stream, one per step, and republishes each into the
 * local queue subsystem through a producer session kept per root topic name. Sessions open lazily,
 * only for topics the TopicManager reports as existing, and close() closes them, after which step
 * returns without reading. setInput must come before the first step, and a positive session delay
 * after each send throttles the reading.
 */
package app.topic;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.queue.QueueSubsystem;
import app.session.ProducerSession;
import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.jms.TopicDestination;
import jms.message.JmsMessage;
import net.melroro.Pump;
import org.apache.log4j.Logger;
import transaction.ConsumerTransaction;

public class StreamReceiver
  implements Pump
{
  static Logger log = Logger.getLogger( "net.multicastreader" );
  TopicManager registry;
  QueueSubsystem queue;
  HashMap subscriptions = new HashMap();
  boolean closed = false;
  InputStream input;

  StreamReceiver( TopicManager aRegistry )
  {
    registry = aRegistry;
    queue = (QueueSubsystem)SubsystemManager.getInstance().getActiveSubsystem( "kernel$queue" );
  }

  /**
   * Sessions are keyed by root name, so all topics under one root share one session. An unknown
   * topic yields null and nothing is cached, so the registry is asked again next time.
   */
  private ProducerSession findTopic( TopicDestination aDestination )
    throws Exception
  {
    String name = aDestination.getTopicName();
    String root = TopicManager.getRootName( name );
    ProducerSession result = (ProducerSession)subscriptions.get( root );
    if ( result == null )
    {
      // Only open a sender for topics the registry knows about
      if ( registry.topicExists( name ) )
      {
        result = queue.openSender( root, null );
        subscriptions.put( root, result );
      }
    }
    return( result );
  }

  /**
   * Handles one message per call. An end of stream or a bad header surfaces as IOException from
   * readInt or readFrom before the try block. Any failure after the read is rethrown as
   * IOException carrying only the cause's text.
   */
  public synchronized void step()
    throws IOException
  {
    if ( closed )
      return;

    // Read message header and body
    DataInputStream dos = new DataInputStream( input );
    int code = dos.readInt();
    JmsMessage msg = JmsMessage.createMessage( code );
    msg.readFrom( dos );
    try
    {
      msg.removeProperty( "JMS_ILINK_SWAPID" );
      msg.removeProperty( "JMS_ILINK_ASID" );
      ProducerSession slot = findTopic(
        (TopicDestination)msg.getJMSDestination() );
      if ( slot != null )
      {
        ConsumerTransaction txn = slot.createProducer();
        // When RootTopic.dispatch handles a message with this flag set, envelopes already marked
        // delivered are skipped.
        msg.setAckPending( true );
        txn.send( msg );
        txn.commit();
        // The sleep happens inside synchronized step, so close() waits for it; an interrupt just
        // ends the sleep early.
        long delay = slot.getDelay();
        if ( delay > 0 )
        {
          try
          {
            Thread.sleep( delay );
          }
          catch ( Exception e )
          {}
        }
      }
    }
    catch ( Exception e )
    {
      throw new IOException( e.toString() );
    }
  }

  public void setInput( InputStream anInput )
  {
    input = anInput;
  }

  synchronized void close()
  {
    // Set first so step calls after this return without reading.
    closed = true;
    Iterator itor = subscriptions.entrySet().iterator();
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
    subscriptions.clear();
  }
}
