/*
 * Bytes message whose body is a raw byte sequence, written and read in DataOutputStream and
 * DataInputStream form. The inherited body field has three states: null, a ByteArrayOutputStream
 * while writes are in progress (output is then non-null), or a byte array once reading starts,
 * reset is called or the body is read from serialized form. The private output and input methods
 * switch between the writing and reading states on demand. Every read and write method goes
 * through one of them and turns IOException into JMSException. Serialization through writeBody and
 * readBody stores the bytes behind an int length.
 */
package jms.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

public class MqBytesMessage extends JmsMessage implements BytesMessage
{
    /**
     * Set by reset and releaseResources, cleared by clearBody; the write methods refuse while it
     * is set.
     */
    boolean readOnly5 = false;

    /**
     * While the body is being written it is the ByteArrayOutputStream under output; reset and
     * readBody turn it into the byte array that the read methods go through.
     */
    transient DataOutputStream output = null;
    /**
     * Set by input over a ByteArrayInputStream on the body array; null means the next read starts
     * again from the first byte.
     */
    transient DataInputStream input = null;

    /**
     * Type code 4 identifies a bytes body to the JmsMessage serialization.
     */
    protected int messageType() {
        return TYPE_BYTES;
    }

    /**
     * Returns the body as bytes without changing any field: the bytes written so far while output
     * is active, otherwise the stored array. It relies on body being the ByteArrayOutputStream
     * exactly when output is non-null, a pairing that output, input, readBody, reset and clearBody
     * all keep.
     */
    private byte[] bodyBytes() throws IOException {
        if (output != null) {
            // Flushes so the copy holds everything written through output.
            output.flush();
            return ((ByteArrayOutputStream) body).toByteArray();
        }
        return (byte[]) body;
    }

    protected void writeBody(DataOutputStream dout) throws IOException {
        byte[] bytes = bodyBytes();
        // The length goes first so readBody knows how many bytes to take; a 3-byte body takes 4 +
        // 3 = 7 bytes.
        dout.writeInt(bytes.length);
        dout.write(bytes, 0, bytes.length);
    }

    public void readBody(DataInputStream din) throws IOException {
        // readFully throws EOFException if the stream ends before the announced length.
        byte[] bytes = new byte[din.readInt()];
        din.readFully(bytes);
        body = bytes;
        // Both streams are dropped, so the next read starts at the first of the new bytes and the
        // next write appends after them.
        output = null;
        input = null;
    }

    private DataOutputStream output() throws JMSException {
        if (readOnly5) {
            throw new MessageNotWriteableException("Message is read only");
        }
        if (output == null) {
            // Switching to writing copies any existing bytes, so new writes append after them: a
            // 4-byte body followed by writeInt gives 8 bytes.
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            if (body != null) {
                byte[] bytes = (byte[]) body;
                bout.write(bytes, 0, bytes.length);
            }
            body = bout;
            output = new DataOutputStream(bout);
            // The read stream is dropped, so a later read restarts from the first byte.
            input = null;
        }
        return output;
    }

    /**
     * Opens reading over the body on first use, even while the message is still writable, and this
     * ends the current write stream. An absent body reads as an empty array, so the first read
     * fails with MessageEOFException.
     */
    private DataInputStream input() throws JMSException {
        if (bytesBody) inflateBody();
        if (input == null) {
            try {
                byte[] bytes = (body == null) ? new byte[0] : bodyBytes();
                body = bytes;
                output = null;
                input = new DataInputStream(new ByteArrayInputStream(bytes));
            } catch (IOException e) {
                throw new JMSException(e.toString());
            }
        }
        return input;
    }

    private JMSException readError(IOException e) {
        // Running off the end of the body is reported as the JMS end-of-body exception; every
        // other I/O failure is wrapped with its text.
        if (e instanceof EOFException) {
            return new MessageEOFException("End of message body");
        }
        return new JMSException(e.toString());
    }

    private JMSException writeError(IOException e) {
        return new JMSException(e.toString());
    }

    /**
     * While writing, counts the bytes written so far without disturbing either stream; a cleared
     * body counts as 0.
     */
    public long getBodyLength() throws JMSException {
        if (bytesBody) inflateBody();
        if (body == null) {
            return 0;
        }
        try {
            return bodyBytes().length;
        } catch (IOException e) {
            throw new JMSException(e.toString());
        }
    }

    public boolean readBoolean() throws JMSException {
        try {
            return input().readBoolean();
        } catch (IOException e) {
            throw readError(e);
        }
    }

    public byte readByte() throws JMSException {
        try {
            return input().readByte();
        } catch (IOException e) {
            throw readError(e);
        }
    }

    public int readUnsignedByte() throws JMSException {
        try {
            return input().readUnsignedByte();
        } catch (IOException e) {
            throw readError(e);
        }
    }

    public short readShort() throws JMSException {
        try {
            return input().readShort();
        } catch (IOException e) {
            throw readError(e);
        }
    }

    public int readUnsignedShort() throws JMSException {
        try {
            return input().readUnsignedShort();
        } catch (IOException e) {
            throw readError(e);
        }
    }

