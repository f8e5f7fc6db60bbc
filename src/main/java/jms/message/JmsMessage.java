/*
 * Holds a message's headers, typed properties and body, and turns it to and from a binary stream
 * of its own. writeTo writes the int from messageType() first, then the fields. createMessage
 * turns that int back into an instance, and readFrom fills it from the rest of the stream. The
 * property setters, getters and the serializer all share one Hashtable, and the setters refuse
 * changes while readOnly is set. A large bytes body can arrive still compressed and stays that way
 * until inflateBody deserializes it, so the order is readFrom, then inflateBody, then use the
 * body.
 */
package jms.message;

import com.garridex.synchroflow.synchromq.jms.ConsumerHandle;
import com.garridex.synchroflow.synchromq.jms.DestinationCodec;
import com.garridex.synchroflow.synchromq.jms.JmsQueue;
import com.garridex.synchroflow.synchromq.jms.SerializableDestination;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import macaddress.ByteBufferOutputStream;
import macaddress.BodyCompressor;
import messaging.PacketObjectInputStream;

/**
 * Also Serializable, but consumer and ackPending are transient, so a Java-serialized copy loses
 * its consumer link and pending flag.
 */
public class JmsMessage implements Message, Serializable {
  public static final String DELIVERY_COUNT_PROP = "JMSXDeliveryCount";
  public static final String USER_ID_PROP = "JMSXUserID";
  public static final String SWAP_ID_PROP = "JMS_ILINK_SWAPID";
  public static final String ASID_PROP = "JMS_ILINK_ASID";
  public static final String TYPES_PROP = "JMS_ILINK_TYPES";
  public static final String BC_PROP = "JMS_ILINK_BC";
  public static final String CID_PROP = "JMS_ILINK_CID";
  public static final String UR_REASON_PROP = "JMS_ILINK_UR_REASON";

  public static final int MAX_VALUE_CODE = 9;
  public static final int TYPE_TEXT = 1;
  public static final int DEFAULT_PRIORITY = 4;

  public static final int MAX_INLINE_BYTES = 2048;

  public static final int TYPE_BASE = 0;
  public static final int TYPE_ONE_ALIAS = 1;
  public static final int TYPE_MAP = 2;
  public static final int TYPE_STREAM = 3;
  public static final int TYPE_BYTES = 4;
  public static final int TYPE_OBJECT = 5;

  public static final char BYTE_TYPE_CODE = 0x30;
  public static final char SHORT_TYPE_CODE = 0x31;
  public static final char INT_TYPE_CODE = 0x32;
  public static final char LONG_TYPE_CODE = 0x33;
  public static final char FLOAT_TYPE_CODE = 0x34;
  public static final char DOUBLE_TYPE_CODE = 0x35;
  public static final char BOOLEAN_TYPE_CODE = 0x36;
  public static final char STRING_TYPE_CODE = 0x37;

  /**
   * Holds the "ID:"-prefixed value from setJMSMessageID, or the text readFrom read, which is
   * stored unchanged.
   */
  String messageId;
  long timestamp;
  String correlationId;
  Destination replyTo;
  Destination destination;
  int deliveryMode;
  boolean redelivered;
  long expiration;
  int priority;
  String type;
  /**
   * Only the property setters check this flag; clearProperties turns it back off.
   */
  boolean readOnly = false;

  /**
   * Values are the boxed types and String that the setters accept; after readFrom meets a stream
   * with no type entry, every value is a String.
   */
  Hashtable properties;
  /**
   * Either the deserialized object or, while compressed is true, the raw compressed byte[] read
   * from the stream.
   */
  Object body;

  transient ConsumerHandle consumer;

  /**
   * When true, writeTo may compress the body; it is set by the BC_PROP boolean property, and
   * readFrom sets it from the wire's compression flag.
   */
  boolean bytesBody;
  /**
   * True means body holds compressed bytes rather than an object.
   */
  boolean compressed;
  transient boolean ackPending;

  /**
   * Filled by setJMSDestination from the JmsQueue's name and carried by writeTo and readFrom.
   */
  String queueName;
  String sourceId;
  String routingKey;
  ArrayList tags;

