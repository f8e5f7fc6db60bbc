package com.garridex.synchroflow.synchromq.jms;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.jms.Destination;

/**
 * Writes destinations to the wire and reads them back: the type code (0 queue, 1 topic,
 * 2 temporary topic, 3 temporary queue), then for a queue its name, for a topic its topic name
 * and its queue name when it has one. Temporary destinations are read back as MqTemporaryQueue and
 * MqTemporaryTopic without a request manager: only the instance of the session that created one
 * can delete it.
 */
public class DestinationCodec {

    public static void write(SerializableDestination destination, DataOutputStream os)
            throws IOException {
        int type = destination.getType();

        // One type byte, then writeUTF strings; read must take them in the same order.
        os.writeByte(type);
        // Every type other than 1 and 2, type 3 included, is written as a queue name.
        if (type == 1 || type == 2) {
            TopicDestination topic = (TopicDestination) destination;

            os.writeUTF(topic.topicName);
            // The flag byte, 0 or 1, says whether a queue name follows.
            if (topic.queueName == null) {
                os.writeByte(0);
            } else {
                os.writeByte(1);
                os.writeUTF(topic.queueName);
            }
        } else {
            os.writeUTF(((QueueDestination) destination).queueName);
        }
    }

    public static Destination read(DataInput is) throws IOException {
        // Codes other than 1, 2 and 3 read back as a plain queue.
        int type = is.readByte();
        QueueDestination result = null;

        switch (type) {
            case 1:
            case 2:
                String topicName = is.readUTF();
                String queueName = null;

                if (is.readByte() == 1) {
                    queueName = is.readUTF();
                }
                if (type == 1) {
                    // TopicDestination takes the queue name first and the topic name second.
                    result = new TopicDestination(queueName, topicName);
                } else {
                    // With a null request manager, this copy cannot delete the temporary topic.
                    MqTemporaryTopic topic = new MqTemporaryTopic(topicName, null);
                    topic.setQueueName(queueName);
                    result = topic;
                }
                break;
            case 3:
                result = new MqTemporaryQueue(is.readUTF(), null);
                break;
            default:
                result = new QueueDestination(is.readUTF());
                break;
        }
        return result;
    }
}
