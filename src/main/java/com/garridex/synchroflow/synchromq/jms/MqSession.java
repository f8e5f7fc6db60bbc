/*
 * Implements a JMS session on top of a request/reply channel. Message factories and
 * createQueue/createTopic build objects locally. Producers, consumers, browsers, temporary
 * destinations, commit, rollback, recover, unsubscribe and close each send one request through the
 * RequestManager, and a reply that is not done becomes a JMSException. Entries added by enqueue or
 * bufferMessage collect in a shared buffer: commit sends them as one batch in a transacted
 * session, and rollback, or close in a transacted session, discards them. Each consumer gets an
 * index in a ConsumerList, and handle(Object) uses that index to route each incoming
 * ProducerMessage to its consumer under the session monitor.
 */
package com.garridex.synchroflow.synchromq.jms;

import app.wire.AckSequenceMessage;
import app.wire.BatchRequest;
import app.wire.CloseAckMessage;
import app.wire.CloseMessage;
import app.wire.ConsumerAckMessage;
import app.wire.ConsumerMessage;
import app.wire.DestinationMessage;
import app.wire.DestinationRequest;
import app.wire.IdRequest;
import app.wire.IntReply;
import app.wire.IntValueMessage;
import app.wire.IntValueNode;
import app.wire.LongReply;
import app.wire.ParenListNode;
import app.wire.ProducerMessage;
import app.wire.PublishRequest;
import app.wire.ReceiveAckMessage;
import app.wire.ReceiveMessage;
import app.wire.SessionAckMessage;
import app.wire.SessionMessage;
import app.wire.TargetRequest;
import app.wire.ValueListNode;

import expr.ConsumerException;
import expr.ParseException;
import expr.SelectorImpl;

import jms.message.JmsMessage;
import jms.message.MapMessageImpl;
import jms.message.MqBytesMessage;
import jms.message.ObjectMessageImpl;
import jms.message.StreamMessageImpl;
import jms.message.TextMessageImpl;

import macaddress.ByteBufferOutputStream;
import macaddress.ConsumerList;
import macaddress.FileUtil;
import macaddress.SessionBase;

import messaging.Reply;
import messaging.Request;
import messaging.RequestHandler;
import messaging.RequestManager;
import messaging.RequestTimeoutException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/*
 * This class provides the implementation of most methods of javax.jms.Session.
 */
public class MqSession extends SessionBase implements Session, QueueSession, TopicSession, RequestHandler {

    /**
     * Set by close and shutdown and never reset, so a closed session cannot be reopened; checkOpen
     * and deliver both read it.
     */
    boolean closed = false;
    boolean transacted;
    int acknowledgeMode;
    int sessionId;
    int pendingAcks = 0; //reported to the connection when the session closes
    RequestManager manager;
    MqConnection connection; //A session belongs to a connection
    String sessionName;
    String clientId = null;
    ExceptionListener exceptionListener = null;
    /**
     * A consumer's position in this list is the index stored on it by addConsumer and carried by
     * incoming ProducerMessage requests, so removal nulls a slot instead of shifting later
     * entries.
     */
    ConsumerList consumers = new ConsumerList();
    /**
     * addConsumer and removeConsumer lock this object, while close and deliver walk the list under
     * the session's own monitor.
     */
    Object consumersLock = new Object();
    /**
     * Holds Request objects from enqueue and byte arrays from bufferMessage in arrival order;
     * every access locks the list itself, and sendBatch drains it.
     */
    ArrayList buffer = new ArrayList();

    /**
     * Create a new session. This constructor do not create any thread!
     */
    protected MqSession(MqConnection connection, boolean transacted, int ackmode, int sessionId, RequestManager manager, String clientName) {
        super(100);
        this.connection = connection;
        this.transacted = transacted;
        this.acknowledgeMode = ackmode;
        // Every request this session later sends to the server carries this id.
        this.sessionId = sessionId;
        this.manager = manager;
        this.sessionName = clientName;
    }

    /*
     * Set the client id of this session. No checking is done here.
     */
    void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * This method return the client id set for this session.
     */
    String getClientId() {
        return this.clientId;
    }

    /**
     * Check the state of the session to see if it is already closed.
     */
    void checkOpen() throws JMSException {
        // Called first by most public methods, so after close they fail with an
        // IllegalStateException, a subclass of JMSException.
        if (closed) {
            throw new javax.jms.IllegalStateException("Session closed");
        }
    }

