/*
 * Forwards messages from subscribed topics to one network connection. The constructor creates a
 * temporary kernel queue and an asynchronous consumer on it. subscribe routes each topic into that
 * queue. onMessage writes each delivered message to the connection's output stream, commits, and
 * arms a fresh consumer. close can be reached directly or through cancel, onError or a failed
 * send; it drops all subscriptions and deletes the queue.
 */
package app.topic;

import app.queue.MessageHandler;
import app.queue.QueueSubsystem;
import app.session.ConsumerSession;
import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.net.NetSubsystemBase;
import jms.message.JmsMessage;
import net.melroro.Connection2;
import transaction.ProducerTransaction;

import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Iterator;

import javax.jms.Message;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

// 主题多播处理器
public class MulticastTopicHandler extends MessageHandler {
    static Logger logger;
    QueueSubsystem kernelQueue;
    TopicManager connection;
    NetSubsystemBase network;
    Connection2 channel;
    DataOutputStream output;
    /**
     * Maps each topic name to the consumer id returned by subscribeFull, which is used later to
     * close that consumer.
     */
    HashMap subscriptions = new HashMap();
    String queueName;
    ConsumerSession session;
    ProducerTransaction consumer;
    /**
     * Set once by close and never cleared; onMessage and canRun check it.
     */
    boolean closed = false;

    public MulticastTopicHandler(TopicManager connection, Connection2 channel)
            throws Exception {
        this.connection = connection;
        this.channel = channel;
        output = new DataOutputStream(channel.getOutputStream());
        kernelQueue = (QueueSubsystem) SubsystemManager.getInstance()
                .getActiveSubsystem("kernel$queue");
        network = (NetSubsystemBase) SubsystemManager.getInstance()
                .getActiveSubsystem("kernel$network");

        // The queue must exist before the receiver is opened on it and before any subscribe routes
        // topics into it.
        queueName = kernelQueue.createTemporaryQueue();

        session = kernelQueue.openReceiver(queueName, null, null);

        consumer = session.createConsumer(false);
        consumer.setAsyncListener(this);
    }

    // 订阅函数
    // 将主题订阅到临时队列 queueName，内部命名主题除外
    public synchronized void subscribe(String name) throws Exception {
        // Requests for this name are ignored, so it is never stored or unsubscribed.
        if (name.equals("internal.naming")) {
            return;
        }
        // Re-subscribing the same name replaces the stored consumer id and closes the old one.
        Integer old = (Integer) subscriptions.put(name, new Integer(connection.subscribeFull(name,
                null, false, queueName, true)));
        if (old != null)
            connection.closeConsumer(old.intValue());
    }

    // 退订函数
    public synchronized void unsubscribe(String name) throws Exception {
        Integer tmp;

        tmp = (Integer) subscriptions.remove(name);
        // Unknown or already removed names do nothing.
        if (tmp != null)
            connection.closeConsumer(tmp.intValue());
    }

    public synchronized void close() {
        if (closed)     // 如果关了就直接返回
            return;
        closed = true;
        // Names are copied first because unsubscribe removes entries from the map, which would
        // break an iterator over its key set.
        String[] names = new String[subscriptions.size()];
        int i = 0;
        for (Iterator it = subscriptions.keySet().iterator(); it.hasNext();) {
            names[i++] = (String) it.next();
        }
        for (i = 0; i < names.length; i++) {
            try {
                // Failures are ignored, so one bad consumer does not stop the rest or the queue
                // deletion.
                unsubscribe(names[i]);
            } catch (Exception exp) {
            }
        }

        try {
            kernelQueue.forceDeleteQueue(queueName);
        } catch (Exception exp) {
        }
    }

    public boolean canRun() {
        return (!closed);
    }

    public void onMessage(String queue, Message message) {
        if(closed){
            return;
        }
        try {
            // Locking the stream keeps one message's bytes from interleaving with another
            // synchronized write on it.
            synchronized (output) {
                ((JmsMessage) message).writeTo(output);         // 将消息发送
                output.flush();
            }

            consumer.commit();      // 接收到消息后提交
            consumer = session.createConsumer(false);       // 重新创建消费者以接收下一条消息
            consumer.setAsyncListener(this);
        } catch (Exception exp) {
            exp.printStackTrace();
            // Any write, commit or re-arm failure closes the whole handler rather than retrying.
            close();
        }
    }

    public void onError(Exception _e) {
        if (logger.isEnabledFor(Priority.ERROR)) {
            logger.error(_e.toString());
        }
        close();
    }

    public boolean isLongTask() {
        return false;
    }

    public String getPoolName() {
        return "TopicPOOL";
    }

    public String getCategory() {
        return toString();
    }

    public void cancel() {
        close();
    }

    public void run() {

    }

    static {
        logger = Logger.getLogger("topic.multicasthandler");
    }
}
