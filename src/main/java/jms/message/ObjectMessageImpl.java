package jms.message;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;

import macaddress.ByteBufferOutputStream;
import macaddress.SerializationUtil;

public class ObjectMessageImpl extends JmsMessage implements ObjectMessage
{
    boolean readOnly4 = false;
    transient boolean bytesBody2 = false; // true if the body holds serialized bytes read from a stream

    protected int messageType() {
        return 5;
    }

    /**
     * The body goes out as a 4-byte length followed by the serialized object bytes, which is the
     * layout readBody expects back.
     */
    protected void writeBody(DataOutputStream dataOutput) throws IOException {
        // Bytes read from a stream are written back unchanged, without turning them into an object
        // first.
        if (bytesBody2) {
            byte[] objBody = (byte[])body;
            dataOutput.writeInt(objBody.length);
            dataOutput.write(objBody, 0, objBody.length);
        } else {
            ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
            // Write the object
            ObjectOutputStream objectOutput= new ObjectOutputStream(new ByteBufferOutputStream(byteArrayOutput));
            objectOutput.writeObject(body);
            objectOutput.flush();
            // The stream is closed before toByteArray so everything written has been pushed
            // through first.
            objectOutput.close();
            byte[] objBody = byteArrayOutput.toByteArray();
            dataOutput.writeInt(objBody.length);
            dataOutput.write(objBody, 0, objBody.length);
        }
    }

    public void readBody(DataInputStream dataInput) throws IOException {
        // Deserialization waits until getObject, so only the raw bytes are held here.
        bytesBody2 = true;
        // A negative length fails here, and readFully fails if the stream ends before that many
        // bytes arrive.
        byte []objbody = new byte[dataInput.readInt()];
        dataInput.readFully(objbody);
        body = objbody;
    }

    /**
     * Sets the serializable object containing this message's data. It is important to note that an <CODE>ObjectMessage</CODE>
     * contains a snapshot of the object at the time <CODE>setObject()</CODE> is called; subsequent modifications of the object
     * will have no effect on the <CODE>ObjectMessage</CODE> body.
     *
     * @param object
     *            the message's data
     *
     * @exception JMSException
     *                if JMS Message fails to read message due to JMS Implementation internal Error.
     * @exception MessageNotWriteableException
     *                if message in read-only mode.
     */
    public void setObject(Serializable object) throws JMSException {
        if (readOnly4) {
            throw new MessageNotWriteableException("Message is read only");
        }
        // A null object is stored as is, and getObject then returns null.
        if (object == null) {
            body = null;
        } else {
            try
            {
                body = SerializationUtil.copy(object);
            }
            catch (Exception e)
            {
                throw new JMSException(e.toString());
            }
        }
        // The body now holds an object, so writeBody must serialize it instead of writing it as
        // raw bytes.
        bytesBody2 = false;
    }

    /**
     * Gets the serializable object containing this message's data. The default value is null.
     *
     * @return the serializable object containing this message's data
     *
     * @exception JMSException
     *                if JMS Message fails to read message due to JMS Implementation internal Error.
     */
    public Serializable getObject() throws JMSException {
        if (body == null) {
            return null;
        }
        if (bytesBody) inflateBody();
        // Each call deserializes a new object from the stored bytes.
        if (bytesBody2)
        {
            try
            {
                // the body holds serialized bytes, so read the object back from them
                ByteArrayInputStream byteArrayInput = new ByteArrayInputStream((byte[])body);
                ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(byteArrayInput)); 
                Serializable object = (Serializable)in.readObject();
                in.close();
                return object;
            }
            catch (Exception e)
            {
                // Any failure, including a missing class or a result that is not Serializable,
                // becomes a JMSException that carries only the message text.
                throw new JMSException(e.toString());
            }
        }
        else
        {
            try
            {
                return (Serializable)SerializationUtil.copy((Serializable)body);
            }
            catch (Exception e)
            {
                throw new JMSException(e.toString());
            }
        }
    }

    public void releaseResources() throws JMSException {
        // After this, setObject throws until clearBody is called.
        readOnly4 = true;
    }

    public void clearBody() throws JMSException {
        super.clearBody();
        body = null;
        // These are reset together so the message becomes empty and writable again.
        readOnly4 = false;
        bytesBody2 = false;
    }
}