  /**
   * Sets every field, then calls clearProperties so the property table is never null for getters
   * and setters; the catch only meets the JMSException that clearProperties declares. The delivery
   * mode starts as PERSISTENT and the priority as 0.
   */
  public JmsMessage() {
    messageId = null;
    timestamp = 0;
    correlationId = null;
    replyTo = null;
    destination = null;
    deliveryMode = DeliveryMode.PERSISTENT;
    redelivered = false;
    type = null;
    expiration = 0;
    priority = 0;
    properties = null;
    body = null;
    consumer = null;
    bytesBody = false;
    compressed = false;
    ackPending = false;
    queueName = null;
    sourceId = null;
    routingKey = null;
    tags = null;
    try {
      clearProperties();
    }
    catch (Exception e) {}
  }

  /**
   * This code goes out as the first int of writeTo, and createMessage maps the same codes back to
   * a class.
   */
  protected int messageType() {
    return TYPE_BASE;
  }

  /**
   * Builds an empty instance for a type code read from the stream; an unknown code such as 9
   * reaches the default branch and yields null.
   */
  public static JmsMessage createMessage(int type) {
    Object result = null;

    switch (type) {
      case TYPE_BASE:
        result = new JmsMessage();
        break;
      case TYPE_ONE_ALIAS:
        result = new TextMessageImpl();
        break;
      case TYPE_MAP:
        result = new MapMessageImpl();
        break;
      case TYPE_STREAM:
        result = new StreamMessageImpl();
        break;
      case TYPE_BYTES:
        result = new MqBytesMessage();
        break;
      case TYPE_OBJECT:
        result = new ObjectMessageImpl();
        break;
      default:
        break;
    }
    return (JmsMessage) result;
  }

  /**
   * Picks the one-char code stored in the TYPES_PROP string for one value; String and any type not
   * listed fall through to STRING_TYPE_CODE.
   */
  private char typeCodeOf(Object obj) {
    char result = STRING_TYPE_CODE;

    if (obj instanceof Byte) {
      result = BYTE_TYPE_CODE;
    }
    else if (obj instanceof Short) {
      result = SHORT_TYPE_CODE;
    }
    else if (obj instanceof Integer) {
      result = INT_TYPE_CODE;
    }
    else if (obj instanceof Long) {
      result = LONG_TYPE_CODE;
    }
    else if (obj instanceof Float) {
      result = FLOAT_TYPE_CODE;
    }
    else if (obj instanceof Double) {
      result = DOUBLE_TYPE_CODE;
    }
    else if (obj instanceof Boolean) {
      result = BOOLEAN_TYPE_CODE;
    }
    return result;
  }

  /**
   * Reverses typeCodeOf by rebuilding the boxed value from its toString text: INT_TYPE_CODE with
   * "42" gives Integer 42, and an unknown code gives null.
   */
  private Object parseValue(char code, String value) {
    Object result = null;

    switch (code) {
      case BYTE_TYPE_CODE:
        result = new Byte(value);
        break;
      case SHORT_TYPE_CODE:
        result = new Short(value);
        break;
      case INT_TYPE_CODE:
        result = new Integer(value);
        break;
      case LONG_TYPE_CODE:
        result = new Long(value);
        break;
      case FLOAT_TYPE_CODE:
        result = new Float(value);
        break;
      case DOUBLE_TYPE_CODE:
        result = new Double(value);
        break;
      case BOOLEAN_TYPE_CODE:
        result = new Boolean(value);
        break;
      case STRING_TYPE_CODE:
        result = value;
        break;
    }
    return result;
  }