    /*
     * Deliver a request for dispatch
     */
    public void enqueue(Request req) {
        synchronized (buffer) {
            buffer.add(req);
        }
    }

    /*
     * This method is used to buffer a message with its destination
     * consumer id!
     */
    public void bufferMessage(int id, JmsMessage msg) {
        synchronized (buffer) {
            // Each chunk is the consumer id as a 4-byte big-endian int followed by the message's
            // own encoding, so id 7 starts with bytes 00 00 00 07.
            ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(new ByteBufferOutputStream(byteArrayStream));
            try {
                dataOutputStream.writeInt(id);
                msg.writeTo(dataOutputStream);
                dataOutputStream.flush();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            buffer.add(byteArrayStream.toByteArray());
        }
    }

    /**
     * Send a batch request carrying all buffered entries to the server.
     * The buffer is drained afterwards.
     */
    public Reply sendBatch(BatchRequest req) throws RequestTimeoutException, JMSException {
        synchronized (buffer) {
            // The snapshot and clear happen together under the lock, so an entry added while the
            // batch is being sent goes into the next batch and is not lost by the clear.
            Object[] chunks = buffer.toArray(new Object[buffer.size()]);
            req.setChunks(chunks);
            buffer.clear();
        }
        // The request is sent outside the lock so enqueue and bufferMessage are not blocked during
        // the round trip; if invoke throws, the drained entries are already gone from the buffer.
        return manager.invoke(req);
    }

    /**
     * Clear all buffered messages
     */
    public void clearBuffer() {
        synchronized (buffer) {
            buffer.clear();
        }
    }

    /**
     * Set the exception listener for this session
     */
    void setExceptionListener(ExceptionListener el) {
        exceptionListener = el;
    }

    /**
     * Set the pending acks for the session.
     */
    void setPendingAcks(int pendingAcks) {
        this.pendingAcks = pendingAcks;
    }

    /**
     * Get the pending acks for a session
     */
    int getPendingAcks() {
        return this.pendingAcks;
    }

    /**
     * Register a message consumer to the session.
     */
    void addConsumer(ConsumerHandle consumer) {
        synchronized (consumersLock) {
            // Rebuilds the list if it is null; addConsumer is the only method here that checks for
            // this.
            if (consumers == null) {
                consumers = new ConsumerList();
            }

            // The index returned by add is written back onto the consumer, and deliver later uses
            // it to find this consumer again.
            consumer.setIndex(consumers.add(consumer));
        }
    }

    /**
     * Remove a consumer.
     */
    void removeConsumer(ConsumerHandle consumer) {
        synchronized (consumersLock) {

            // The consumer is found by identity, and its slot is set to null so the indexes of
            // every later consumer stay valid.
            for (int i = 0; i < consumers.size(); i++) {

                if (consumers.get(i) == consumer) {
                    consumers.set(i, null);
                    break;
                }
            }
        }
    }

    /**
     * Create a bytes message instance.
     */
    public BytesMessage createBytesMessage() throws JMSException {
        checkOpen();
        return new MqBytesMessage();
    }

    /**
     * Create a map message instance.
     */
    public MapMessage createMapMessage() throws JMSException {
        checkOpen();
        return new MapMessageImpl();
    }

    /**
     * Create a basic JMS message.
     */
    public Message createMessage() throws JMSException {
        checkOpen();
        return new JmsMessage();
    }

    /**
     * Create an ObjectMessage.
     */
    public ObjectMessage createObjectMessage() throws JMSException {
        checkOpen();
        return new ObjectMessageImpl();
    }

    /**
     * create an object message with a payload
     */
    public ObjectMessage createObjectMessage(Serializable prop) throws JMSException {
        checkOpen();
        ObjectMessage msg = createObjectMessage();
        msg.setObject(prop);
        return msg;
    }

    /**
     * Create a stream message.
     */
    public StreamMessage createStreamMessage() throws JMSException {
        checkOpen();
        return new StreamMessageImpl();
    }

    /**
     * create a text message.
     */
    public TextMessage createTextMessage() throws JMSException {
        checkOpen();
        return new TextMessageImpl();
    }

    /**
     * create a text message with a payload.
     */
    public TextMessage createTextMessage(String msgbody) throws JMSException {
        checkOpen();
        TextMessage msg = createTextMessage();
        msg.setText(new String(msgbody));
        return msg;
    }

    /**
     * get transacted
     */
    public boolean getTransacted() throws JMSException {
        checkOpen();
        return this.transacted;
    }

    /**
     * get the acknowledge mode
     */
    public int getAcknowledgeMode() throws JMSException {
        return this.acknowledgeMode;
    }

    /**
     * Commit all the message. It only work for transacted session.
     */
    public void commit() throws JMSException {
        checkOpen();

        if (transacted) {

            Reply reply = null;
            try {
                // Sends every buffered entry as one BatchRequest; a reply that is not a LongReply
                // fails the cast inside the try and surfaces as a JMSException.
                reply = (LongReply) this.sendBatch(new BatchRequest(sessionId));
            } catch (Exception ex) {
                throw new JMSException(ex.toString());
            }

            if (!reply.isDone()) {
                throw new JMSException(reply.getException().toString());
            }

            //wait for the delay returned by the server before returning
            long timestamp = ((LongReply) reply).getTimestamp();

            if (timestamp > 0) {

                try {
                    Thread.sleep(timestamp);
                } catch (Exception ex) {
                }
            }
        } else {
            throw new javax.jms.IllegalStateException("This is not a transacted session!");
        }
    }

    /**
     * Rollback all messages. It works only for transacted session.
     */
    public void rollback() throws JMSException {

        checkOpen();
        if (transacted) {
            // The local buffer is emptied before the server is asked to roll back, so no entry
            // from the discarded transaction can go out with a later commit.
            this.clearBuffer();
            Reply reply = null;

            try {
                // A ValueListNode carrying the session id is the rollback request sent to the
                // server.
                reply = manager.invoke(new ValueListNode(sessionId));
            } catch (Exception ex) {
                throw new JMSException(ex.toString());
            }

            if (!reply.isDone()) {
                throw new JMSException(reply.getException().getMessage());
            }
        } else {
            throw new javax.jms.IllegalStateException("This is not a transacted session!");
        }
    }

    /**
     * is closed
     */
    boolean isClosed() {
        return closed;
    }

    /**
     * close the session.
     */
    public void close() throws JMSException {
        // A second close returns at once without sending another request.
        if (closed) {
            return;
        }

        Reply reply = null;

        synchronized (this) {
            // The flag is set before the teardown so that checkOpen and deliver stop accepting
            // work while consumers are being closed.
            closed = true; //this make this session not available.

            // Null slots left by removeConsumer are skipped; every remaining consumer is closed
            // before the list is cleared.
            for (int i = 0; i < consumers.size(); i++) {
                ConsumerHandle consumer = (ConsumerHandle) consumers.get(i);
                if (consumer != null) {
                    consumer.close();
                }
            }

            consumers.clear();

            if (transacted) {
                this.clearBuffer();
            }

            try {
                // An IdRequest with the session id asks the server to close the session. If invoke
                // throws, the JMSException leaves this block, and releaseResources, sessionClosed
                // and removeSession are not reached.
                reply = manager.invoke(new IdRequest(sessionId));
            } catch (Exception ex) {
                throw new JMSException(ex.toString());
            }

            this.releaseResources();
        }

        // The connection is told about pendingAcks and drops the session after the lock is
        // released. The reply is checked only afterwards, so a server-side failure still leaves
        // the session closed and deregistered.
        connection.sessionClosed(pendingAcks);

        connection.removeSession(this);

        if (!reply.isDone()) {
            throw new JMSException(reply.getException().toString());
        }
    }

    /**
     * Close the session locally without sending a request to the server.
     */
    void shutdown() {
        // Performs the same local teardown as close, but sends no request, does not notify the
        // connection, and does not lock the session.
        closed = true; //this make this session not available.

        for (int i = 0; i < consumers.size(); i++) {
            ConsumerHandle consumer = (ConsumerHandle) consumers.get(i);
            if (consumer != null) {
                consumer.close();
            }
        }

        consumers.clear();

        if (transacted) {
            this.clearBuffer();
        }

        this.releaseResources();
    }

    /**
     * recover a session. Return all unack messages to the users.
     */
    public void recover() throws JMSException {
        checkOpen();

        // Recover applies only to non-transacted sessions; a ParenListNode with the session id
        // asks the server to redeliver unacknowledged messages.
        if (!transacted) {
            Reply reply = null;

            try {
                reply = manager.invoke(new ParenListNode(sessionId));
            } catch (Exception ex) {
                throw new JMSException(ex.toString());
            }

            if (!reply.isDone()) {
                throw new JMSException(reply.getException().toString());
            }
        } else {
            throw new javax.jms.IllegalStateException("Can not recover a transacted session!");
        }
    }

    /**
     * Get the message listener. Currently, it is not supported!
     */
    public MessageListener getMessageListener() throws JMSException {
        checkOpen();
        // The closed check runs first, so a closed session reports IllegalStateException instead
        // of the unsupported error.
        throw new JMSException("getMessageListener is not supported yet!");
    }

    /**
     * set the message listener. Currently, it is not supported!
     */
    public void setMessageListener(MessageListener listener) throws JMSException {
        checkOpen();
        throw new JMSException("setMessageListener is not supported yet!");
    }

    /**
     * Create a message producer.
     */
    public MessageProducer createProducer(Destination dest)
            throws JMSException {

        MessageProducer producer = null;

        checkOpen();

        // With a null destination no request is sent; the producer gets target id -1 and so has no
        // server-side target.
        if (dest == null) {
            //producer without a destination
            producer = new DestinationProducer(this, dest, sessionId, -1, manager, sessionName);
        } else if (dest instanceof Topic) {

            Reply reply = null;
            TopicProducer client = null;
            producer = null;

            try {
                // For a topic, the server registers a target and the IntValueNode reply's value
                // becomes the producer's target id. A Topic that is not a TopicDestination fails
                // the cast inside the try and becomes a JMSException.
                reply = (IntValueNode) manager.invoke(new DestinationMessage(sessionId,
                        (TopicDestination) dest));
            } catch (Exception ex) {
                throw new JMSException(ex.toString());
            }

            if (reply.isDone()) {
                int targetId = ((IntValueNode) reply).getValue();

                client = new TopicProducer(this, (Topic) dest, sessionId, targetId,
                        manager, sessionName, connection.getClientID());

                producer = client;
            } else { //There is an exception thrown out at server
                throw new JMSException(reply.getException().toString());
            }

        } else {
            // Any destination that is not a Topic takes this path and must be a QueueDestination;
            // the target id comes from the IntValueMessage reply.
            MqQueueSender client = null;
            producer = null;
            IntValueMessage reply = null;

            try {
                reply = (IntValueMessage) manager.invoke(new TargetRequest(
                        sessionId, (QueueDestination) dest));
            } catch (Exception ex) {
                throw new JMSException(ex.toString());
            }

            if (reply.isDone()) {
                client = new MqQueueSender(this, (Queue) dest, sessionId,
                        reply.getValue(), manager, sessionName);
                producer = client;
            } else { //There is an exception thrown out
                throw new JMSException(reply.getException().toString());
            }
        }

        return producer;
    }

    /**
     * Create a message consumer from Destination directly.
     */
    public MessageConsumer createConsumer(Destination dest) throws JMSException {
        return this.createConsumer(dest, null);
    }

    /**
     * Create a message consumer from destination with message selector.
     */
    public MessageConsumer createConsumer(Destination dest, String sel)
            throws JMSException {
        return this.createConsumer(dest, sel, false);
    }

    /**
     * Create a message consumer from destination with message selector and
     * non local flag.
     */
    public MessageConsumer createConsumer(Destination dest, String sel, boolean nolocal)
            throws JMSException {

        MessageConsumer consumer = null;

        checkOpen();

        if (dest == null) {
            throw new InvalidDestinationException("destination can not be null!");
        }

        // An empty selector is treated as no selector. A non-empty one is parsed here only to
        // reject bad syntax early, and the parsed object is discarded while the string is sent to
        // the server.
        if ((sel != null) && sel.equals("")) {
            sel = null;
        }

        if (sel != null) {
            try {
                SelectorImpl selector = new SelectorImpl();
                selector.parseSelector(sel);
            } catch (ParseException ex) {
                throw new InvalidSelectorException(new StringBuffer("Wrong selector:").append(ex.getMessage()).toString());
            } catch (ConsumerException ex) {
                throw new InvalidSelectorException(new StringBuffer("Wrong selector:").append(ex.getMessage()).toString());
            }
        }

        Reply reply = null;

        if (dest instanceof Topic) {
            TopicConsumer client = null;
            consumer = null;

            try {
                // PublishRequest carries the selector and the nolocal flag. The sequence in the
                // AckSequenceMessage reply is set on the new TopicConsumer before it is
                // registered.
                reply = (AckSequenceMessage) manager.invoke(new PublishRequest(
                        sessionId, (TopicDestination) dest, sel, nolocal));
            } catch (Exception ex) {
                throw new JMSException(ex.toString());
            }

            if (reply.isDone()) {
                int sequence = ((AckSequenceMessage) reply).getSequence();
                client = new TopicConsumer(transacted, acknowledgeMode, sessionId,
                        manager, (Topic) dest, sel, this, nolocal);
                client.setSequence(sequence);
                addConsumer(client);
                consumer = client;

            } else {
                throw new JMSException(reply.getException().toString());
            }

        } else {
            MqQueueReceiver client = null;
            consumer = null;

            try {
                // ConsumerMessage registers a queue receiver, and the count from the
                // ConsumerAckMessage reply is set on the receiver.
                reply = (ConsumerAckMessage) manager.invoke(new ConsumerMessage(
                        sessionId, (QueueDestination) dest, sel));
            } catch (Exception ex) {
                throw new JMSException(ex.toString());
            }

            if (reply.isDone()) {
                int size = ((ConsumerAckMessage) reply).getCount();
                client = new MqQueueReceiver(transacted, acknowledgeMode, sessionId,
                        manager, (Queue) dest, sel, this);
                client.setCount(size);
                // Registration happens only after the server accepts the consumer, so a failed
                // request leaves no entry in the consumer list.
                addConsumer(client);
                consumer = client;
            } else {
                throw new JMSException(reply.getException().toString());
            }
        }
        return consumer;
    }

    /**
     * QueueSession: a receiver is a consumer of a queue.
     */
    public QueueReceiver createReceiver(Queue queue) throws JMSException {
        // The queue goes through createConsumer, so a Topic passed here would take the topic path.
        return (QueueReceiver) createConsumer(queue);
    }

    public QueueReceiver createReceiver(Queue queue, String sel) throws JMSException {
        return (QueueReceiver) createConsumer(queue, sel);
    }

    /**
     * QueueSession: a sender is a producer of a queue, or of none.
     */
    public QueueSender createSender(Queue queue) throws JMSException {
        // A null queue gives an unbound sender with target id -1 and no server request; checkOpen
        // is called explicitly because createProducer, which would check it, is skipped.
        if (queue == null) {
            checkOpen();
            return new MqQueueSender(this, null, sessionId, -1, manager, sessionName);
        }
        return (QueueSender) createProducer(queue);
    }

    /**
     * TopicSession: a subscriber is a consumer of a topic.
     */
    public TopicSubscriber createSubscriber(Topic topic) throws JMSException {
        return (TopicSubscriber) createConsumer(topic);
    }

    public TopicSubscriber createSubscriber(Topic topic, String sel, boolean nolocal) throws JMSException {
        return (TopicSubscriber) createConsumer(topic, sel, nolocal);
    }

    /**
     * TopicSession: a publisher is a producer of a topic, or of none.
     */
    public TopicPublisher createPublisher(Topic topic) throws JMSException {
        // Like createSender, a null topic gives an unbound publisher with target id -1 and no
        // request to the server.
        if (topic == null) {
            checkOpen();
            return new TopicProducer(this, null, sessionId, -1, manager, sessionName, connection.getClientID());
        }
        return (TopicPublisher) createProducer(topic);
    }

    /**
     * Create a mq Queue
     */
    public Queue createQueue(String queueName) throws JMSException {
        // The queue exists only locally; nothing is sent to the server, and the name must pass
        // FileUtil.validateQueueName, whose error message becomes the JMSException text.
        checkOpen();
        Queue queue = null;

        if (queueName == null) {
            throw new InvalidDestinationException("queueName is null!");
        }

        try {
            FileUtil.validateQueueName(queueName);
        } catch (Exception ex) {
            throw new JMSException(ex.getMessage());
        }

        queue = new QueueDestination(queueName);

        return queue;
    }

    /**
     * create a topic.
     */
    public Topic createTopic(String topicName) throws JMSException {
        Topic topic = null;

        // Only name checks are made; the topic object is built locally and no server request is
        // sent.
        if (topicName == null) {
            throw new InvalidDestinationException("Topic name can not be null!");
        }

        try {
            FileUtil.validateTopicName(topicName);
        } catch (Exception ex) {
            throw new JMSException(ex.getMessage());
        }

        topic = new TopicDestination(topicName);
        return topic;
    }

    /**
     * create a durable subscriber.
     */
    public TopicSubscriber createDurableSubscriber(Topic topic, String subname)
            throws JMSException {
        return createDurableSubscriber(topic, subname, null, false);
    }

    /**
     * create a durable subscriber.
     */
    public TopicSubscriber createDurableSubscriber(Topic topic,
            String subname, String sel, boolean nolocal)
            throws JMSException {

        // The checks run in this order: open state, topic, subscription name, selector syntax,
        // then the subscription name rules. Only after all of them pass is a request sent.
        checkOpen();

        if (topic == null) {
            throw new InvalidDestinationException("Topic can not be null!");
        }

        if (subname == null) {
            throw new InvalidDestinationException("Subscription name can not be null!");
        }

        if ((sel != null) && sel.equals("")) {
            sel = null;
        }

        if (sel != null) {
            try {
                SelectorImpl selector = new SelectorImpl();
                selector.parseSelector(sel);
            } catch (ParseException ex) {
                throw new InvalidSelectorException(new StringBuffer("Wrong selector:").append(ex.getMessage()).toString());
            } catch (ConsumerException ex) {
                throw new InvalidSelectorException(new StringBuffer("Wrong selector:").append(ex.getMessage()).toString());
            }
        }

        try {
            FileUtil.validateSubscriptionName(subname);
        } catch (Exception ex) {
            throw new JMSException(ex.getMessage());
        }

        Reply reply = null;

        TopicConsumer client = null;

        try {
            // DestinationRequest carries the subscription name along with the selector and nolocal
            // flag; the IntReply value is the sequence set on the new consumer.
            reply = (IntReply) manager.invoke(new DestinationRequest(
                    sessionId, (TopicDestination) topic, sel, nolocal, subname));
        } catch (Exception ex) {
            throw new JMSException(ex.toString());
        }

        if (reply.isDone()) {
            int sequence = ((IntReply) reply).getValue();
            client = new TopicConsumer(transacted, acknowledgeMode, sessionId,
                    manager, topic, sel, this, nolocal);
            client.setSequence(sequence);
            addConsumer(client);
            return client;
        } else {
            throw new JMSException(reply.getException().toString());
        }
    }

    /**
     * create a queue browser.
     */
    public QueueBrowser createBrowser(Queue queue) throws JMSException {
        checkOpen();
        return createBrowser(queue, null);
    }

    /**
     * create a queue browser.
     */
    public QueueBrowser createBrowser(Queue queue, String sel) throws JMSException {
        checkOpen();

        if (queue == null) {
            throw new InvalidDestinationException("queue should not be null!");
        }

        // Comparing from the literal side also accepts a null selector without a
        // NullPointerException.
        if ("".equals(sel)) {
            sel = null;
        }

        if (sel != null) {
            try {
                SelectorImpl selector = new SelectorImpl();
                selector.parseSelector(sel);
            } catch (ParseException ex) {
                throw new InvalidSelectorException(new StringBuffer("Wrong selector:").append(ex.getMessage()).toString());
            } catch (ConsumerException ex) {
                throw new InvalidSelectorException(new StringBuffer("Wrong selector:").append(ex.getMessage()).toString());
            }
        }

        Reply reply = null;

        MqQueueBrowser browser = null;

        try {
            // The server answers with a separate browser session id, which the browser receives
            // alongside this session's own id.
            reply = (SessionAckMessage) manager.invoke(new SessionMessage(
                    sessionId, (QueueDestination) queue, sel));
        } catch (Exception ex) {
            throw new JMSException(ex.toString());
        }

        if (reply.isDone()) {
            int browserSessionId = ((SessionAckMessage) reply).getSessionId();
            browser = new MqQueueBrowser(this, queue, sel, sessionId,
                    browserSessionId, manager);
            return browser;
        } else {
            throw new JMSException(reply.getException().toString());
        }
    }

    /**
     * Create a temporary queue.
     */
    public TemporaryQueue createTemporaryQueue() throws JMSException {
        checkOpen();

        Reply reply = null;
        MqTemporaryQueue queue = null;

        try {
            // A ReceiveMessage asks the server for a temporary name, and the reply text becomes
            // the queue's name. The reply is tested for success only after the queue object is
            // built.
            reply = (ReceiveAckMessage) manager.invoke(new ReceiveMessage());

            queue = new MqTemporaryQueue(((ReceiveAckMessage) reply).getText(),
                    manager);
        } catch (Exception ex) {
            throw new JMSException(ex.toString());
        }

        if (reply.isDone()) {
            return queue;
        } else {
            throw new JMSException(reply.getException().toString());
        }
    }

    /**
     * Create a temporary topic.
     */
    public TemporaryTopic createTemporaryTopic() throws JMSException {
        checkOpen();

        Reply reply = null;
        MqTemporaryTopic topic = null;

        try {
            // Sends the same request as createTemporaryQueue; the reply text names the temporary
            // topic.
            reply = (ReceiveAckMessage) manager.invoke(new ReceiveMessage());

            topic = new MqTemporaryTopic(((ReceiveAckMessage) reply).getText(),
                    manager);

        } catch (Exception ex) {
            throw new JMSException(ex.toString());
        }

        if (reply.isDone()) {
            return topic;
        } else {
            throw new JMSException(reply.getException().toString());
        }
    }

    /**
     * Unsubscribe a durable subscription.
     */
    public void unsubscribe(String subname) throws JMSException {

        if (subname == null) {
            throw new InvalidDestinationException("Durable name can not be null!");
        }

        Reply reply = null;
        try {
            // CloseMessage with the session id and subscription name asks the server to drop the
            // durable subscription.
            reply = (CloseAckMessage) manager.invoke(new CloseMessage(sessionId,
                    subname));
        } catch (Exception ex) {
            throw new JMSException(ex.toString());
        }

        if (!reply.isDone()) {
            throw new JMSException(reply.getException().toString());
        }
    }

    /**
     * Get the connection client id.
     */
    String getConnectionClientId() throws JMSException {
        return this.connection.getClientID();
    }

    /*
     * This method synchronized on MqSession.this to make sure
     * that only one consumer at a time is delivering messages.
     */
    private void deliver(ProducerMessage req) {
        // Messages arriving after close are dropped without sending any reply, even for async
        // requests.
        if (closed) {
            return;
        }

        synchronized (this) {
            // The producer id on the request is the consumer index assigned in addConsumer; an
            // index past the end of the list drops the message with no reply.
            int index = req.getProducerId();

            if (index >= consumers.size()) {
                return;
            }

            JmsMessage msg = req.getPayload();

            ConsumerHandle consumer = (ConsumerHandle) consumers.get(index);

            if (consumer != null) {
                RuntimeException ex = null;
                synchronized (this) {
                    try {
                        // A RuntimeException from the consumer is kept instead of thrown, so an
                        // async sender still receives a reply that carries it and is marked not
                        // done.
                        consumer.deliver(msg);
                    } catch (RuntimeException re) {
                        //save the exception
                        ex = re;
                    }

                    if (req.isAsync()) {
                        Reply reply = req.newReply();
                        reply.setException(ex);
                        reply.setDone(ex == null);
                        reply.deliver();
                    }
                }
            } else {

                // A removed consumer leaves a null slot, so the message is dropped, but an async
                // request still gets a reply marked done.
                if (req.isAsync()) {
                    Reply reply = req.newReply();
                    reply.setDone(true);
                    reply.deliver();
                }
            }
        }
    }

    /**
     * Implement the interface RequestHandler.
     * Always returns true; objects that are not a ProducerMessage are ignored.
     */
    public boolean handle(Object obj) {
        try {
            // Objects that are not a ProducerMessage fail the cast and are dropped quietly.
            deliver((ProducerMessage) obj);
        } catch (ClassCastException ce) {
        }

        return true;
    }

    /**
     * Hand a low level request to the session for dispatching.
     */
    public void handle(Request req) {
        // The request is dispatched through dispatchRequest from SessionBase.
        this.dispatchRequest(req);
    }
}
