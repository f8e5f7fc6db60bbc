/*
 * Manages producer proxies for a client connection, keyed by the queue name a destination resolves
 * to, and hands out integer ids from idAllocator so later requests can name a producer by id.
 * Create requests resolve the destination, reuse or build a proxy under the producers lock, reply
 * with its id and register a "producer<id>" management Entity under the given parent. Sends look a
 * proxy up by id, or by the message's destination when the id is -1. In durable mode closing only
 * marks a proxy destroyed, and pollExpired or cleanup later removes it; close shuts every proxy
 * and empties both structures.
 */
package service;

import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.jms.QueueDestination;
import com.garridex.synchroflow.synchromq.jms.SerializableDestination;
import com.garridex.synchroflow.synchromq.jms.TopicDestination;

import app.cache.CacheItem;
import app.cache.SecuritySubsystem;
import app.queue.QueueSubsystem;
import app.topic.TopicManager;
import app.wire.DestinationMessage;
import app.wire.IntValueMessage;
import app.wire.IntValueNode;
import app.wire.QueryReply;
import app.wire.QueryRequest;
import app.wire.RangeReply;
import app.wire.RangeRequest;
import app.wire.TargetRequest;

import entity.Attribute2;
import entity.Entity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

import jms.message.JmsMessage;

import macaddress.ConsumerList;

import org.apache.log4j.Logger;

public class ProducerProxyManager {
    final static Logger log = Logger.getLogger("service.ProducerProxyMan");

    QueueSubsystem queues;
    TopicManager topics;
    SecuritySubsystem security;
    CacheItem config;
    boolean durable;
    /**
     * Maps queue name to ProducerProxy; its monitor also guards idAllocator wherever both are
     * changed, so the two stay in step.
     */
    final HashMap producers = new HashMap();
    /**
     * Maps producer id to proxy; allocate(null) reserves an id and set later fills or clears that
     * slot.
     */
    ConsumerList idAllocator = new ConsumerList();

    /**
     * Looks the three subsystems up by name once; each result is cast, so a subsystem of another
     * class fails here with ClassCastException.
     */
    ProducerProxyManager(CacheItem config, boolean durable){
        this.config = config;
        this.durable = durable;
        queues = (QueueSubsystem)SubsystemManager.
            getInstance().getActiveSubsystem("kernel$queue");
        topics = (TopicManager)SubsystemManager.
            getInstance().getActiveSubsystem("kernel$topic");
        security = (SecuritySubsystem)SubsystemManager.
            getInstance().getActiveSubsystem("kernel$security");
    }

    /**
     * Resolves the destination to a queue name (and a topic name for types 1 and 2) and returns
     * the proxy for that queue, creating one if none exists or the existing one is closed. A type
     * outside 0..3 leaves the queue null, which then serves as the map key.
     */
    private ProducerProxy getProducer(Destination dest) throws Exception{
        ProducerProxy result = null;
        String queue = null;
        SerializableDestination sdest = (SerializableDestination)dest;
        String topic = null;

        switch(sdest.getType()){
        case 0:
            queue = ((QueueDestination)dest).getQueueName();
            break;
        case 1:
            // For type 1 the topic manager supplies the destination that carries both the queue
            // and the topic name.
            TopicDestination temp = topics.ensureTopicDestination((TopicDestination)dest);
            queue = temp.getQueueName();
            topic = temp.getTopicName();
            break;
        case 2:
            topic = ((TopicDestination)dest).getTopicName();
            // falls through to read the queue name as well
        case 3:
            queue = ((QueueDestination)dest).getQueueName();
            break;
        default:
            break;
        }

        synchronized(producers){
            result = (ProducerProxy)producers.get(queue);
            // A closed proxy is replaced by a new one under the same key, with a fresh id.
            if(result == null || result.isClosed()){
                // The id is reserved first because the proxy is built with it; the slot is filled
                // only after the map entry exists.
                int index = idAllocator.allocate(null);
                result = new ProducerProxy(index, queue, config, topic);
                producers.put(queue, result);
                idAllocator.set(index, result);
            }
        }

        return result;
    }