  /**
   * Layout: the type int, then readOnly, then each nullable field as a presence byte (0 or 1)
   * followed by its value when present, with fixed-width fields written directly. readFrom reads
   * in exactly this order, so adding or moving a field needs the matching change there.
   */
  public void writeTo(DataOutputStream os) throws IOException {
    os.writeInt(messageType());
    os.writeBoolean(readOnly);
    if (messageId == null) {
      os.writeByte(0);
    }
    else {
      os.writeByte(1);
      os.writeUTF(messageId);
    }

    os.writeLong(timestamp);
    if (correlationId == null) {
      os.writeByte(0);
    }
    else {
      os.writeByte(1);
      os.writeUTF(correlationId);
    }
    if (replyTo == null) {
      os.writeByte(0);
    }
    else {
      os.writeByte(1);
      // Both destinations must be SerializableDestination instances, or this cast throws
      // ClassCastException.
      DestinationCodec.write((SerializableDestination) replyTo, os);
    }
    if (destination == null) {
      os.writeByte(0);
    }
    else {
      os.writeByte(1);
      DestinationCodec.write((SerializableDestination) destination, os);
    }
    os.writeInt(deliveryMode);
    os.writeBoolean(redelivered);
    if (type == null) {
      os.writeByte(0);
    }
    else {
      os.writeByte(1);
      os.writeUTF(type);
    }
    os.writeLong(expiration);
    os.writeInt(priority);
    if (properties == null || properties.size() == 0) {
      os.writeByte(0);
    }
    else {
      os.writeByte(1);
      // The count includes the trailing type entry. For {a=Integer 5, b="x"} it writes 3, then
      // ("a","5") and ("b","x"), then TYPES_PROP with a two-char string of INT_TYPE_CODE and
      // STRING_TYPE_CODE, taken in the same enumeration order as the pairs.
      os.writeInt(properties.size() + 1);
      char[] types = new char[properties.size()];
      int i = 0;

      for (Enumeration en = properties.keys(); en.hasMoreElements(); ) {
        String key = (String) en.nextElement();
        Object obj = properties.get(key);

        os.writeUTF(key);
        // Values go out as text only; readFrom uses the matching char of the types string to
        // rebuild their type.
        os.writeUTF(obj.toString());
        types[i++] = typeCodeOf(obj);
      }
      // trailing entry carries the type code of every value written above
      os.writeUTF(TYPES_PROP);
      os.writeUTF(String.valueOf(types));
    }

    if (queueName == null) {
      os.writeByte(0);
    }
    else {
      os.writeByte(1);
      os.writeUTF(queueName);
    }
    if (sourceId == null) {
      os.writeByte(0);
    }
    else {
      os.writeByte(1);
      os.writeUTF(sourceId);
    }
    if (routingKey == null) {
      os.writeByte(0);
    }
    else {
      os.writeByte(1);
      os.writeUTF(routingKey);
    }
    // Tags go out as a presence byte, a count, then each tag as UTF; clearTags sets the list to
    // null, so its absence is written as 0.
    if (tags == null) {
      os.writeByte(0);
    }
    else {
      os.writeByte(1);
      os.writeInt(tags.size());
      for (int i = 0; i < tags.size(); i++) {
        os.writeUTF( (String) tags.get(i));
      }
    }

    if (body == null) {
      os.writeByte(0);
      return;
    }
    // After the presence byte comes a boolean that says whether the length-prefixed bytes that
    // follow are compressed, and readFrom stores that boolean into bytesBody.
    os.writeByte(1);
    if (bytesBody) {
      if (!compressed) {
        // The body is serialized into a buffer first so its size can be measured before the
        // compression choice.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream cos = new DataOutputStream(new ByteBufferOutputStream(baos));

        writeBody(cos);
        cos.flush();
        cos.close();
        byte[] bytes = baos.toByteArray();

        // small bodies are sent as is, larger ones compressed
        if (bytes.length <= MAX_INLINE_BYTES) {
          // For example, a 1500-byte serialized body goes out as false, 1500 and the bytes, while
          // a 5000-byte one goes out as true and the length of the compressed output.
          os.writeBoolean(false);
          os.writeInt(bytes.length);
          os.write(bytes);
        }
        else {
          os.writeBoolean(true);
          bytes = BodyCompressor.compress(bytes);
          os.writeInt(bytes.length);
          os.write(bytes);
        }
      }
      else {
        // Here body still holds the compressed bytes that readFrom kept, so they are forwarded
        // unchanged with the flag true, and the receiver keeps them compressed as well.
        os.writeBoolean(true);
        byte[] bytes = (byte[]) body;
        os.writeInt(bytes.length);
        os.write(bytes);
      }
    }
    else {
      // Bodies not marked as bytes always go uncompressed with the flag false.
      os.writeBoolean(false);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream cos = new DataOutputStream(new ByteBufferOutputStream(baos));

      writeBody(cos);
      cos.flush();
      cos.close();
      byte[] bytes = baos.toByteArray();

      os.writeInt(bytes.length);
      os.write(bytes);
    }
  }

