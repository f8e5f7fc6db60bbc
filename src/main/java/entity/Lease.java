package entity;

import java.io.Serializable;

import javax.jms.Queue;

/**
 * Lease is a data structure for lease
 */
public class Lease
    implements Serializable {
  /**
   * lease time interval
   */
  public final static long LEASE_TIME = 2 * 60 * 1000;

  /**
   * Renewing every half lease allows one missed renewal: 120000 ms lease, 60000 ms renewal.
   */
  public final static long RENEW_INTERVAL = LEASE_TIME / 2;
  Queue queue;
  boolean administrator;
  /**
   * The owner and leaseStart fields are transient, so a deserialized lease has a null owner and a
   * start time of 0 and counts as expired until setLeaseStart is called.
   */
  transient Object owner = null;

  /**
   * the lease start time
   */
  transient long leaseStart;

  /**
   * instantiates a lease object of the given admin queue and
   * whether an administrator
   * @param queue the queue
   * @param admin whether an administrator
   */
  public Lease(Queue queue, boolean admin) {
    this.queue = queue;
    administrator = admin;
    leaseStart = System.currentTimeMillis();
  }

  public Queue getQueue() {
    return queue;
  }


  /**
   * sets the owner of this lease
   * @param session the owner session
   */
  public void setOwner(Object session) {
    owner = session;
  }

  public Object getOwner() {
    return owner;
  }

  public void setLeaseStart(long start) {
    leaseStart = start;
  }

  public boolean isAdministrator() {
    return administrator;
  }

  public boolean isExpired(long now) {
    // The lease counts as expired only strictly after start plus LEASE_TIME. Example: a start of 0
    // is still valid at now=120000 and expired at 120001.
    if (leaseStart + LEASE_TIME < now) {
      return true;
    }
    return false;
  }

  public String toString() {
    return new StringBuffer().append("Lease:[administrator listening queue:").
        append(queue).append("]").toString();
  }
}