    /**
     * Replies with the new producer id, or with the failure as a JMSException, then records the
     * producer as a child entity of parent.
     */
    void createPublisher(DestinationMessage msg, Entity parent){
        IntValueNode reply = (IntValueNode)msg.newReply();
        TopicDestination topic = msg.getDestination();

        try{
            // Destinations of type 2 skip the publish authorization check.
            if(topic.getType() != 2)
                security.authorizePublish(topic.getTopicName(), config.getValue());
            ProducerProxy pp = getProducer(topic);
            reply.setValue(pp.getProducerId());
            reply.setDone(true);
        }catch (Exception e){
            reply.setDone(false);
            // Other exceptions are wrapped in a JMSException carrying their toString text.
            reply.setException((e instanceof JMSException) ? e :
                                                     new JMSException(e.toString()));
        }

        // Failures while building the management entity are only printed; they do not change the
        // reply, which is already marked done.
        if (reply.isDone()) {
            try {
                // track it in the management structures
                int id = reply.getValue();
                // closeProducer removes the child by this same "producer<id>" name.
                Entity producerEntity = new Entity("producer" + id, "producer" + id);
                parent.addChild(producerEntity);

                //add a destination to this producer.
                Attribute2 aux = new Attribute2("destination");
                producerEntity.addProperty(aux.getName(), aux);
                aux.setType(String.class);
                aux.setDescription("目标主题");
                aux.setValue(topic.toString()); //destination name
                //add type of the producer
                aux = new Attribute2("type");
                producerEntity.addProperty(aux.getName(), aux);
                aux.setType(String.class);
                aux.setDescription("客户类型");
                aux.setValue("publisher");

            }catch(Exception e){
                e.printStackTrace();
            }
        }
        // The reply is delivered on success and on failure alike.
        reply.deliver();
    }

