/*
 * Tracks outstanding requests and wakes the caller when a reply, failure, cancellation or timeout
 * arrives. invoke stores an async request in the pending list, and the slot index travels with the
 * request and comes back on its reply. handleReply, failAll, cancel and the sweep in run each set
 * a reply on the request and notify it under the request's monitor. When both locks are held,
 * pending is always taken first and the request second. setState starts or stops the sweep thread.
 */
package messaging;

import javax.jms.JMSException;

import macaddress.ConsumerList;

public class RequestManager implements Runnable {
    public static final int STATE_RUNNING = 0;
    public static final int STATE_STOPPED = 1;
    static final int SWEEP_INTERVAL_MS = 60000;
    ConsumerList pending;
    Transport transport;
    int state;
    Thread thread;

    public RequestManager() {
        this.pending = new ConsumerList();
        this.transport = null;
        this.state = 0;
        this.thread = null;
        // Starts the sweep thread at once; the int constructor with 1 starts none.
        this.setState(0);
    }

    public RequestManager(int state) {
        this.pending = new ConsumerList();
        this.transport = null;
        this.state = 0;
        this.thread = null;
        this.setState(state);
    }

    public void setState(int state) {
        // Stopping detaches the thread before interrupting it. run then sees that the field no
        // longer points to itself and exits after its sleep.
        if(state == 1) {
            if(this.thread != null) {
                Thread detachedThread = this.thread;
                this.thread = null;
                detachedThread.interrupt();
            }
        } else if(state == 0 && this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }

        this.state = state;
    }

    public int getState() {
        return this.state;
    }

    public void setTransport(Transport transport) {
        this.transport = transport;
    }

    public Reply invoke(Request request) throws RequestTimeoutException, JMSException {
        // Non-async requests are fire-and-forget and always return null.
        if(!request.isAsync()) {
            this.transport.send(request);
            return null;
        } else {
            synchronized(this.pending) {
                request.setIndex(this.pending.add(request));
            }

            // Sending while holding the request's monitor means handleReply cannot notify until
            // wait has released it, so a fast reply is not missed.
            synchronized(request) {
                this.transport.send(request);

                try {
                    request.wait();
                } catch (Exception e) {
                    ;
                }
            }

            Reply reply = request.getReply();
            if(reply != null && reply.isFailed()) {
                throw (RequestTimeoutException)reply.getException();
            } else {
                return reply;
            }
        }
    }

    public void handleReply(Reply msg) {
        synchronized(this.pending) {
            int index = msg.getIndex();
            // A reply whose index is past the end of the list, or whose slot is empty, is dropped.
            if(index < this.pending.size()) {
                Request request = (Request)this.pending.get(index);
                if(request != null) {
                    request.setReply(msg);
                    // Only the last slot is removed; earlier slots are nulled so the other pending
                    // indexes stay valid. With slots 0 to 2 pending, a reply for 1 nulls that
                    // slot, and a reply for 2 then shrinks the list to size 2.
                    if(index == this.pending.size() - 1) {
                        this.pending.remove(index);
                    } else {
                        this.pending.set(index, (Object)null);
                    }

                    synchronized(request) {
                        request.notify();
                    }
                }
            }
        }

    }

    public void failAll(NoServiceException exception) {
        synchronized(this.pending) {
            for(int i = 0; i < this.pending.size(); ++i) {
                Request request = (Request)this.pending.get(i);
                if(request != null) {
                    synchronized(request) {
                        // Each waiter is woken before the list is cleared, with a reply that
                        // carries the exception but is not marked failed.
                        Reply reply = request.newReply();
                        reply.setDone(false);
                        reply.setException(exception);
                        request.setReply(reply);
                        request.notify();
                    }
                }
            }

            this.pending.clear();
        }
    }

    public void cancel(Request request) {
        synchronized(this.pending) {
            int index = this.pending.indexOf(request);
            if(index != -1) {
                synchronized(request) {
                    // A null reply makes invoke return null to the waiting caller.
                    request.setReply((Reply)null);
                    request.notify();
                }

                this.pending.remove(index);
            }
        }
    }

    public void run() {
        Thread thisThread = Thread.currentThread();

        while(true) {
            synchronized(this.pending) {
                long currentTime = System.currentTimeMillis();

                for(int i = 0; i < this.pending.size(); ++i) {
                    Request request = (Request)this.pending.get(i);
                    // Requests with deadline -1 are skipped. A request with deadline 1000 is
                    // failed by a sweep that runs at time 1500.
                    if(request != null && request.getDeadline() != -1L && request.getDeadline() < currentTime) {
                        if(i == this.pending.size() - 1) {
                            this.pending.remove(i);
                        } else {
                            this.pending.set(i, (Object)null);
                        }

                        synchronized(request) {
                            Reply reply = request.newReply();
                            reply.setDone(false);
                            reply.setException(new RequestTimeoutException("Request time out"));
                            reply.setFailed(true);
                            request.setReply(reply);
                            request.notify();
                        }
                    }
                }
            }

            try {
                // Deadlines are checked only once per 60000 ms interval, so a request can wait up
                // to a minute past its deadline.
                Thread.sleep(60000L);
            } catch (InterruptedException e) {
                ;
            }

            // setState(1), or a restart that creates a new thread, replaces the field and ends
            // this loop.
            if(this.thread != thisThread) {
                return;
            }
        }
    }
}
