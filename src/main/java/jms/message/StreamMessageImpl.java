/*
 * Stream message whose body is an ArrayList of values, appended by the write methods and read back
 * one at a time in the same order. Each read method looks at the next value through peek and
 * converts it if its type allows. Only then does it advance position, so a read that fails can be
 * retried with another method. readBytes works outside peek and tracks partial progress in
 * bytesRead, which blocks every other read until that byte array is finished. Serialization hands
 * the encoding of each value to MapMessageImpl.
 */
package jms.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.StreamMessage;

public class StreamMessageImpl extends JmsMessage implements StreamMessage {

    /**
     * Set by reset and releaseResources, cleared by clearBody; the write methods refuse while it
     * is set.
     */
    boolean readOnly6 = false;

    /**
     * Index of the next value to read.
     */
    int position = 0;

    /**
     * Bytes of the current byte array value already handed out by readBytes, or -1 when no byte
     * array is being read.
     */
    int bytesRead = -1;

    /**
     * The body starts as an empty list; every method casts it to ArrayList.
     */
    public StreamMessageImpl() {
        super.body = new ArrayList();
    }

    /**
     * Type code 3 identifies a stream body to the JmsMessage serialization.
     */
    protected int messageType() {
        return TYPE_STREAM;
    }

    /**
     * Writes the value count, then each value as an int type tag and the value in
     * DataOutputStream form, with the tags MapMessageImpl uses (0 boolean to 9 char) and 10 for
     * null.
     */
    protected void writeBody(DataOutputStream dout) throws IOException {
        ArrayList values = (ArrayList) body;

        dout.writeInt(values.size());
        for (int i = 0; i < values.size(); i++) {
            Object value = values.get(i);

            // Null values are tagged here, so MapMessageImpl.writeValue only ever receives
            // non-null values from this method.
            if (value == null) {
                dout.writeInt(10);
            } else {
                MapMessageImpl.writeValue(dout, value);
            }
        }
    }

    public void readBody(DataInputStream din) throws IOException {
        int count = din.readInt();
        // Each of count values, null tags included, is decoded by MapMessageImpl.readValue in the
        // order it was written.
        ArrayList values = new ArrayList(count);

        for (int i = 0; i < count; i++) {
            values.add(MapMessageImpl.readValue(din));
        }
        body = values;
        // A freshly read body is read from its first value; readOnly6 is left as it was.
        position = 0;
        bytesRead = -1;
    }

    /**
     * Appends the value as given; callers box primitives and copy byte arrays before calling it.
     */
    private void write(Object value) throws JMSException {
        if (readOnly6) {
            throw new MessageNotWriteableException("Message is read only");
        }
        ((ArrayList) body).add(value);
    }

    /**
     * Returns the next value without moving past it, so a failed conversion leaves the position
     * where it was.
     */
    private Object peek() throws JMSException {
        if (bytesBody) inflateBody();
        ArrayList values = (ArrayList) body;

        if (position >= values.size()) {
            throw new MessageEOFException("End of message body");
        }
        // While readBytes is partway through a byte array, only readBytes may continue, so every
        // other read fails here.
        if (bytesRead != -1) {
            throw new MessageFormatException("A byte array is being read");
        }
        return values.get(position);
    }

    public boolean readBoolean() throws JMSException {
        Object value = peek();
        boolean result;

        if (value instanceof Boolean) {
            result = ((Boolean) value).booleanValue();
        } else if (value == null || value instanceof String) {
            // Boolean.valueOf gives true only for "true" in any letter case, so "yes" and a null
            // value both read as false.
            result = Boolean.valueOf((String) value).booleanValue();
        } else {
            throw new MessageFormatException("can't convert value to boolean");
        }
        position++;
        return result;
    }

