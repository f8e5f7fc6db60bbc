/*
 * Acts as a queue for the root of a topic tree. It holds the local subscriptions as a name plus a
 * split pattern, and one PredicateNode per destination with the Envelopes that can each create a
 * transaction to receive matching messages. publish, acknowledge and handleEvent add or remove
 * envelopes and report changes to the TopicManager as TopicInfo dispatches. A write runs as
 * beginWrite, then dispatch, then commit or rollback: dispatch splits the message's topic name,
 * collects the patterns of matching subscriptions, picks the nodes matching any of them and sends
 * into one transaction per envelope key cached on the DeliveryToken. Public and protected methods
 * that touch the shared lists, maps and sequence counter are synchronized on the instance.
 */
package app.topic;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;

import app.queue.AbstractQueue;
import app.queue.DeliveryException;
import app.queue.MessageHandler;
import app.queue.QueueException;
import app.queue.QueueException2;
import app.queue.QueueSubsystem;
import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.jms.TopicDestination;
import config.Config;
import expr.Selector2;
import jms.message.JmsMessage;
import javax.jms.Message;
import macaddress.ByteBufferOutputStream;
import macaddress.ConsumerList;
import macaddress.WildcardMatcher;
import org.apache.log4j.Logger;

public class RootTopic
  extends AbstractQueue
{
  static Logger log = Logger.getLogger( "topic.Root" );
  QueueSubsystem queue;
  TopicManager registry;
  /**
   * Subscriptions in insertion order; duplicate names are kept, and findMatchingName reports the
   * first match.
   */
  ArrayList subscriptions = new ArrayList();
  /**
   * Destination name to PredicateNode. A node is created on the first publish or enabling event
   * for its destination, and acknowledge drops it once it holds no envelopes.
   */
  HashMap nodes = new HashMap();
  String rootName;
  /**
   * Holds each DeliveryToken from beginWrite until commit or rollback clears its slot.
   */
  ConsumerList slots = new ConsumerList();
  /**
   * Sequence stamped on each added envelope. It wraps to 0 on reaching Integer.MAX_VALUE so the
   * post-increment never overflows: at MAX_VALUE it resets, the envelope gets 0 and the counter
   * moves to 1.
   */
  int nextSequence = 0;
  /**
   * Read once at construction from the topics#hierarchysubmode setting, default receive_all;
   * PredicateNode.matches uses it to compare topic depth with pattern depth.
   */
  String hierarchyMode;

  protected RootTopic( TopicManager aRegistry, String aName )
  {
    registry = aRegistry;
    rootName = aName;
    queue = (QueueSubsystem)SubsystemManager.getInstance().getActiveSubsystem( "kernel$queue" );
    hierarchyMode = Config.
      getProperty( "topics#hierarchysubmode",
        "receive_all" );
  }

  protected String getRootName()
  {
    return( rootName );
  }

  protected synchronized void subscribe( String aKey, String[] anArray )
  {
    // Duplicates are kept, and the registry is told of each subscription through a TopicInfo
    // carrying this server's name, the key and the pattern.
    subscriptions.add( new Subscription( aKey, anArray ) );
    registry.dispatch(
      new TopicInfo( null,
        SubsystemManager.getInstance().getServerName(),
        aKey,
        anArray, true ) );
  }

  protected synchronized void unsubscribe( String aKey, String[] anArray )
  {
    // Only the first subscription with this name is removed, and no TopicInfo is sent.
    for ( int i = 0; i < subscriptions.size(); i++ )
    {
      Subscription s = (Subscription)subscriptions.get( i );
      if ( s.getName().equals( aKey ) )
      {
        subscriptions.remove( s );
        break;
      }
    }
  }

  protected synchronized String[] getSubscriptionNames()
  {
    String[] result = new String[ subscriptions.size() ];
    for ( int i = 0; i < subscriptions.size(); i++ )
    {
      result[ i ] = ((Subscription)subscriptions.get( i )).getName();
    }
    return( result );
  }

  protected synchronized String findMatchingName( String[] aPath )
  {
    // First match in insertion order, or null when no subscription matches.
    String result = null;
    for ( int i = 0; i < subscriptions.size(); i++ )
    {
      Subscription s = (Subscription)subscriptions.get( i );
      if ( s.matches( aPath ) )
      {
        result = s.getName();
        break;
      }
    }
    return( result );
  }

  protected synchronized ArrayList getMatchingPatterns( String[] aPath )
  {
    // Returns null both for a null path and when nothing matches, never an empty list; matchNodes
    // reads null as no patterns.
    if ( aPath == null )
    {
      return( null );
    }

    if ( log.isDebugEnabled() )
    {
      StringBuffer b = new StringBuffer();
      for ( int i = 0; i < aPath.length; i++ )
      {
        if ( i != 0 )
          b.append( "." );
        b.append( aPath[i] );
      }
    }

    ArrayList result = null;
    for ( int i = 0; i < subscriptions.size(); i++ )
    {
      Subscription s = (Subscription)subscriptions.get( i );
      if ( s.matches( aPath ) )
      {
        if ( result == null )
          result = new ArrayList();
        result.add( s.getPattern() );
      }
    }
    return( result );
  }

  /**
   * Finds or creates the node for the envelope's destination, stamps the next sequence and adds
   * the envelope.
   */
  protected synchronized void publish( Envelope anEnvelope )
  {
    String key = anEnvelope.getDestination();
    PredicateNode node = (PredicateNode)nodes.get( key );
    if ( node == null )
    {
      node = new PredicateNode( key, anEnvelope.getPath() );
      nodes.put( key, node );
    }
    if ( nextSequence == Integer.MAX_VALUE )
    {
      nextSequence = 0;
    }
    anEnvelope.setSequence( nextSequence++ );
    node.addMessage( anEnvelope );

    // If this is the first message then we want to wake up observers
    if ( node.getPersistentCount() == 1 )
    {
      // persistentCount counts envelopes whose isPersistent() is false, so the registry hears of
      // the node whenever that count is 1 after the add, with the count as the TopicInfo's last
      // value.
      registry.dispatch(
        new TopicInfo(
            SubsystemManager.getInstance().getServerName(),
            key,
            anEnvelope.getPath(),
            node.getPersistentCount() ) );
    }
  }

  protected synchronized void acknowledge( Envelope anEnvelope )
  {
    String key = anEnvelope.getDestination();
    PredicateNode node = (PredicateNode)nodes.get( key );
    if ( node != null )
    {
      node.removeMessage( anEnvelope );
      // A node with no non-null envelopes leaves the map, but it is still read below for the count
      // it ended with.
      if ( node.isEmpty() )
        nodes.remove( key );

      // If this is the last message then we want to wake up observers
      if ( node.getPersistentCount() == 0 )
      {
        // A count of 0 after the removal is reported with the same key and path.
        registry.dispatch(
          new TopicInfo(
              SubsystemManager.getInstance().getServerName(),
              key,
              anEnvelope.getPath(),
              node.getPersistentCount() ) );
      }
    }
  }

  public synchronized ArrayList getEntries( String aResponseKey )
  {
    // A null path makes collectEntries take every node.
    return( collectEntries( null, aResponseKey ) );
  }

  public synchronized ArrayList collectEntries(
    String[] aMatchPath, String aKey )
  {
    ArrayList result = new ArrayList();
    Iterator itor = nodes.entrySet().iterator();
    while ( itor.hasNext() )
    {
      Map.Entry entry = (Map.Entry)itor.next();
      PredicateNode node = (PredicateNode)entry.getValue();
      // Nodes whose envelopes all report isPersistent() true are left out. The count reported is
      // the whole envelope list, e.g. one non-persistent and two persistent envelopes report 3.
      if ( ( aMatchPath == null ) || ( node.matches( aMatchPath ) ) )
      {
        if ( node.hasNonPersistent() )
        {
          TopicInfo info = new TopicInfo( aKey,
            SubsystemManager.getInstance().getServerName(),
            node.getName(),
            node.getPattern(),
            node.getMessageCount() );
          result.add( info );
        }
      }
    }
    return( result );
  }

  public synchronized void purge( String aDurableName )
  {
    // Remove the durable's entries from every node
    Iterator it = nodes.entrySet().iterator();

    while ( it.hasNext() )
    {
      Map.Entry entry = (Map.Entry)it.next();
      PredicateNode candidate = (PredicateNode)entry.getValue();
      // Only envelopes whose isPersistent() is true and whose owner equals the name are removed,
      // so persistentCount, which tracks the others, is untouched; nodes left empty stay in the
      // map.
      candidate.removeMessagesFor( aDurableName );
    }
  }

  protected synchronized void handleEvent( TopicInfo anInfo )
  {
    // A durable query gets one reply per node that matches its path and holds a non-persistent
    // envelope, keyed by the query's topic.
    if ( anInfo.isDurable() )
    {
      ArrayList entries = collectEntries( anInfo.getPath(), anInfo.getTopic() );
      for ( int i = 0; i < entries.size(); i++ )
      {
        registry.dispatch( (TopicInfo)entries.get( i ) );
      }
    }
    else
    {
      // Without a matching local subscription the event is ignored.
      String name = findMatchingName( anInfo.getPath() );
      if ( name != null )
      {
        // We have at least one local subscriber so we must cache the entry
        PredicateNode node = (PredicateNode)nodes.get( anInfo.getDestination() );
        if ( node == null )
        {
          // With no node yet, only a positive level creates one, holding a single envelope built
          // from the event; unlike publish, nothing is sent to the registry.
          if ( anInfo.getLevel() > 0 )
          {
            // Create a copy in the list if we are enabling an entry
            PredicateNode n = new PredicateNode( anInfo.getDestination(), anInfo.getPath() );
            nodes.put( anInfo.getDestination(), n );
            if ( nextSequence == Integer.MAX_VALUE )
            {
              nextSequence = 0;
            }
            Envelope e = new Envelope( anInfo, this );
            e.setSequence( nextSequence++ );
            n.addMessage( e );
          }
        }
        else
        {
          // Delete or enable will reference the same envelope (using equals())
          Envelope e = new Envelope( anInfo, this );
          // For an existing node there are four cases. An absent envelope at a level above 0 is
          // added with a new sequence, and a present envelope at level 0 is removed. The other two
          // cases change nothing.
          if ( !node.containsMessage( e ) )
          {
            if ( anInfo.getLevel() > 0 )
            {
              if ( nextSequence == Integer.MAX_VALUE )
              {
                nextSequence = 0;
              }
              e.setSequence( nextSequence++ );
              node.addMessage( e );
            }
          }
          else
          {
            if ( anInfo.getLevel() == 0 )
            {
              node.removeMessage( e );
            }
          }
        }
      }
    }
  }

  /**
   * Lifecycle calls do nothing, and isRunning reports true regardless.
   */
  public void start()
    throws QueueException2
  {
    // Ignore
  }

  public void stop()
    throws QueueException2
  {
    // Ignore
  }

  public boolean isRunning()
  {
    return( true );
  }

  /**
   * Allocates a slot, wraps its index in a DeliveryToken and stores the token in that slot; the
   * token is the id passed to dispatch and then to commit or rollback.
   */
  public synchronized Object beginWrite()
    throws QueueException2
  {
    Object result = null;
    int slot = slots.allocate( null );
    result = new DeliveryToken( slot );
    slots.set( slot, result );
    return( result );
  }

  /**
   * Messages reach receivers only through dispatch into envelope transactions; each read-side call
   * here throws or is ignored.
   */
  public Object beginRead()
    throws QueueException2
  {
    throw( new QueueException2( "RootTopic does not support this operation!" ) );
  }

  public synchronized void commit( Object anId )
    throws QueueException2
  {
    try
    {
      DeliveryToken item = (DeliveryToken)anId;
      long value = item.getDeliveryId();
      // When a listener is set, the delivery id becomes the LongHolder's delay. A listener of any
      // other type fails the cast and, like any exception here, is rethrown as QueueException2
      // carrying only its message.
      LongHolder holder = (LongHolder)getListener();
      if ( holder != null )
      {
        holder.setValue( value );
      }
      // Frees the slot taken in beginWrite.
      slots.set( item.getSlot(), null );
    }
    catch ( Exception e )
    {
      throw( new QueueException2( e.getMessage() ) );
    }
  }

  public synchronized void rollback( Object anId, boolean aCanDeadLetter )
    throws QueueException2
  {
    try
    {
      DeliveryToken item = (DeliveryToken)anId;
      // Releases the token before freeing its slot; errors surface as QueueException2 with the
      // cause's message.
      item.release();
      slots.set( item.getSlot(), null );
    }
    catch ( Exception e )
    {
      throw( new QueueException2( e.getMessage() ) );
    }
  }

  public void redeliverExpired()
    throws QueueException2
  {
    // Ignore
  }

  public long getTimeout()
    throws QueueException2
  {
    return( 0 );
  }

  public long getSize()
    throws QueueException2
  {
    return( 0 );
  }

  public Message receiveNoWait( Object anId )
    throws QueueException2
  {
    throw( new QueueException2( "not support" ) );
  }

  public Message receive( Object anId, Selector2 aSelector )
    throws QueueException2
  {
    throw( new QueueException2( "not support" ) );
  }

  public Message receive( Object anId, long aWaitTime )
    throws QueueException2, DeliveryException
  {
    throw( new QueueException2( "not support" ) );
  }

  public Message receive( Object anId, Selector2 aSelector, long aWaitTime )
    throws QueueException2, DeliveryException
  {
    throw( new QueueException2( "not support" ) );
  }

  public void asyncReceive( MessageHandler aHandler )
  {
    // Ignore
  }

  public void cancelWaiting( MessageHandler aHandle )
  {
    // Ignore
  }

  public void onTimeout( long aWaitTime, int aRedeliveryCount )
  {
    // Ignore
  }

  public void acknowledge( Object anId, String aMessageId )
    throws QueueException2
  {
    throw( new QueueException2( "not support" ) );
  }

  public String getMessageId( Object anId, Message aMsg )
    throws QueueException2
  {
    throw( new QueueException2( "not support" ) );
  }

  /**
   * Deep copy through a write and read round trip. The writeTo output is read back, and the first
   * int picks the message class through createMessage before readFrom fills it.
   */
  private JmsMessage copyMessage( JmsMessage anOrig )
    throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(
      new ByteBufferOutputStream( out ) );
    anOrig.writeTo( dos );
    dos.flush();
    dos.close();

    // Read message back
    ByteArrayInputStream in =
      new ByteArrayInputStream( out.toByteArray() );
    DataInputStream dis =
      new DataInputStream( new BufferedInputStream( in ) );

    int code = dis.readInt();
    JmsMessage result = JmsMessage.createMessage( code );
    result.readFrom( dis );
    dis.close();
    return( result );
  }

  /**
   * Sends aMsg into the transaction of each envelope in the node that passes four filters. When an
   * ack is pending, envelopes already delivered are skipped. Envelopes whose isPersistent() is
   * true pass only with aCanDeliverDeleted. A selector, if present, must match, and the NoLocal
   * rule below must allow it.
   */
  private void deliverTo(
    DeliveryToken aToken,
    JmsMessage aMsg,
    PredicateNode aNode,
    boolean aCanDeliverDeleted,
    boolean anIsAckPending )
    throws QueueException2
  {
    ArrayList messages = aNode.getMessages();
    for ( int j = 0; j < messages.size(); j++ )
    {
      Envelope envelope = (Envelope)messages.get( j );
      if ( ( envelope != null )
        && ( ( anIsAckPending && !envelope.isDelivered() )
        || ( !anIsAckPending ) ) )
      {
        if ( ( !envelope.isPersistent() )
          || ( envelope.isPersistent() && aCanDeliverDeleted ) )
        {
          Selector2 selector = envelope.getSelector();
          boolean send = false;
          if ( selector == null )
          {
            send = true;
          }
          else
          {
            send = selector.matches( aMsg );
          }
          if ( send )
          {
            // Do not forward message if it is NoLocal AND
            //   has cid AND
            //   origin cid matches
            String cid = null;
            try
            {
              cid = aMsg.getStringProperty( "JMS_ILINK_CID" );
            }
            catch ( Exception e )
            {
            }
            String envId = envelope.getOrigin() == null
              ? null : envelope.getOrigin().getId();
            // Trace: a non-NoLocal envelope always gets the message, and so does a NoLocal
            // envelope when JMS_ILINK_CID is absent. With cid A, a NoLocal envelope gets it only
            // when its origin exists and has an id other than A; origin id A or no origin skips
            // it.
            if ( !( envelope.isNoLocal() )
              || ( envelope.isNoLocal()
              && ( ( cid == null )
              || ( ( envelope.getOrigin() != null )
              && ( !cid.equals( envId ) ) ) ) ) )
            {
              // One transaction per envelope key is cached on the token and reused for the rest of
              // this write, including matches through other nodes.
              SubscriptionTransaction txn =
                aToken.getTransaction( envelope.getKey() );
              if ( txn == null )
              {
                try
                {
                  txn = envelope.createTransaction();
                }
                catch ( Exception e )
                {
                  throw( new QueueException2( e.getMessage() ) );
                }
                aToken.setTransaction( envelope.getKey(), txn );
              }
              try
              {
                // The first send of a write hands over the original instance and every later send
                // gets its own copy, so no two transactions share one message object; dispatch
                // resets the flag before routing.
                if ( aToken.isCopyRequired() )
                {
                  JmsMessage msg = copyMessage( aMsg );
                  txn.send( msg );
                }
                else
                {
                  txn.send( aMsg );
                  aToken.setCopyRequired( true );
                }
              }
              catch ( QueueException ex )
              {
                // Do not cache a transaction that throws an exception
                aToken.setTransaction( envelope.getKey(), null );
              }
              catch ( Exception e )
              {
                // Other failures abort the whole dispatch as QueueException2. A QueueException
                // only drops the cached transaction and lets the remaining envelopes still receive
                // the message.
                throw( new QueueException2( e.getMessage() ) );
              }
            }
          }
        }
      }
    }
  }

  /**
   * Returns the nodes matching at least one pattern, each added once, or null when nothing matches
   * or aPatterns is null; HashMap iteration leaves node order unspecified.
   */
  private ArrayList matchNodes( ArrayList aPatterns )
  {
    ArrayList result = null;
    Iterator itor = nodes.entrySet().iterator();
    while ( itor.hasNext() )
    {
      Map.Entry entry = (Map.Entry)itor.next();
      PredicateNode node = (PredicateNode)entry.getValue();
      if ( aPatterns != null )
      {
        for ( int i = 0; i < aPatterns.size(); i++ )
        {
          if ( node.matches( (String[])aPatterns.get( i ) ) )
          {
            if ( result == null )
              result = new ArrayList();
            result.add( node );
            break;
          }
        }
      }
    }
    return( result );
  }

  public synchronized void dispatch( Object anId, Message aMsg )
    throws QueueException2
  {
    // With no cached nodes there is nobody to deliver to, and the message is left unchanged.
    if ( nodes.size() == 0 )
    {
      return;
    }

    JmsMessage msg = (JmsMessage)aMsg;
    DeliveryToken token = (DeliveryToken)anId;
    token.setCopyRequired( false );

    // A message without a queue name gets this queue's name up to the '@', e.g. orders@x gives
    // orders. The name must contain '@', or substring(0, -1) throws.
    if ( msg.getQueueName3() == null )
    {
      String queue = getName();
      queue = queue.substring( 0, queue.indexOf( '@' ) );
      msg.setQueueName( queue );
    }

    // Only messages without a source id may reach envelopes whose isPersistent() is true.
    boolean canDeliverDeleted = msg.getSourceId() == null;

    // Route the message by matching pattern against predicate and declaring
    // a producer for each subscription
    String topic = null;
    try
    {
      // topic stays null when the destination is not a TopicDestination or cannot be read.
      topic = ((TopicDestination)aMsg.getJMSDestination()).getTopicName();
    }
    catch ( Exception e )
    {
    }

    // Routing takes two steps: the topic path selects local subscription patterns, and those
    // patterns select cached nodes.
    ArrayList patterns = getMatchingPatterns( TopicManager.splitName( topic ) );
    ArrayList nodelist = matchNodes( patterns );
    if ( nodelist != null )
    {
      for ( int i = 0; i < nodelist.size(); i++ )
      {
        PredicateNode node = (PredicateNode)nodelist.get( i );
        deliverTo( token, msg, node, canDeliverDeleted, msg.isAckPending() );
      }
    }
  }

  public SortedSet getPendingMessages()
    throws QueueException2
  {
    throw( new QueueException2( "not support" ) );
  }

  public Message getMessageFromCache( Comparable anId )
    throws QueueException2
  {
    throw( new QueueException2( "not support" ) );
  }

  public void clear()
    throws QueueException2
  {
    // Ignore
  }

  public long getDispatchedCount()
  {
    return( 0 );
  }

  /**
   * Local subscription: a name plus its topic pattern split into levels.
   */
  private class Subscription
  {
    String name;
    String[] pattern;

    Subscription( String aName, String[] aPattern )
    {
      name = aName;
      pattern = aPattern;
    }

    String getName()
    {
      return( name );
    }

    String[] getPattern()
    {
      return( pattern );
    }

    /**
     * Matches only paths of equal depth, checking each level with WildcardMatcher, pattern segment
     * first; a two-level pattern never matches a three-level topic.
     */
    boolean matches( String[] aTopic )
    {
      if ( log.isDebugEnabled() )
      {
        StringBuffer b = new StringBuffer();
        for ( int i = 0; i < aTopic.length; i++ )
        {
          if ( i != 0 )
            b.append( "." );
          b.append( aTopic[i] );
        }
      }

      boolean result = true;
      if ( pattern.length == aTopic.length )
      {
        WildcardMatcher matcher = new WildcardMatcher();
        for ( int i = 0; i < aTopic.length; i++ )
        {
          result = matcher.match( pattern[i], aTopic[i] );
          if ( !result )
            break;
        }
      }
      else
      {
        result = false;
      }
      return( result );
    }
  }

  /**
   * Cache entry for one destination, holding its name, its path, the attached envelopes and
   * persistentCount, the number of those envelopes whose isPersistent() is false.
   */
  private class PredicateNode
  {
    String name;
    String[] pattern;
    ArrayList messages = new ArrayList();
    int persistentCount;

    PredicateNode( String aName, String[] aPattern )
    {
      name = aName;
      pattern = aPattern;
      persistentCount = 0;
    }

    String getName()
    {
      return( name );
    }

    String[] getPattern()
    {
      return( pattern );
    }

    /**
     * persistentCount moves only for envelopes whose isPersistent() is false, here and in
     * removeMessage.
     */
    void addMessage( Envelope aRef )
    {
      messages.add( aRef );
      if ( !aRef.isPersistent() )
        persistentCount++;
    }

    void removeMessage( Envelope aRef )
    {
      messages.remove( aRef );
      if ( !aRef.isPersistent() )
        persistentCount--;
    }

    void removeMessagesFor( String aKey )
    {
      // Walks backwards so removing index i cannot shift an unvisited entry into a slot already
      // checked.
      for ( int i = messages.size() - 1; i >= 0; i-- )
      {
        Envelope env = (Envelope)messages.get( i );
        if ( ( env.isPersistent() ) && ( env.getOwner().equals( aKey ) ) )
        {
          messages.remove( i );
        }
      }
    }

    /**
     * Relies on Envelope.equals, so a separately built but equal envelope is found.
     */
    boolean containsMessage( Envelope aRef )
    {
      return( messages.contains( aRef ) );
    }

    boolean hasNonPersistent()
    {
      boolean result = false;
      for ( int i = 0; i < messages.size(); i++ )
      {
        Envelope ref = (Envelope)messages.get( i );
        if ( !ref.isPersistent() )
        {
          result = true;
          break;
        }
      }
      return( result );
    }

    ArrayList getMessages()
    {
      return( messages );
    }

    int getMessageCount()
    {
      return( messages.size() );
    }

    int getPersistentCount()
    {
      return( persistentCount );
    }

    /**
     * The depth rule depends on hierarchyMode. receive_only needs equal depth, receive_upper
     * rejects topics shallower than the pattern and receive_lower rejects deeper ones, while
     * receive_all or any other value skips the check. Only the shared prefix is then compared,
     * topic segment first, the reverse of Subscription.matches. For example, pattern [a, b] with
     * topic [a, b, c] passes the depth check under receive_upper and is compared on a and b only,
     * but fails under receive_lower.
     */
    boolean matches( String[] aTopic )
    {
      if ( log.isDebugEnabled() )
      {
        StringBuffer b = new StringBuffer();
        for ( int i = 0; i < aTopic.length; i++ )
        {
          if ( i != 0 )
            b.append( "." );
          b.append( aTopic[i] );
        }
      }

      boolean result = true;
      if ( !hierarchyMode.equalsIgnoreCase( "receive_all" ) )
      {
        if ( hierarchyMode.equalsIgnoreCase( "receive_only" ) )
        {
          if ( aTopic.length != pattern.length )
          {
            result = false;
          }
        }
        else if ( hierarchyMode.equalsIgnoreCase( "receive_upper" ) )
        {
          if ( aTopic.length < pattern.length )
          {
            result = false;
          }
        }
        else if ( hierarchyMode.equalsIgnoreCase( "receive_lower" ) )
        {
          if ( aTopic.length > pattern.length )
          {
            result = false;
          }
        }
      }

      if ( result )
      {

        WildcardMatcher matcher = new WildcardMatcher();
        for ( int i = 0; ( i < aTopic.length ) && ( i < pattern.length ); i++ )
        {
          result = matcher.match( aTopic[i], pattern[i] );
          if ( !result )
            break;
        }
      }
      return( result );
    }

    boolean isEmpty()
    {
      // True for an empty list too; only non-null entries count as content.
      boolean result = true;
      for ( int i = 0; i < messages.size(); i++ )
      {
        if ( messages.get( i ) != null )
        {
          result = false;
          break;
        }
      }
      return( result );
    }

    public String toString()
    {
      StringBuffer b = new StringBuffer();
      b.append( "PredicateNode: " );
      b.append( name );
      return( b.toString() );
    }
  }
}