    /**
     * Same flow as createPublisher for a queue target, without any authorization step.
     */
    void createSender(TargetRequest msg, Entity parent){
        IntValueMessage reply = (IntValueMessage)msg.newReply();
        QueueDestination queue = msg.getTarget();
        try{
            ProducerProxy pp = getProducer(queue);
            reply.setValue(pp.getProducerId());
            reply.setDone(true);
        }catch (Exception e){
            reply.setDone(false);
            reply.setException((e instanceof JMSException) ? e :
                     new JMSException(e.toString()));
        }

        if (reply.isDone()) {
            try {
                // track it in the management structures
                int id = reply.getValue();
                Entity producerEntity = new Entity("producer" + id, "producer" + id);
                parent.addChild(producerEntity);

                //add a destination to this producer.
                Attribute2 aux = new Attribute2("destination");
                producerEntity.addProperty(aux.getName(), aux);
                aux.setType(String.class);
                aux.setDescription("目标队列");
                aux.setValue(queue.toString()); //destination name
                //add type of the producer
                aux = new Attribute2("type");
                producerEntity.addProperty(aux.getName(), aux);
                aux.setType(String.class);
                aux.setDescription("客户类型");
                aux.setValue("sender");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        reply.deliver();
    }

    /**
     * Drops the proxy from both structures under the lock, then closes it outside the lock.
     */
    private void removeProducer(int id, ProducerProxy pp) {
        // Remove the pp/producer from the managment structures
        synchronized(producers){
            producers.remove(pp.getDestinationName());
            idAllocator.set(id, null);
        }
        // Cleanup the pp
        pp.close();
    }

    /**
     * The request's range value is the producer id. In durable mode the proxy is only marked
     * destroyed and is removed later by pollExpired or cleanup; otherwise it is removed and closed
     * at once. The reply always reports success.
     */
    void closeProducer(RangeRequest msg, Entity parent){
        ProducerProxy pp = (ProducerProxy)idAllocator.get(msg.getRange());
        if(durable)
            pp.markDestroyed();
        else{
            removeProducer(msg.getRange(), pp);
        }
        parent.removeChild("producer" + msg.getRange());

        RangeReply reply = (RangeReply)msg.newReply();
        reply.setDone(true);
        reply.deliver();
    }

    void send(QueryRequest msg){
        QueryReply reply = (QueryReply)msg.newReply();
        JmsMessage tosend = msg.getQuery();
        // The limit field carries the producer id; -1 means find the proxy from the message's own
        // destination.
        int id = msg.getLimit();
        ProducerProxy pp = null;

        try {
            if (id == -1)
                pp = getProducer(tosend.getJMSDestination());
            else{
                synchronized(this){
                    pp = (ProducerProxy)idAllocator.get(id);
                }
            }

            if (!durable) {
                synchronized(this){
                    pp.send(tosend);
                    // In non-durable mode the cached sender is closed after every send, and the
                    // pending count travels back in the reply's timestamp field.
                    pp.closeCachedSender();
                }
                reply.setTimestamp(pp.getPendingCount());
            }
            reply.setDone(true);
        } catch (Exception e) {
            // The sender is released on failure; any error from that release is ignored so the
            // original exception is the one reported.
            try{
                if (!durable && pp != null)
                    pp.releaseSender();
            }catch(Exception ex){}
            reply.setDone(false);
            reply.setException((e instanceof JMSException) ? e :
                    new JMSException(e.toString()));
        }
        reply.deliver();
    }

    /**
     * Same lookup as send, but with no reply and no locking around the id lookup; any exception
     * goes to the caller.
     */
    void dispatch(int id, Message msg) throws Exception {
        ProducerProxy pp = null;
        if (id == -1)
            pp = getProducer(msg.getJMSDestination());
        else {
            pp = (ProducerProxy)idAllocator.get(id);
        }
        pp.send(msg);
    }

    /**
     * Closes each cached sender and returns the largest pending count seen, e.g. counts 3, 7 and 0
     * give 7. Destroyed proxies are dropped on the way.
     */
    long pollExpired() throws Exception {
        long pendingCount = 0;
        synchronized(producers) {
            Iterator iter = producers.entrySet().iterator();
            while (iter.hasNext()) {
               ProducerProxy pp = (ProducerProxy)((Map.Entry)iter.next()).
                                  getValue();
                pp.closeCachedSender();
                pendingCount = Math.max(pendingCount, pp.getPendingCount());

                if (pp.isDestroyed()) {
                    // Removing through the iterator keeps the walk over the map valid while
                    // entries are dropped.
                    iter.remove();
                    idAllocator.set(pp.getProducerId(), null);
                    pp.close();
                }
            }
        }
        return pendingCount;
    }

    /**
     * Like pollExpired, but releases each sender instead of closing the cached one, and returns no
     * count.
     */
    void cleanup() throws Exception{
        synchronized(producers){
            Iterator iter = producers.entrySet().iterator();
            while(iter.hasNext()){
                ProducerProxy pp = (ProducerProxy)((Map.Entry)iter.next()).getValue();
                pp.releaseSender();
                if(pp.isDestroyed()){
                    iter.remove();
                    idAllocator.set(pp.getProducerId(), null);
                    pp.close();
                }
            }
        }
    }

    /**
     * An error from one proxy is swallowed so the rest are still released and closed before both
     * structures are cleared.
     */
    void close() {
        if(log.isDebugEnabled())
            log.debug("ProducerProxyManager being closed");
        synchronized(producers){
            for(Iterator iter = producers.entrySet().iterator();
                iter.hasNext();){
                ProducerProxy pp = (ProducerProxy)((Map.Entry)iter.next()).getValue();
                try{
                    pp.releaseSender();
                    pp.close();
                }catch(Exception e){}
            }
            producers.clear();
            idAllocator.clear();
        }
    }
}
