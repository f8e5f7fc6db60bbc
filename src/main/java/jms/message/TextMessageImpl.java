package jms.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;
import javax.jms.TextMessage;

public class TextMessageImpl extends JmsMessage implements TextMessage
{
    /**
     * Each chunk must fit writeUTF's 65535-byte limit, and 10240 chars at up to 3 bytes each is
     * 30720 bytes.
     */
    private static int CHUNK_SIZE = 10240;

    boolean readOnly3 = false;

    protected int messageType() {
        return 1;
    }

    protected void writeBody(DataOutputStream dout) throws IOException {
        // The body must be a non-null String here.
        int sz = ((String)body).length();
        // There is always at least one chunk. For example, 25000 chars gives 3 chunks, and exactly
        // 20480 gives 3 with an empty last one.
        int chunkCount = sz / CHUNK_SIZE + 1;
        dout.writeInt(chunkCount); // number of chunks
        int start = 0;
        for (int i = 0; i < chunkCount; i++) {
            dout.writeUTF(((String)body).substring(start, Math.min(start + CHUNK_SIZE, ((String)body).length())));
            start += CHUNK_SIZE;
        }
    }

    public void readBody(DataInputStream din) throws IOException {
        // This is the number of chunks, not the number of chars, and chunks are joined in the
        // order they were written.
        int sz = din.readInt();
        if (sz == 1) {
            body = (din.readUTF());
        } else {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < sz; i++) {
                buf.append(din.readUTF());
            }
            body = (buf.toString());
        }
    }

    /**
     * Sets the string containing this message's data.
     *
     * @param text
     *            the String containing the message's data
     *
     * @exception JMSException
     *                if JMS Message fails to read message due to JMS Implementation internal Error.
     * @exception MessageNotWriteableException
     *                if message in read-only mode.
     */
    public void setText(String text) throws JMSException {
        if (readOnly3) {
            throw new MessageNotWriteableException("Message is read only");
        }
        body = (Object)(text == null ? null : new String(text));
    }

    /**
     * Gets the string containing this message's data. The default value is null.
     *
     * @return the String containing the message's data
     *
     * @exception JMSException
     *                if JMS Message fails to read message due to JMS Implementation internal Error.
     */
    public String getText() throws JMSException {
        if (body == null) {
            return null;
        }
        if (bytesBody) inflateBody();
        // Each call returns a new String.
        return new String((String) body);
    }

    public void releaseResources() throws JMSException {
        // After this, setText throws until clearBody is called.
        readOnly3 = true;
    }
    
    public void clearBody() throws JMSException {
        super.clearBody();
        body = null;
        readOnly3 = false;
    }
}