  /**
   * The default body encoding is Java serialization of the body object; readBody reads it back
   * through PacketObjectInputStream.
   */
  protected void writeBody(DataOutputStream os) throws IOException {
    ObjectOutputStream oos = new ObjectOutputStream(os);

    oos.writeObject(body);
  }

  /**
   * Starts at readOnly, so the leading type int that writeTo wrote must already have been read by
   * the caller, for instance to choose the class through createMessage.
   */
  public void readFrom(DataInput is) throws IOException {
    readOnly = is.readBoolean();
    if (is.readByte() == 1) {
      // The stored ID is assigned directly, so the "ID:" prefix is not added a second time.
      messageId = is.readUTF();
    }
    else {
      messageId = null;
    }
    timestamp = is.readLong();
    if (is.readByte() == 1) {
      correlationId = is.readUTF();
    }
    else {
      correlationId = null;
    }
    if (is.readByte() == 1) {
      replyTo = DestinationCodec.read(is);
    }
    else {
      replyTo = null;
    }
    if (is.readByte() == 1) {
      destination = DestinationCodec.read(is);
    }
    else {
      destination = null;
    }
    deliveryMode = is.readInt();
    redelivered = is.readBoolean();
    if (is.readByte() == 1) {
      type = is.readUTF();
    }
    else {
      type = null;
    }
    expiration = is.readLong();
    priority = is.readInt();

    if (is.readByte() == 1) {
      // The size counts the trailing TYPES_PROP pair when the writer added one.
      int size = is.readInt();

      // An existing table is reused, so entries already in it remain unless a pair overwrites
      // them; the capacity of size - 1 with load factor 1 fits the entries without the type pair.
      if (properties == null) {
        properties = new Hashtable(size - 1, 1f);
      }
      String[] names = new String[size];
      String[] values = new String[size];

      for (int i = 0; i < size; i++) {
        names[i] = is.readUTF();
        values[i] = is.readUTF();
      }
      // Only the last pair is checked. If it is TYPES_PROP, char i of its value types pair i and
      // the type pair itself is not stored; otherwise every pair is kept as a String.
      if (names[size - 1].equals(TYPES_PROP)) {
        String types = values[size - 1];
        for (int i = 0; i < size - 1; i++) {
          properties.put(names[i], parseValue(types.charAt(i), values[i]));
        }
      }
      else {
        for (int i = 0; i < size; i++) {
          properties.put(names[i], values[i]);
        }
      }
    }
    else {
      // A presence byte of 0 replaces the table with an empty one and drops earlier entries.
      properties = new Hashtable();
    }

    if (is.readByte() == 1) {
      queueName = is.readUTF();
    }
    else {
      queueName = null;
    }
    if (is.readByte() == 1) {
      sourceId = is.readUTF();
    }
    else {
      sourceId = null;
    }
    if (is.readByte() == 1) {
      routingKey = is.readUTF();
    }
    else {
      routingKey = null;
    }
    if (is.readByte() == 1) {
      int size = is.readInt();

      tags = new ArrayList(size);
      for (int i = 0; i < size; i++) {
        tags.add(is.readUTF());
      }
    }
    else {
      tags = null;
    }
    if (is.readByte() == 1) {
      // This reads the compression flag, so bytesBody being true after reading means the body
      // arrived compressed.
      bytesBody = is.readBoolean();
      if (bytesBody) {
        // kept as raw bytes until inflateBody() is called
        compressed = true;

        byte[] bytes = new byte[is.readInt()];
        is.readFully(bytes);
        body = bytes;
      }
      else {
        // Uncompressed bodies are deserialized at once, and bytesBody stays false for them.
        byte[] bytes = new byte[is.readInt()];
        is.readFully(bytes);
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        DataInputStream zis = new DataInputStream(bais);
        readBody(zis);
        zis = null;
      }
    }
    else {
      body = null;
    }
  }