    public byte readByte() throws JMSException {
        Object value = peek();
        byte result;

        if (value instanceof Byte) {
            result = ((Byte) value).byteValue();
        } else if (value == null || value instanceof String) {
            // A null or unparseable string throws NumberFormatException, which is unchecked and
            // leaves position unmoved; "300" fails here as out of byte range, but readShort reads
            // it as 300.
            result = Byte.valueOf((String) value).byteValue();
        } else {
            throw new MessageFormatException("can't convert value to byte");
        }
        position++;
        return result;
    }

    public short readShort() throws JMSException {
        Object value = peek();
        short result;

        // Only Byte and Short widen to short; an Integer is refused even if its value is small.
        if (value instanceof Byte) {
            result = ((Byte) value).shortValue();
        } else if (value instanceof Short) {
            result = ((Short) value).shortValue();
        } else if (value == null || value instanceof String) {
            result = Short.valueOf((String) value).shortValue();
        } else {
            throw new MessageFormatException("can't convert value to short");
        }
        position++;
        return result;
    }

    public char readChar() throws JMSException {
        Object value = peek();
        char result;

        if (value instanceof Character) {
            result = ((Character) value).charValue();
        } else if (value == null) {
            // A null value fails with NullPointerException rather than a JMS exception, and
            // position stays put.
            throw new NullPointerException("null value can't be read as char");
        } else {
            throw new MessageFormatException("can't convert value to char");
        }
        position++;
        return result;
    }

    public int readInt() throws JMSException {
        Object value = peek();
        int result;

        // Byte and Short widen to int; Long, Float and Double are refused.
        if (value instanceof Byte) {
            result = ((Byte) value).intValue();
        } else if (value instanceof Short) {
            result = ((Short) value).intValue();
        } else if (value instanceof Integer) {
            result = ((Integer) value).intValue();
        } else if (value == null || value instanceof String) {
            result = Integer.valueOf((String) value).intValue();
        } else {
            throw new MessageFormatException("can't convert value to int");
        }
        position++;
        return result;
    }

    public long readLong() throws JMSException {
        Object value = peek();
        long result;

        if (value instanceof Byte) {
            result = ((Byte) value).longValue();
        } else if (value instanceof Short) {
            result = ((Short) value).longValue();
        } else if (value instanceof Integer) {
            result = ((Integer) value).longValue();
        } else if (value instanceof Long) {
            result = ((Long) value).longValue();
        } else if (value == null || value instanceof String) {
            result = Long.valueOf((String) value).longValue();
        } else {
            throw new MessageFormatException("can't convert value to long");
        }
        position++;
        return result;
    }

    public float readFloat() throws JMSException {
        Object value = peek();
        float result;

        if (value instanceof Float) {
            result = ((Float) value).floatValue();
        } else if (value == null || value instanceof String) {
            // Float.valueOf on null throws NullPointerException, not the NumberFormatException the
            // integer reads give.
            result = Float.valueOf((String) value).floatValue();
        } else {
            throw new MessageFormatException("can't convert value to float");
        }
        position++;
        return result;
    }

    public double readDouble() throws JMSException {
        Object value = peek();
        double result;

        // Only the floating types convert, so an Integer value cannot be read as double.
        if (value instanceof Float) {
            result = ((Float) value).doubleValue();
        } else if (value instanceof Double) {
            result = ((Double) value).doubleValue();
        } else if (value == null || value instanceof String) {
            result = Double.valueOf((String) value).doubleValue();
        } else {
            throw new MessageFormatException("can't convert value to double");
        }
        position++;
        return result;
    }

    public String readString() throws JMSException {
        Object value = peek();

        // Any other value, including a Character or a number, reads as its toString text, e.g.
        // Integer 42 gives "42"; null stays null.
        if (value instanceof byte[]) {
            throw new MessageFormatException("can't convert byte array to String");
        }
        position++;
        return (value == null) ? null : value.toString();
    }

