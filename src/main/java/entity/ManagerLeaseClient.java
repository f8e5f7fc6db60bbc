package entity;

import java.io.Serializable;

import javax.jms.DeliveryMode;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;

import jms.message.ObjectMessageImpl;
import protocol.Constants;
import timer.TimerEvent;
import timer.TimerListener;
import timer.TimerRegistry;

/**
 * Keeps a manager lease alive by sending a lease request at once and then again on every
 * RENEW_INTERVAL tick.
 */
public class ManagerLeaseClient
    implements TimerListener {
  String name;
  Queue queue;
  Lease lease = null;
  QueueSender sender;
  QueueReceiver receiver;

  /**
   * instantiates a lease client on the given queue and with
   * the given sender,receiver
   * @param name the client name
   * @param queue the queue
   * @param sender the sender
   * @param receiver the receiver
   */
  public ManagerLeaseClient(String name, Queue queue, QueueSender sender,
                            QueueReceiver receiver) {
    this.name = name;
    this.queue = queue;
    this.sender = sender;
    this.receiver = receiver;
  }

  /**
   * sets the lease; a non-null lease is requested at once and
   * renewed on a timer
   * @param lease the lease
   */
  public void setLease(Lease lease) {
    stopRenewal();
    this.lease = lease;
    if (lease != null) {
      sendLeaseRequest();
      // Any earlier registration was removed above, so this listener is registered once.
      TimerRegistry.getInstance().addTimerListener(Lease.RENEW_INTERVAL, this);
    }
  }

  public String getName() {
    return name;
  }

  /**
   * gets the configuration from the listening manager
   * @return the entity, or null on error
   */
  public Entity getConfiguration() {
    Entity e = null;
    try {
      ObjectMessageImpl msg = new ObjectMessageImpl();
      msg.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
      msg.setStringProperty(Constants.MGR_MSG_TYPE, Constants.COMMAND);
      // The reply is expected on the queue of the receiver that is blocked on below.
      msg.setJMSReplyTo(receiver.getQueue());
      // The command body is its name followed by an array holding one null argument.
      msg.setObject(new Serializable[] {Constants.GET_CONFIGURATION, new String[] {null}});
      sender.send(msg);
      // blocks until the manager replies
      ObjectMessageImpl resp = (ObjectMessageImpl) receiver.receive();
      e = (Entity) resp.getObject();
    }
    catch (Exception ex) {
      // On any failure, lease renewal stops and the method returns null.
      stopRenewal();
    }
    return e;
  }

  /**
   * sends a lease request message
   */
  public void sendLeaseRequest() {
    try {
      ObjectMessageImpl message = new ObjectMessageImpl();
      message.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
      message.setStringProperty(Constants.MGR_MSG_TYPE, Constants.LEASE_REQUEST);
      message.setObject(lease);
      sender.send(message);
    }
    catch (Exception ex) {
      // A send failure stops all later renewals; nothing here restarts them.
      stopRenewal();
    }
  }

  /**
   * on timer, renews the lease
   * @param evt the timer event
   */
  public void onTimer(TimerEvent evt)
  {
    sendLeaseRequest();
  }

  public void stopRenewal() {
    // Renewal is registered only when a lease was set, so with no lease there is nothing to
    // remove.
    if(lease != null) 
    { 
      TimerRegistry.getInstance().removeTimerListener(Lease.RENEW_INTERVAL, this); 
    }
  }
}
