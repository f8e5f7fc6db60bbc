/*
 * Splits a byte stream into bytes messages sent over the queue, each tagged with its byte count
 * and a sequence number counting up from 0 so the reader can restore the order. Writes collect in
 * one message until bufferSize bytes are held; flush then sends it through a new producer,
 * commits, and sleeps for whatever delay the session's throttle reports. Closing sends a last
 * message carrying the end-of-stream flag, even when no bytes remain to go with it.
 */
package app.stream;

import jms.message.MqBytesMessage;

import app.session.ProducerSession;
import com.garridex.synchroflow.synchromq.jms.QueueDestination;
import transaction.ConsumerTransaction;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.jms.DeliveryMode;

/**
 * This class implements an output stream allowing one to send (byte-transport)
 * arbitrary stream of data over a queue.
 */
public class MessageOutputStream extends OutputStream {
    /**
     * The reading side uses these same names to get the sequence number, size and end flag from
     * each message.
     */
    public static String SEQNO_PROPERTY="QIO$SEQNO";
    public static String SIZE_PROPERTY="QIO$SIZE";
    public static String EOF_PROPERTY="QIO$EOF";

    ProducerSession session; 
    QueueDestination destination;
    ConsumerTransaction currentSender=null;
    Hashtable extraProperties;

    int deliveryMode=DeliveryMode.NON_PERSISTENT;
    MqBytesMessage message=null;
    int bufferSize=1024;
    
    int count=0; // count of current bytes in buffer
    int sequenceNo=0; // index of the current "message" in the stream
    
    public MessageOutputStream(ProducerSession _session, QueueDestination _destination){
        session=_session;
        destination=_destination;
    }
    
    public MessageOutputStream(ProducerSession _session, QueueDestination _destination, int _bufferSize){
        session=_session;
        bufferSize=_bufferSize;
        destination=_destination;
    }

    public MessageOutputStream(ProducerSession _session, QueueDestination _destination, Hashtable _extraProperties, int _bufferSize){
        session=_session;
        extraProperties=_extraProperties;
        bufferSize=_bufferSize;
        destination=_destination;
    }
    
    public void setDeliveryMode(int mode) {
        deliveryMode=mode;
    }
    
    public void setBufferSize(int size) {
        bufferSize=size; 
    }
    
    public int getBufferSize() {
        return bufferSize;
    }
    
    /**
     * This creates a message used for storing the buffered content.
     */
    private void createMessage(){
        if( message==null ) {
            message=new MqBytesMessage();
        }
    }
    
    public synchronized void write(int b) throws IOException{
        try {
            createMessage();
            // With bufferSize 1024, the 1025th write finds count at 1024, sends the first 1024
            // bytes as sequence 0, and starts a new message holding that byte.
            if( count>=bufferSize ) {
                // force a flush
                flush();
                createMessage();
            }
            message.writeByte((byte)b);
            count++;
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }
    
    public synchronized void flush() throws IOException{
        if( message==null ) return;
        try {
            if( extraProperties!=null && sequenceNo==0) {
                // copy the extra properties onto the first message
                for( Iterator it=extraProperties.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry e=(Map.Entry)it.next();
                    message.setObjectProperty((String)e.getKey(), e.getValue());
                }
            }
            message.setJMSDeliveryMode(deliveryMode);
            message.setJMSDestination(destination);
            message.setIntProperty(SIZE_PROPERTY, count);
            message.setIntProperty(SEQNO_PROPERTY, sequenceNo);

            currentSender=session.createProducer();
            currentSender.send(message);
            currentSender.commit();
            // The delay is 0 when the queue has no throttle listener; otherwise it slows the
            // producer after each committed send.
            long delay=session.getDelay();
            if( delay>0 ) {
              try {
                  Thread.sleep(delay);
              } catch(Exception e) {

              }
            }
            // The message, sequence number and count are reset only after the commit succeeds, so
            // if sending throws, the next flush sends the same message with the same sequence
            // number.
            message=null;
            sequenceNo++;
            count=0; // reset written bytes count
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }
    
    public synchronized void close() throws IOException {
        // An empty stream still yields one message here, marked as the end, with size 0.
        createMessage();
        try {
            message.setBooleanProperty(EOF_PROPERTY,true);
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
        flush();
    }
}
