/*
 * Holds a message body as a Hashtable that maps names to boxed primitives, Strings and byte
 * arrays, and converts that table to and from a tagged binary form. writeBody writes the entry
 * count and then each name with a type-tagged value through writeValue. readBody rebuilds the
 * table through readMap and readValue, which read the fields back in the same order. The getters
 * first call inflateBody when the superclass flag bytesBody is set, and then look up the table.
 * The setters write to the same table unless readOnly2 is set; releaseResources sets that flag,
 * and clearBody replaces the table and clears the flag.
 */
package jms.message;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

public class MapMessageImpl extends JmsMessage implements MapMessage {

    /**
     * Guards every setter: while this is true, each set method throws
     * MessageNotWriteableException. Only setReadOnly2 and releaseResources set it to true, and
     * clearBody sets it back to false.
     */
    boolean readOnly2 = false;

    public MapMessageImpl() {
        // The body starts as an empty table, so the getters and setters can cast super.body to
        // Hashtable without a null check.
        super.body = new Hashtable();
    }

    protected int messageType() {
        return 2;
    }

    void setReadOnly2(boolean b) {
        readOnly2 = b;
    }

    /**
     * One map entry on the wire is the name in writeUTF form followed by the tagged value, the
     * same order readMap reads them back. A name whose encoded form is longer than 65535 bytes
     * makes writeUTF throw UTFDataFormatException.
     */
    private void writeEntry(DataOutputStream dout, String name, Object value) throws IOException {
        dout.writeUTF(name);
        writeValue(dout, value);
    }

    /**
     * Writes an int type tag, then the value; StreamMessageImpl writes its values the same way.
     */
    static void writeValue(DataOutputStream dout, Object value) throws IOException {
        // The tags run from 0 for Boolean to 9 for Character and must match the cases in
        // readValue. For example, Integer 5 is written as the int 3 followed by the int 5, eight
        // bytes in all, while Boolean true takes four tag bytes plus one.
        if (value instanceof Boolean) {
            dout.writeInt(0);
            dout.writeBoolean(((Boolean) value).booleanValue());
        } else if (value instanceof Byte) {
            dout.writeInt(1);
            dout.writeByte(((Byte) value).byteValue());
        } else if (value instanceof Short) {
            dout.writeInt(2);
            dout.writeShort(((Short) value).intValue());
        } else if (value instanceof Integer) {
            dout.writeInt(3);
            dout.writeInt(((Integer) value).intValue());
        } else if (value instanceof Long) {
            dout.writeInt(4);
            dout.writeLong(((Long) value).longValue());
        } else if (value instanceof Float) {
            dout.writeInt(5);
            dout.writeFloat(((Float) value).floatValue());
        } else if (value instanceof Double) {
            dout.writeInt(6);
            dout.writeDouble(((Double) value).doubleValue());
        } else if (value instanceof String) {
            // String values go through writeUTF as well, so they share its 65535-byte limit on the
            // encoded form.
            dout.writeInt(7);
            dout.writeUTF(((String) value));
        } else if (value instanceof byte[]) {
            dout.writeInt(8);
            byte[] bb = (byte[]) value;
            // The length prefix tells readBytes how many bytes follow. An empty array writes only
            // tag 8 and length 0, and it reads back as a zero-length array.
            dout.writeInt(bb.length);
            dout.write(bb, 0, bb.length);
        } else if (value instanceof Character) {
            dout.writeInt(9);
            dout.writeChar(((Character) value).charValue());
        }
    }

