package jms.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.jms.Destination;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;

import org.junit.Test;

import com.garridex.synchroflow.synchromq.jms.MqTemporaryQueue;
import com.garridex.synchroflow.synchromq.jms.MqTemporaryTopic;
import com.garridex.synchroflow.synchromq.jms.QueueDestination;
import com.garridex.synchroflow.synchromq.jms.SerializableDestination;
import com.garridex.synchroflow.synchromq.jms.TopicDestination;

/**
 * Messages written with writeTo and read back as the wire and swap readers do: the leading type
 * code picks the class through createMessage, then readFrom restores header, properties and body.
 */
public class MessageRoundTripTest {

    static JmsMessage roundTrip(JmsMessage msg) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);
        msg.writeTo(out);
        out.flush();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bout.toByteArray()));
        // The leading int is the type code. createMessage picks the class from it before readFrom
        // reads the rest.
        JmsMessage result = JmsMessage.createMessage(in.readInt());
        result.readFrom(in);
        // -1 here proves readFrom consumed exactly what writeTo wrote, with nothing left over.
        assertEquals(-1, in.read());
        return result;
    }

    static JmsMessage stampAndRoundTrip(JmsMessage msg, Destination dest) throws Exception {
        msg.setJMSDestination(dest);
        msg.setStringProperty("color", "red");
        msg.setIntProperty("weight", 12);
        JmsMessage result = roundTrip(msg);
        assertEquals(msg.getClass(), result.getClass());
        assertEquals("red", result.getStringProperty("color"));
        assertEquals(Integer.valueOf(12), result.getObjectProperty("weight"));
        // Both the destination name and its type code must survive the round trip.
        assertEquals(dest.toString(), result.getJMSDestination().toString());
        assertEquals(((SerializableDestination) dest).getType(),
                     ((SerializableDestination) result.getJMSDestination()).getType());
        return result;
    }

    @Test
    public void eachMessageTypeIsWrittenAndReadBack() throws Exception {
        TextMessageImpl text = new TextMessageImpl();
        text.setText("hello");
        text = (TextMessageImpl) stampAndRoundTrip(text, new QueueDestination("orders"));
        assertEquals("hello", text.getText());
        assertEquals("orders", text.getQueueName());

        MapMessageImpl map = new MapMessageImpl();
        map.setString("name", "box");
        map.setInt("count", 3);
        // A topic built from two names; getQueueName must return the first one.
        map = (MapMessageImpl) stampAndRoundTrip(map, new TopicDestination("root$news", "news.sport"));
        assertEquals("box", map.getString("name"));
        assertEquals(3, map.getInt("count"));
        assertEquals("root$news", ((TopicDestination) map.getJMSDestination()).getQueueName());

        ObjectMessageImpl object = new ObjectMessageImpl();
        object.setObject(new ArrayList(Arrays.asList(new String[] {"a", "b"})));
        object = (ObjectMessageImpl) stampAndRoundTrip(object, new QueueDestination("objects"));
        assertEquals(Arrays.asList(new String[] {"a", "b"}), object.getObject());

        MqBytesMessage bytes = new MqBytesMessage();
        bytes.writeInt(7);
        bytes.writeUTF("seven");
        bytes.writeBytes(new byte[] {1, 2, 3});
        bytes = (MqBytesMessage) stampAndRoundTrip(bytes, new TopicDestination("news.sport"));
        // reset moves to the start of the body for reading, as JMS defines for bytes and stream
        // messages.
        bytes.reset();
        assertEquals(7, bytes.readInt());
        assertEquals("seven", bytes.readUTF());
        byte[] rest = new byte[10];
        assertEquals(3, bytes.readBytes(rest));
        // Only the 3 bytes remain, so the next readBytes reports end of body with -1.
        assertEquals(-1, bytes.readBytes(rest));

        StreamMessageImpl stream = new StreamMessageImpl();
        stream.writeString("42");
        stream.writeBoolean(true);
        stream.writeBytes(new byte[] {9, 8});
        stream.writeObject(null);
        stream = (StreamMessageImpl) stampAndRoundTrip(stream, new QueueDestination("streams"));
        stream.reset();
        // The string "42" reads back as the int 42, by the JMS stream conversion rules.
        assertEquals(42, stream.readInt());
        assertTrue(stream.readBoolean());
        byte[] two = new byte[2];
        assertEquals(2, stream.readBytes(two));
        assertArrayEquals(new byte[] {9, 8}, two);
        // Once a byte array field is read in full, the next readBytes returns -1.
        assertEquals(-1, stream.readBytes(two));
        assertEquals(null, stream.readObject());
    }

    @Test
    public void temporaryDestinationsKeepTheirType() throws Exception {
        JmsMessage msg = new TextMessageImpl();
        // Temporary queues and topics must come back as the temporary types, here with type codes
        // 3 and 2, not as plain destinations.
        msg.setJMSReplyTo(new MqTemporaryQueue("temporaryq$1", null));
        msg.setJMSDestination(new MqTemporaryTopic("temporaryq$2", null));
        JmsMessage result = roundTrip(msg);

        assertTrue(result.getJMSReplyTo() instanceof TemporaryQueue);
        assertEquals(3, ((SerializableDestination) result.getJMSReplyTo()).getType());
        assertEquals("temporaryq$1", result.getJMSReplyTo().toString());
        TopicDestination topic = (TopicDestination) result.getJMSDestination();
        assertTrue(topic instanceof TemporaryTopic);
        assertEquals(2, topic.getType());
        assertEquals("temporaryq$2", topic.getQueueName());
    }

    @Test
    public void largeBodyIsCompressedAndInflatedOnRead() throws Exception {
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++) {
            // The data repeats every 7 bytes. With BC_PROP set, the body is written compressed and
            // must read back as all 10000 bytes.
            data[i] = (byte) (i % 7);
        }
        MqBytesMessage bytes = new MqBytesMessage();
        bytes.setBooleanProperty(JmsMessage.BC_PROP, true);
        bytes.writeBytes(data);
        bytes = (MqBytesMessage) roundTrip(bytes);
        bytes.reset();
        assertEquals(data.length, bytes.getBodyLength());
        byte[] read = new byte[data.length];
        assertEquals(data.length, bytes.readBytes(read));
        assertArrayEquals(data, read);

        StringBuffer buf = new StringBuffer();
        // 3000 letters cycling through a to z make a long repeating text for the text and map
        // bodies.
        for (int i = 0; i < 3000; i++) {
            buf.append((char) ('a' + i % 26));
        }
        TextMessageImpl text = new TextMessageImpl();
        text.setBooleanProperty(JmsMessage.BC_PROP, true);
        text.setText(buf.toString());
        assertEquals(buf.toString(), ((TextMessageImpl) roundTrip(text)).getText());

        MapMessageImpl map = new MapMessageImpl();
        map.setBooleanProperty(JmsMessage.BC_PROP, true);
        map.setString("text", buf.toString());
        assertEquals(buf.toString(), ((MapMessageImpl) roundTrip(map)).getString("text"));
    }

    @Test
    public void missingPropertiesReadAsNull() throws Exception {
        TextMessageImpl m = new TextMessageImpl();
        // A missing property is null, which reads as false for a boolean and as null for a string.
        // An int has no null form, so reading one throws NumberFormatException.
        assertFalse(m.getBooleanProperty("none"));
        assertNull(m.getStringProperty("none"));
        try {
            m.getIntProperty("none");
            fail("a missing int property was read");
        } catch (NumberFormatException expected) {
        }
    }
}