    public char readChar() throws JMSException {
        try {
            return input().readChar();
        } catch (IOException e) {
            throw readError(e);
        }
    }

    public int readInt() throws JMSException {
        try {
            return input().readInt();
        } catch (IOException e) {
            throw readError(e);
        }
    }

    public long readLong() throws JMSException {
        try {
            return input().readLong();
        } catch (IOException e) {
            throw readError(e);
        }
    }

    public float readFloat() throws JMSException {
        try {
            return input().readFloat();
        } catch (IOException e) {
            throw readError(e);
        }
    }

    public double readDouble() throws JMSException {
        try {
            return input().readDouble();
        } catch (IOException e) {
            throw readError(e);
        }
    }

    public String readUTF() throws JMSException {
        try {
            return input().readUTF();
        } catch (IOException e) {
            throw readError(e);
        }
    }

    /**
     * Returns the number of bytes read, or -1 when the body has no bytes left.
     */
    public int readBytes(byte[] value) throws JMSException {
        return readBytes(value, value.length);
    }

    public int readBytes(byte[] value, int length) throws JMSException {
        try {
            // Returns fewer than length bytes when the body has fewer left, e.g. 3 left and length
            // 8 gives 3; once none are left, DataInputStream.read gives -1.
            int n = input().read(value, 0, length);
            return n;
        } catch (IOException e) {
            throw readError(e);
        }
    }

    public void writeBoolean(boolean value) throws JMSException {
        try {
            output().writeBoolean(value);
        } catch (IOException e) {
            throw writeError(e);
        }
    }

    public void writeByte(byte value) throws JMSException {
        try {
            output().writeByte(value);
        } catch (IOException e) {
            throw writeError(e);
        }
    }

    public void writeShort(short value) throws JMSException {
        try {
            output().writeShort(value);
        } catch (IOException e) {
            throw writeError(e);
        }
    }

    public void writeChar(char value) throws JMSException {
        try {
            output().writeChar(value);
        } catch (IOException e) {
            throw writeError(e);
        }
    }

    public void writeInt(int value) throws JMSException {
        try {
            output().writeInt(value);
        } catch (IOException e) {
            throw writeError(e);
        }
    }

    public void writeLong(long value) throws JMSException {
        try {
            output().writeLong(value);
        } catch (IOException e) {
            throw writeError(e);
        }
    }

    public void writeFloat(float value) throws JMSException {
        try {
            output().writeFloat(value);
        } catch (IOException e) {
            throw writeError(e);
        }
    }

    public void writeDouble(double value) throws JMSException {
        try {
            output().writeDouble(value);
        } catch (IOException e) {
            throw writeError(e);
        }
    }

    public void writeUTF(String value) throws JMSException {
        try {
            output().writeUTF(value);
        } catch (IOException e) {
            throw writeError(e);
        }
    }

    public void writeBytes(byte[] value) throws JMSException {
        writeBytes(value, 0, value.length);
    }

    public void writeBytes(byte[] value, int offset, int length) throws JMSException {
        try {
            output().write(value, offset, length);
        } catch (IOException e) {
            throw writeError(e);
        }
    }

    /**
     * Writes a boxed primitive, a String or a byte array as the matching write method does.
     */
    public void writeObject(Object value) throws JMSException {
        // A null value or any other type matches no branch and is refused with
        // MessageFormatException; a byte array is written as raw bytes with no length before it.
        if (value instanceof Boolean) {
            writeBoolean(((Boolean) value).booleanValue());
        } else if (value instanceof Byte) {
            writeByte(((Byte) value).byteValue());
        } else if (value instanceof Short) {
            writeShort(((Short) value).shortValue());
        } else if (value instanceof Character) {
            writeChar(((Character) value).charValue());
        } else if (value instanceof Integer) {
            writeInt(((Integer) value).intValue());
        } else if (value instanceof Long) {
            writeLong(((Long) value).longValue());
        } else if (value instanceof Float) {
            writeFloat(((Float) value).floatValue());
        } else if (value instanceof Double) {
            writeDouble(((Double) value).doubleValue());
        } else if (value instanceof String) {
            writeUTF((String) value);
        } else if (value instanceof byte[]) {
            writeBytes((byte[]) value);
        } else {
            throw new MessageFormatException("Invalid object type");
        }
    }

    /**
     * Makes the body read only and puts the read position back at its first byte.
     */
    public void reset() throws JMSException {
        if (bytesBody) inflateBody();
        try {
            // A null body stays null; the next read then opens an empty array.
            if (body != null) {
                body = bodyBytes();
            }
        } catch (IOException e) {
            throw new JMSException(e.toString());
        }
        // Dropping both streams makes the next read open a fresh input at the first byte.
        output = null;
        input = null;
        readOnly5 = true;
    }

    public void releaseResources() throws JMSException {
        // Only the flag changes: the streams and any read position are kept.
        readOnly5 = true;
    }

    public void clearBody() throws JMSException {
        super.clearBody();
        // After the inherited clear, the body and both streams are emptied and writes are allowed
        // again, so the next write starts a new empty stream.
        body = null;
        output = null;
        input = null;
        readOnly5 = false;
    }
}