    private static byte[] readBytes(DataInputStream din, int length) throws IOException {
        // A negative length can only come from bad input, so it is rejected before any buffer is
        // sized from it.
        if (length < 0) {
            throw new IOException("Invalid byte array length: " + length);
        }
        // Both buffers are capped at 8192 bytes, so a large declared length does not allocate its
        // full size before the data has arrived. For example, a length of 20000 is read in chunks
        // of 8192, 8192 and 3616.
        ByteArrayOutputStream bout = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] buf = new byte[Math.min(length, 8192)];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, buf.length);
            // readFully blocks until n bytes arrive and throws EOFException if the stream ends
            // first. A declared length longer than the remaining data therefore fails partway
            // through instead of returning a short array.
            din.readFully(buf, 0, n);
            bout.write(buf, 0, n);
            remaining -= n;
        }
        return bout.toByteArray();
    }

    private Hashtable readMap(DataInputStream din) throws IOException {
        // The count comes from writeBody's leading writeInt; a negative count cannot be a real
        // size, so it ends the read with IOException.
        int len = din.readInt();
        if (len < 0) {
            throw new IOException("Invalid map size: " + len);
        }
        Hashtable ht = new Hashtable();
        for (int i = 0; i < len; i++) {
            // Entries are read in the order writeEntry produced them, and a repeated key
            // overwrites the earlier value through put. If readValue returns null for a tag it
            // does not know, Hashtable.put throws NullPointerException.
            String key = din.readUTF();
            Object value = readValue(din);
            ht.put(key, value);
        }

        return ht;
    }

    /**
     * Reads a type tag and the value written by writeValue; an unknown tag gives null.
     */
    static Object readValue(DataInputStream din) throws IOException {
        Object value = null;
        switch (din.readInt()) {
        case 0: // Boolean
            value = new Boolean(din.readBoolean());
            break;
        case 1: // Byte
            value = new Byte(din.readByte());
            break;
        case 2: // Short
            value = new Short(din.readShort());
            break;
        case 3: // Integer
            value = new Integer(din.readInt());
            break;
        case 4: // Long
            value = new Long(din.readLong());
            break;
        case 5: // Float
            value = new Float(din.readFloat());
            break;
        case 6: // Double
            value = new Double(din.readDouble());
            break;
        case 7: // String
            value = din.readUTF();
            break;
        case 8: // byte[]
            // The int length is read before the bytes, matching the prefix writeValue writes for
            // tag 8.
            byte[] b = readBytes(din, din.readInt());
            value = b;
            break;
        case 9: // Char
            value = new Character(din.readChar());
            break;
        }
        return value;
    }

    protected void writeBody(DataOutputStream dout) throws IOException {
        // The count is written first so readMap knows how many entries follow. The entries come
        // out in Hashtable iteration order, which need not match the order they were set in, and
        // readMap does not depend on that order.
        Hashtable ht = (Hashtable) super.body;
        dout.writeInt(ht.size());
        Iterator iter = ht.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry e = (Map.Entry) iter.next();
            writeEntry(dout, (String) e.getKey(), e.getValue());
        }
    }

    public void readBody(DataInputStream din) throws IOException {
        // The table read from the stream replaces the whole body; readOnly2 is left as it was.
        super.body = readMap(din);
    }

    private Object getEntry(String name) throws JMSException {
        // The table is decoded through inflateBody before the lookup whenever the superclass flags
        // bytesBody.
        if (super.bytesBody) {
            inflateBody();
        }

        Object o = ((Hashtable) super.body).get(name);
        // A missing name throws here, so the typed getters below never receive null. getString,
        // getBytes and getObject do their own lookup and return null for a missing name.
        if (o == null) {
            throw new JMSException("Key: '" + name + "' not found in map message");
        }
        return o;
    }

    public boolean getBoolean(String name) throws JMSException {
        Object o = getEntry(name);
        if (o == null)
            return Boolean.valueOf((String) o).booleanValue();

        // Only a Boolean or a String is accepted. Boolean.valueOf returns true only for "true" in
        // any letter case, so "yes" gives false.
        if (o instanceof Boolean) {
            return ((Boolean) o).booleanValue();
        }
        if (o instanceof String) {
            return Boolean.valueOf((String) o).booleanValue();
        }
        throw new MessageFormatException("can't convert message value to boolean");
    }

    public byte getByte(String name) throws JMSException {
        Object o = getEntry(name);
        if (o == null)
            return Byte.valueOf((String) o).byteValue();

        // A String is parsed with Byte.valueOf, so "300" or "abc" throws NumberFormatException
        // rather than MessageFormatException.
        if (o instanceof Byte) {
            return ((Byte) o).byteValue();
        }
        if (o instanceof String) {
            return Byte.valueOf((String) o).byteValue();
        }
        throw new MessageFormatException("can't convert message value to byte");
    }

    public short getShort(String name) throws JMSException {
        Object o = getEntry(name);
        if (o == null)
            return Short.valueOf((String) o).shortValue();

        // A Byte is widened to short. Any other numeric type, for example an Integer, throws
        // MessageFormatException even when its value would fit.
        if (o instanceof Byte) {
            return (short) ((Byte) o).byteValue();
        }
        if (o instanceof Short) {
            return ((Short) o).shortValue();
        }
        if (o instanceof String) {
            return Short.valueOf((String) o).shortValue();
        }
        throw new MessageFormatException("can't convert property value to short");
    }

    public char getChar(String name) throws JMSException {
        Object o = getEntry(name);
        if (o == null)
            throw new NullPointerException();

        // Only a stored Character converts; the String "a" throws MessageFormatException.
        if (o instanceof Character) {
            return ((Character) o).charValue();
        }
        throw new MessageFormatException("can't convert message value to char");
    }

    public int getInt(String name) throws JMSException {
        Object o = getEntry(name);
        if (o == null)
            return Integer.valueOf((String) o).intValue();

        // Byte, Short, Integer, Character and String are accepted. A Character yields its numeric
        // char value, so 'A' returns 65.
        if (o instanceof Byte) {
            return (int) ((Byte) o).byteValue();
        }
        if (o instanceof Short) {
            return (int) ((Short) o).shortValue();
        }
        if (o instanceof Integer) {
            return ((Integer) o).intValue();
        } else if (o instanceof Character) {
            return (int) ((Character) o).charValue();
        } else if (o instanceof String) {
            return Integer.valueOf((String) o).intValue();
        }
        throw new MessageFormatException("can't convert message value to int");
    }

    public long getLong(String name) throws JMSException {
        Object o = getEntry(name);
        if (o == null)
            return Long.valueOf((String) o).longValue();

        // Byte, Short and Integer are widened to long; a Character, unlike in getInt, throws
        // MessageFormatException.
        if (o instanceof Byte) {
            return (long) ((Byte) o).intValue();
        }
        if (o instanceof Short) {
            return (long) ((Short) o).intValue();
        }
        if (o instanceof Integer) {
            return (long) ((Integer) o).intValue();
        }
        if (o instanceof Long) {
            return ((Long) o).longValue();
        } else if (o instanceof String) {
            return Long.valueOf((String) o).longValue();
        }
        throw new MessageFormatException("can't convert message value to long");
    }

    public float getFloat(String name) throws JMSException {
        Object o = getEntry(name);
        if (o == null)
            return Float.valueOf((String) o).floatValue();

        // Only a Float or a String converts; a stored Double throws MessageFormatException.
        if (o instanceof Float) {
            return ((Float) o).floatValue();
        }
        if (o instanceof String) {
            return Float.valueOf((String) o).floatValue();
        }
        throw new MessageFormatException("can't convert message value to float");
    }

    public double getDouble(String name) throws JMSException {
        Object o = getEntry(name);
        if (o == null)
            return Double.valueOf((String) o).doubleValue();

        // A Float is widened to double, and a String is parsed with Double.valueOf.
        if (o instanceof Double) {
            return ((Double) o).doubleValue();
        } else if (o instanceof Float) {
            return (double) ((Float) o).floatValue();
        } else if (o instanceof String) {
            return Double.valueOf((String) o).doubleValue();
        }
        throw new MessageFormatException("can't convert message value to double");
    }

    public String getString(String name) throws JMSException {
        if (super.bytesBody) {
            inflateBody();
        }
        // Any stored type is rendered with toString, so the Integer 42 returns "42". A missing
        // name returns null instead of throwing.
        Object o = ((Hashtable) super.body).get(name);
        if (o == null) {
            return null;
        }

        return o.toString();
    }

    public byte[] getBytes(String name) throws JMSException {
        if (super.bytesBody) {
            inflateBody();
        }
        // The stored array itself is returned, so changes the caller makes to it change the
        // message body. A missing name returns null.
        Object o = ((Hashtable) super.body).get(name);
        if (o == null)
            return null;

        if (o instanceof byte[]) {
            return (byte[]) o;
        }
        throw new MessageFormatException("can't convert message value to byte[]");

    }

    public Object getObject(String name) throws JMSException {
        if (super.bytesBody) {
            inflateBody();
        }
        // Each value is returned as a new wrapper or a cloned array, so the caller cannot alter
        // the stored entry. A missing name, or a stored type not listed, gives null.
        Object o = ((Hashtable) super.body).get(name);
        Object retval = null;

        if (o instanceof Boolean) {
            retval = new Boolean(((Boolean) o).booleanValue());
        } else if (o instanceof Byte) {
            retval = new Byte(((Byte) o).byteValue());
        } else if (o instanceof Short) {
            retval = new Short(((Short) o).shortValue());
        } else if (o instanceof Integer) {
            retval = new Integer(((Integer) o).intValue());
        } else if (o instanceof Character) {
            retval = new Character(((Character) o).charValue());
        } else if (o instanceof Long) {
            retval = new Long(((Long) o).longValue());
        } else if (o instanceof Float) {
            retval = new Float(((Float) o).floatValue());
        } else if (o instanceof Double) {
            retval = new Double(((Double) o).doubleValue());
        } else if (o instanceof String) {
            retval = new String((String) o);
        } else if (o instanceof byte[]) {
            retval = ((byte[]) o).clone();
        }
        return retval;
    }

    public Enumeration getMapNames() throws JMSException {
        if (super.bytesBody) {
            inflateBody();
        }
        // Enumerates the current keys of the table in Hashtable order.
        return ((Hashtable) super.body).keys();
    }

    public void setBoolean(String name, boolean value) throws JMSException {
        if (readOnly2) {
            throw new MessageNotWriteableException("Message values are read only");
        }

        ((Hashtable) super.body).put(name, new Boolean(value));
    }

    public void setByte(String name, byte value) throws JMSException {
        if (readOnly2) {
            throw new MessageNotWriteableException("Message values are read only");
        }
        ((Hashtable) super.body).put(name, new Byte(value));
    }

    public void setShort(String name, short value) throws JMSException {
        if (readOnly2) {
            throw new MessageNotWriteableException("Message values are read only");
        }
        ((Hashtable) super.body).put(name, new Short(value));
    }

    public void setChar(String name, char value) throws JMSException {
        if (readOnly2) {
            throw new MessageNotWriteableException("Message values are read only");
        }
        ((Hashtable) super.body).put(name, new Character(value));
    }

    public void setInt(String name, int value) throws JMSException {
        if (readOnly2) {
            throw new MessageNotWriteableException("Message values are read only");
        }
        ((Hashtable) super.body).put(name, new Integer(value));
    }

    public void setLong(String name, long value) throws JMSException {
        if (readOnly2) {
            throw new MessageNotWriteableException("Message values are read only");
        }
        ((Hashtable) super.body).put(name, new Long(value));
    }

    public void setFloat(String name, float value) throws JMSException {
        if (readOnly2) {
            throw new MessageNotWriteableException("Message values are read only");
        }
        ((Hashtable) super.body).put(name, new Float(value));
    }

    public void setDouble(String name, double value) throws JMSException {
        if (readOnly2) {
            throw new MessageNotWriteableException("Message values are read only");
        }
        ((Hashtable) super.body).put(name, new Double(value));
    }

    /**
     * Hashtable refuses null keys and values, so a null name or value makes put throw
     * NullPointerException.
     */
    public void setString(String name, String value) throws JMSException {
        if (readOnly2) {
            throw new MessageNotWriteableException("Message values are read only");
        }
        ((Hashtable) super.body).put(name, value);
    }

    /**
     * The caller's array is stored without a copy, so later writes to it show up in the message.
     */
    public void setBytes(String name, byte[] value) throws JMSException {
        if (readOnly2) {
            throw new MessageNotWriteableException("Message values are read only");
        }
        ((Hashtable) super.body).put(name, value);
    }

    public void setBytes(String name, byte[] value, int offset, int length) throws JMSException {
        if (readOnly2) {
            throw new MessageNotWriteableException("Message values are read only");
        }

        // Only the slice from offset to offset plus length is kept, as a new array. A negative
        // length throws NegativeArraySizeException, and a range outside value makes arraycopy
        // throw IndexOutOfBoundsException.
        byte[] bb = new byte[length];
        System.arraycopy(value, offset, bb, 0, length);
        ((Hashtable) super.body).put(name, bb);
    }

    public void setObject(String name, Object value) throws JMSException {
        if (readOnly2) {
            throw new MessageNotWriteableException("Message values are read only");
        }

        Object retval = null;

        // Each accepted type is copied before it is stored, the same way getObject copies on the
        // way out.
        if (value instanceof Boolean) {
            retval = new Boolean(((Boolean) value).booleanValue());
        } else if (value instanceof Byte) {
            retval = new Byte(((Byte) value).byteValue());
        } else if (value instanceof Short) {
            retval = new Short(((Short) value).shortValue());
        } else if (value instanceof Integer) {
            retval = new Integer(((Integer) value).intValue());
        } else if (value instanceof Character) {
            retval = new Character(((Character) value).charValue());
        } else if (value instanceof Long) {
            retval = new Long(((Long) value).longValue());
        } else if (value instanceof Float) {
            retval = new Float(((Float) value).floatValue());
        } else if (value instanceof Double) {
            retval = new Double(((Double) value).doubleValue());
        } else if (value instanceof String) {
            retval = new String((String) value);
        } else if (value instanceof byte[]) {
            retval = ((byte[]) value).clone();
        }

        // A null value, or one of any type not listed above, leaves retval null and is rejected
        // with a JMSException.
        if (retval == null)
            throw new JMSException("Invalid object type");

        ((Hashtable) super.body).put(name, retval);

    }

    public boolean itemExists(String name) throws JMSException {
        if (super.bytesBody) {
            inflateBody();
        }

        // A name is present exactly when get returns non-null, because Hashtable cannot hold null
        // values.
        return ((Hashtable) super.body).get(name) != null;
    }

    @Override
    public void releaseResources() throws JMSException {
        // Only the write guard changes; the table and its contents stay readable.
        readOnly2 = true;
    }

    public void clearBody() throws JMSException {
        // The superclass is cleared first, and then the body is reset to a fresh empty table.
        // readOnly2 is cleared last, so the setters work again.
        super.clearBody();
        super.body = new Hashtable();
        readOnly2 = false;
    }
}