  /**
   * A ClassNotFoundException is caught here, and body then keeps whatever value it had before.
   */
  public void readBody(DataInputStream is) throws IOException {
    try {
      ObjectInputStream ois = new PacketObjectInputStream(is);

      body = ois.readObject();
    }
    catch (ClassNotFoundException e) {}
  }

  /**
   * Does nothing unless the body is a bytes body, present and still compressed. It decompresses,
   * deserializes into body and clears compressed; if an exception escapes, the stack trace is
   * printed and the compressed bytes stay in place.
   */
  public void inflateBody() {
    if (bytesBody && body != null && compressed) {
      try {
        byte[] bytes = BodyCompressor.decompress( (byte[]) body);
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        DataInputStream zis = new DataInputStream(new BufferedInputStream(bais));
        readBody(zis);
        zis.close();
        compressed = false;
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Package-level entry point that only clears the tags.
   */
  void resetTagState() {
    clearTags();
  }

  /**
   * Drops the tags and the four named properties; it relies on properties being non-null, which
   * the constructor and readFrom both ensure.
   */
  public void clearSystemProperties() {
    clearTags();
    properties.remove(DELIVERY_COUNT_PROP);
    properties.remove(SWAP_ID_PROP);
    properties.remove(CID_PROP);
    properties.remove(UR_REASON_PROP);
  }

  public void setConsumer(ConsumerHandle consumer) {
    this.consumer = consumer;
  }

  void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  public void setQueueName(String name) {
    queueName = name;
  }

  public String getQueueName() {
    return queueName;
  }

  public String getQueueName3() {
    return queueName;
  }

  public String getSourceId() {
    return sourceId;
  }

  public void setSourceId(String id) {
    sourceId = id;
  }

  public String getRoutingKey() {
    return routingKey;
  }

  public void setRoutingKey(String key) {
    routingKey = key;
  }

  /**
   * The list is created on first use, so a message with no tags writes the absent marker.
   */
  public void addTag(String tag) {
    if (tags == null) {
      tags = new ArrayList();
    }
    tags.add(tag);
  }

  /**
   * Linear scan with equals; a null list means no tags, so it returns false.
   */
  public boolean hasTag(String tag) {
    if (tags == null) {
      return false;
    }
    for (int i = 0; i < tags.size(); i++) {
      if ( ((String) tags.get(i)).equals(tag)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Setting the list to null makes writeTo write the absent marker and hasTag return false.
   */
  public void clearTags() {
    if (tags != null) {
      tags.clear();
      tags = null;
    }
  }

  /**
   * Transient flag, so it is not kept through Java serialization or writeTo.
   */
  public void setAckPending(boolean pending) {
    ackPending = pending;
  }

  public boolean isAckPending() {
    return ackPending;
  }

  /**
   * Removes without the readOnly check that the setters make.
   */
  public void removeProperty(String propName) {
    properties.remove(propName);
  }

  public String getJMSMessageID() throws JMSException {
    return messageId;
  }

  /**
   * For example, "42" is stored as "ID:42", and getJMSMessageID returns that text; null clears the
   * ID.
   */
  public void setJMSMessageID(String messageId) throws JMSException {
    this.messageId = messageId == null ? null : "ID:" + messageId;
  }

  public long getJMSTimestamp() throws JMSException {
    return timestamp;
  }

  public void setJMSTimestamp(long timestamp) throws JMSException {
    this.timestamp = timestamp;
  }

  /**
   * Both byte conversions use the platform default charset.
   */
  public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
    return (correlationId != null) ? correlationId.getBytes() : null;
  }

  public void setJMSCorrelationIDAsBytes(byte[] bytes) throws JMSException {
    correlationId = new String(bytes);
  }

  public void setJMSCorrelationID(String correlationId) throws JMSException {
    this.correlationId = correlationId;
  }

  public String getJMSCorrelationID() throws JMSException {
    return correlationId;
  }

  public Destination getJMSReplyTo() throws JMSException {
    return replyTo;
  }

  public void setJMSReplyTo(Destination replyTo) throws JMSException {
    this.replyTo = replyTo;
  }

  public Destination getJMSDestination() throws JMSException {
    return destination;
  }

  /**
   * Null is rejected, and a non-JmsQueue destination throws ClassCastException; the queue's name
   * is also copied into queueName.
   */
  public void setJMSDestination(Destination destination) throws JMSException {
    if (destination == null) {
      throw new JMSException("Destination is null!");
    }
    this.destination = destination;
    queueName = ( (JmsQueue) destination).getQueueName();
  }

  public int getJMSDeliveryMode() throws JMSException {
    return deliveryMode;
  }

  public void setJMSDeliveryMode(int deliveryMode) throws JMSException {
    this.deliveryMode = deliveryMode;
  }

  public boolean getJMSRedelivered() throws JMSException {
    return redelivered;
  }

  public void setJMSRedelivered(boolean redelivered) throws JMSException {
    this.redelivered = redelivered;
  }

  public String getJMSType() throws JMSException {
    return type;
  }

  public void setJMSType(String type) throws JMSException {
    this.type = type;
  }

  public long getJMSExpiration() throws JMSException {
    return expiration;
  }

  public void setJMSExpiration(long expiration) throws JMSException {
    this.expiration = expiration;
  }

  public int getJMSPriority() throws JMSException {
    return priority;
  }

  public void setJMSPriority(int priority) throws JMSException {
    this.priority = priority;
  }

  /**
   * A fresh table replaces the old one, and readOnly goes back to false, so the properties become
   * writable again.
   */
  public void clearProperties() throws JMSException {
    properties = new Hashtable();
    readOnly = false;
  }

  /**
   * A Hashtable cannot hold null values, so this is true only for names that have been stored.
   */
  public boolean propertyExists(String name) throws JMSException {
    return properties.get(name) != null;
  }

  private Object requireProperty(String name) throws NullPointerException {
    Object result = properties.get(name);

    return result;
  }

  /**
   * A missing property leaves obj null, and Boolean.valueOf(null) then yields false.
   */
  public boolean getBooleanProperty(String name) throws JMSException {
    boolean result;
    Object obj = requireProperty(name);

    if (obj == null) {
      result = Boolean.valueOf( (String) obj).booleanValue();
    }
    else if (obj instanceof Boolean) {
      result = ( (Boolean) obj).booleanValue();
    }
    else if (obj instanceof String) {
      result = Boolean.valueOf( (String) obj).booleanValue();
    }
    else {
      throw new MessageFormatException("can't convert property value to boolean");
    }
    return result;
  }

  /**
   * A missing property goes through Byte.valueOf(null), which throws NumberFormatException. Only
   * Byte or String values are accepted, so "12" gives 12 while Integer 12 throws
   * MessageFormatException.
   */
  public byte getByteProperty(String name) throws JMSException {
    byte result;
    Object obj = requireProperty(name);

    if (obj == null) {
      result = Byte.valueOf( (String) obj).byteValue();
    }
    else if (obj instanceof Byte) {
      result = ( (Byte) obj).byteValue();
    }
    else if (obj instanceof String) {
      result = Byte.valueOf( (String) obj).byteValue();
    }
    else {
      throw new MessageFormatException("can't convert property value to byte");
    }
    return result;
  }

  /**
   * Accepts Byte, Short or parsable String; wider types throw MessageFormatException.
   */
  public short getShortProperty(String name) throws JMSException {
    short result;
    Object obj = requireProperty(name);

    if (obj == null) {
      result = Short.valueOf( (String) obj).shortValue();
    }
    else if (obj instanceof Byte) {
      result = ( (Byte) obj).shortValue();
    }
    else if (obj instanceof Short) {
      result = ( (Short) obj).shortValue();
    }
    else if (obj instanceof String) {
      result = Short.valueOf( (String) obj).shortValue();
    }
    else {
      throw new MessageFormatException("can't convert property value to short");
    }
    return result;
  }

  /**
   * Widens Byte and Short, accepts Integer and parses Strings; Long and the floating types are
   * rejected.
   */
  public int getIntProperty(String name) throws JMSException {
    int result;
    Object obj = requireProperty(name);

    if (obj == null) {
      result = Integer.valueOf( (String) obj).intValue();
    }
    else if (obj instanceof Byte) {
      result = ( (Byte) obj).intValue();
    }
    else if (obj instanceof Short) {
      result = ( (Short) obj).intValue();
    }
    else if (obj instanceof Integer) {
      result = ( (Integer) obj).intValue();
    }
    else if (obj instanceof String) {
      result = Integer.valueOf( (String) obj).intValue();
    }
    else {
      throw new MessageFormatException("can't convert property value to int");
    }
    return result;
  }

  /**
   * Every integer box widens to long; Float and Double are rejected.
   */
  public long getLongProperty(String name) throws JMSException {
    long result;
    Object obj = requireProperty(name);

    if (obj == null) {
      result = Long.valueOf( (String) obj).longValue();
    }
    else if (obj instanceof Byte) {
      result = ( (Byte) obj).intValue();
    }
    else if (obj instanceof Short) {
      result = ( (Short) obj).intValue();
    }
    else if (obj instanceof Integer) {
      result = ( (Integer) obj).intValue();
    }
    else if (obj instanceof Long) {
      result = ( (Long) obj).longValue();
    }
    else if (obj instanceof String) {
      result = Long.valueOf( (String) obj).longValue();
    }
    else {
      throw new MessageFormatException("can't convert property value to long");
    }
    return result;
  }

  /**
   * Accepts only Float or a String to parse; Double is rejected because it would narrow.
   */
  public float getFloatProperty(String name) throws JMSException {
    float result;
    Object obj = requireProperty(name);

    if (obj == null) {
      result = Float.valueOf( (String) obj).floatValue();
    }
    else if (obj instanceof Float) {
      result = ( (Float) obj).floatValue();
    }
    else if (obj instanceof String) {
      result = Float.valueOf( (String) obj).floatValue();
    }
    else {
      throw new MessageFormatException("can't convert property value to float");
    }
    return result;
  }

  /**
   * A Float widens to double, while integer boxes are rejected.
   */
  public double getDoubleProperty(String name) throws JMSException {
    double result;
    Object obj = requireProperty(name);

    if (obj == null) {
      result = Double.valueOf( (String) obj).doubleValue();
    }
    else if (obj instanceof Double) {
      result = ( (Double) obj).doubleValue();
    }
    else if (obj instanceof Float) {
      result = ( (Float) obj).floatValue();
    }
    else if (obj instanceof String) {
      result = Double.valueOf( (String) obj).doubleValue();
    }
    else {
      throw new MessageFormatException("can't convert property value to double");
    }
    return result;
  }

  /**
   * Any stored value is returned through toString, so Integer 5 gives "5"; a missing name gives
   * null.
   */
  public String getStringProperty(String name) throws JMSException {
    Object obj = properties.get(name);

    if (obj == null) {
      return null;
    }
    return obj.toString();
  }

  /**
   * Returns a fresh boxed copy of the stored value, and null when the name is missing.
   */
  public Object getObjectProperty(String name) throws JMSException {
    Object obj = properties.get(name);
    Object result = null;

    if (obj instanceof Boolean) {
      result = new Boolean( ( (Boolean) obj).booleanValue());
    }
    else if (obj instanceof Byte) {
      result = new Byte( ( (Byte) obj).byteValue());
    }
    else if (obj instanceof Short) {
      result = new Short( ( (Short) obj).shortValue());
    }
    else if (obj instanceof Integer) {
      result = new Integer( ( (Integer) obj).intValue());
    }
    else if (obj instanceof Long) {
      result = new Long( ( (Long) obj).longValue());
    }
    else if (obj instanceof Float) {
      result = new Float( ( (Float) obj).floatValue());
    }
    else if (obj instanceof Double) {
      result = new Double( ( (Double) obj).doubleValue());
    }
    else if (obj instanceof String) {
      result = new String( (String) obj);
    }
    return result;
  }

  /**
   * The enumeration comes straight from the live table.
   */
  public Enumeration getPropertyNames() throws JMSException {
    return properties.keys();
  }

  /**
   * BC_PROP also switches bytesBody, which lets writeTo compress a large body.
   */
  public void setBooleanProperty(String name, boolean value) throws JMSException {
    if (readOnly) {
      throw new MessageNotWriteableException("Message properties are read only");
    }
    if (name.equals(BC_PROP)) {
      bytesBody = value;
    }
    properties.put(name, new Boolean(value));
  }

  public void setByteProperty(String name, byte value) throws JMSException {
    if (readOnly) {
      throw new MessageNotWriteableException("Message properties are read only");
    }
    properties.put(name, new Byte(value));
  }

  public void setShortProperty(String name, short value) throws JMSException {
    if (readOnly) {
      throw new MessageNotWriteableException("Message properties are read only");
    }
    properties.put(name, new Short(value));
  }

  public void setIntProperty(String name, int value) throws JMSException {
    if (readOnly) {
      throw new MessageNotWriteableException("Message properties are read only");
    }
    properties.put(name, new Integer(value));
  }

  public void setLongProperty(String name, long value) throws JMSException {
    if (readOnly) {
      throw new MessageNotWriteableException("Message properties are read only");
    }
    properties.put(name, new Long(value));
  }

  public void setFloatProperty(String name, float value) throws JMSException {
    if (readOnly) {
      throw new MessageNotWriteableException("Message properties are read only");
    }
    properties.put(name, new Float(value));
  }

  public void setDoubleProperty(String name, double value) throws JMSException {
    if (readOnly) {
      throw new MessageNotWriteableException("Message properties are read only");
    }
    properties.put(name, new Double(value));
  }

  public void setStringProperty(String name, String value) throws JMSException {
    if (readOnly) {
      throw new MessageNotWriteableException("Message properties are read only");
    }
    properties.put(name, value);
  }

  /**
   * Only boxed primitives and String are accepted, and a copy is stored. Null or any other type
   * throws MessageFormatException, and a Boolean BC_PROP also sets bytesBody.
   */
  public void setObjectProperty(String name, Object value) throws JMSException {
    if (readOnly) {
      throw new MessageNotWriteableException("Message properties are read only");
    }
    Object obj = null;

    if (value instanceof Boolean) {
      obj = new Boolean( ( (Boolean) value).booleanValue());
      if (name.equals(BC_PROP)) {
        bytesBody = ( (Boolean) obj).booleanValue();
      }
    }
    else if (value instanceof Byte) {
      obj = new Byte( ( (Byte) value).byteValue());
    }
    else if (value instanceof Short) {
      obj = new Short( ( (Short) value).shortValue());
    }
    else if (value instanceof Integer) {
      obj = new Integer( ( (Integer) value).intValue());
    }
    else if (value instanceof Long) {
      obj = new Long( ( (Long) value).longValue());
    }
    else if (value instanceof Float) {
      obj = new Float( ( (Float) value).floatValue());
    }
    else if (value instanceof Double) {
      obj = new Double( ( (Double) value).doubleValue());
    }
    else if (value instanceof String) {
      obj = new String( (String) value);
    }
    if (obj != null) {
      properties.put(name, obj);
    }
    else {
      throw new MessageFormatException("Invalid object type");
    }
  }

  /**
   * Delegates to the attached consumer and does nothing when none has been set.
   */
  public void acknowledge() throws JMSException {
    if (consumer != null) {
      consumer.acknowledge(this);
    }
  }

  /**
   * Clearing compressed as well keeps inflateBody from treating the empty body as compressed
   * bytes.
   */
  public void clearBody() throws JMSException {
    body = null;
    compressed = false;
  }

  /**
   * Properties are copied first and the headers are put after, so a property with a header's name,
   * such as "JMSPriority", is overwritten by the header value.
   */
  public Hashtable toHashtable() {
    Hashtable result = new Hashtable();

    result.putAll(properties);
    if (messageId != null) {
      result.put("JMSMessageID", messageId);
    }
    result.put("JMSTimestamp", new Long(timestamp));
    if (correlationId != null) {
      result.put("JMSCorrelationID", correlationId);
    }
    result.put("JMSDeliveryMode", new Integer(deliveryMode));
    result.put("JMSRedelivered", new Boolean(redelivered));
    if (type != null) {
      result.put("JMSType", type);
    }
    result.put("JMSExpiration", new Long(expiration));
    result.put("JMSPriority", new Integer(priority));
    if (replyTo != null) {
      result.put("JMSReplyTo", replyTo);
    }
    if (destination != null) {
      result.put("JMSDestination", destination);
    }
    return result;
  }

  public void reset() throws JMSException {}

  public void releaseResources() throws JMSException {}
}