    /**
     * Reads the current byte array value in pieces: each call fills as much of the given array as
     * remains, and the call after the last piece returns -1 and moves on to the next value. A null
     * value returns -1 at once.
     */
    public int readBytes(byte[] value) throws JMSException {
        if (bytesBody) inflateBody();
        ArrayList values = (ArrayList) body;

        if (position >= values.size()) {
            throw new MessageEOFException("End of message body");
        }
        // This method skips peek, so it can continue a byte array that bytesRead marks as partly
        // read.
        Object current = values.get(position);

        if (current == null) {
            position++;
            return -1;
        }
        if (!(current instanceof byte[])) {
            throw new MessageFormatException("can't convert value to byte array");
        }
        byte[] bytes = (byte[]) current;

        // Trace with a 5-byte value and a 2-byte buffer: the calls return 2, 2 and 1, then -1 as
        // position moves on. An empty array returns 0 and then -1.
        if (bytesRead == -1) {
            bytesRead = 0;
        } else if (bytesRead >= bytes.length) {
            bytesRead = -1;
            position++;
            return -1;
        }
        int n = Math.min(value.length, bytes.length - bytesRead);
        System.arraycopy(bytes, bytesRead, value, 0, n);
        bytesRead += n;
        return n;
    }

    public Object readObject() throws JMSException {
        Object value = peek();

        position++;
        if (value instanceof byte[]) {
            // The stored array is cloned so the caller cannot change the message's value; every
            // other accepted type is an immutable box or string and is returned as stored.
            return ((byte[]) value).clone();
        }
        return value;
    }

    /**
     * Each primitive is stored boxed, and the box type decides which read methods accept it later.
     */
    public void writeBoolean(boolean value) throws JMSException {
        write(new Boolean(value));
    }

    public void writeByte(byte value) throws JMSException {
        write(new Byte(value));
    }

    public void writeShort(short value) throws JMSException {
        write(new Short(value));
    }

    public void writeChar(char value) throws JMSException {
        write(new Character(value));
    }

    public void writeInt(int value) throws JMSException {
        write(new Integer(value));
    }

    public void writeLong(long value) throws JMSException {
        write(new Long(value));
    }

    public void writeFloat(float value) throws JMSException {
        write(new Float(value));
    }

    public void writeDouble(double value) throws JMSException {
        write(new Double(value));
    }

    public void writeString(String value) throws JMSException {
        write(value);
    }

    public void writeBytes(byte[] value) throws JMSException {
        writeBytes(value, 0, value.length);
    }

    public void writeBytes(byte[] value, int offset, int length) throws JMSException {
        // The range is copied before storing, so later changes to the caller's array do not reach
        // the message; a bad range throws from arraycopy and nothing is added.
        byte[] bb = new byte[length];
        System.arraycopy(value, offset, bb, 0, length);
        write(bb);
    }

    /**
     * Accepts null, boxed primitives, String and byte arrays; a byte array is copied.
     */
    public void writeObject(Object value) throws JMSException {
        // Null is stored as a value: readString and readObject return it, and readBytes returns -1
        // for it.
        if (value instanceof byte[]) {
            writeBytes((byte[]) value);
        } else if (value == null || value instanceof Boolean || value instanceof Byte
                   || value instanceof Short || value instanceof Character
                   || value instanceof Integer || value instanceof Long
                   || value instanceof Float || value instanceof Double
                   || value instanceof String) {
            write(value);
        } else {
            throw new MessageFormatException("Invalid object type");
        }
    }

    /**
     * Makes the body read only and puts the read position back at the first value.
     */
    public void reset() throws JMSException {
        // The list is kept; only the flag and the read state change, so values are read again from
        // the first.
        readOnly6 = true;
        position = 0;
        bytesRead = -1;
    }

    public void releaseResources() throws JMSException {
        // The read position and any partial byte array read are kept.
        readOnly6 = true;
    }

    public void clearBody() throws JMSException {
        super.clearBody();
        // A new empty list replaces the old one; writes are allowed again and reading is back at
        // the start.
        body = new ArrayList();
        readOnly6 = false;
        position = 0;
        bytesRead = -1;
    }
}
