package app.stream;

import jms.message.MqBytesMessage;

import app.session.ConsumerSession;
import transaction.ProducerTransaction;

import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This class implements an input stream allowing one to
 * process (byte-transport) an arbitrary stream of data over a queue. 
 */
public class MessageInputStream extends InputStream{
    ConsumerSession session=null;
    ProducerTransaction consumer= null;
    MqBytesMessage currentMessage=null;
    int messageSize=-1; // the size of the current message
    int bytesRead=0; // how many bytes have been read
    int lastSeqNo=-1; // sequence number of the last message taken
    boolean eof=false;
    
    long receiveTimeout; // ms -1 is blocking.
    int prefetchSize=10; // how many messages to buffer between consume requests to retain order
    SortedSet buffer;
    
    public MessageInputStream(ConsumerSession _session,long _receiveTimeout, int _prefetchSize){
        session=_session;
        receiveTimeout=_receiveTimeout;
        prefetchSize=_prefetchSize;
        
        // create the sorted buffer
        buffer=new TreeSet(new Comparator(){
            public int compare(Object o1, Object o2) {
                try {
                    int seqNum1=((MqBytesMessage)o1).getIntProperty(MessageOutputStream.SEQNO_PROPERTY);
                    int seqNum2=((MqBytesMessage)o2).getIntProperty(MessageOutputStream.SEQNO_PROPERTY);
                    // Order is by sequence number only; messages with equal numbers count as
                    // duplicates and the TreeSet keeps just one.
                    return seqNum1==seqNum2 ? 0 : (seqNum1>=seqNum2 ? 1 : -1);
                } catch (Exception e){
                    e.printStackTrace();
                }
                // A message whose sequence number cannot be read compares equal to everything.
                return 0;
            }
        });
    }
    
    public void setReceiveTimeout(long timeout) {
        receiveTimeout=timeout;
    }
    
    public long getReceiveTimeout() {
        return receiveTimeout;
    }
    
    /**
     * @param _prefetchSize How many messages to buffer during "catchups" 
     */
    public void setPrefetchSize(int _prefetchSize) {
        prefetchSize=_prefetchSize; 
    }
    
    public int getPrefetchSize() {
        return prefetchSize;
    }
    
    /**
     * @return Returns enumeration of current properties available.
     */
    public Enumeration getPropertyNames()
        throws Exception {
        if( currentMessage==null ) return null;
        return currentMessage.getPropertyNames();
    }
    
    /**
     * @param property name
     * @return Returns property with specified name or null
     */
    public Object getProperty(String property)
        throws Exception {
        if( currentMessage==null ) return null;
        return currentMessage.getObjectProperty(property);
    }
    
    /**
     * @return true if the message is the final marker message else false. 
     */
    private boolean isEofMessage(MqBytesMessage msg) {
        boolean res=false;
        try {
            res=msg.getBooleanProperty(MessageOutputStream.EOF_PROPERTY);
        } catch (Exception e){
        }
        return res; 
    }
    
    /**
     * Fill the buffer. 
     */
    private void fillBuffer() throws IOException{
        // A new message is needed only at start or when the current one is used up and was not the
        // EOF marker.
        if(currentMessage==null || (bytesRead>=messageSize && !eof) ) {
            currentMessage=null;
            // check to see if there is a buffered message which is the one we're expecting 
            if( buffer.size()>0 ) {
                try {
                    MqBytesMessage peeked=(MqBytesMessage)buffer.first();
                    int newSeqNo=peeked.getIntProperty(MessageOutputStream.SEQNO_PROPERTY);
                    // Buffered messages are taken only if they are the next in sequence; otherwise
                    // more are received.
                    if( newSeqNo == lastSeqNo+1 ) {
                        currentMessage=peeked;
                        lastSeqNo=newSeqNo;
                        messageSize=peeked.getIntProperty(MessageOutputStream.SIZE_PROPERTY);
                        eof=isEofMessage(peeked);
                        bytesRead=0;
                        buffer.remove(peeked);
                        return;
                    }
                } catch (Exception e) {
                    throw new IOException(e.toString()); 
                }
            }
            
            // At most prefetchSize out-of-order messages are buffered; once full with no match,
            // the loop ends and currentMessage stays null.
            while( currentMessage==null && buffer.size()<prefetchSize ) {
                try {
                    // create the receiver
                    consumer=session.createConsumer(false);

                    MqBytesMessage msg=null;

                    // receive with the timeout if one is set
                    if( receiveTimeout>0 ) {
                        // Zero or negative timeouts block indefinitely.
                        msg=(MqBytesMessage)consumer.receiveTimeout(receiveTimeout);
                    }
                    else {
                        msg=(MqBytesMessage)consumer.receive();
                    }
                    // Resets the body so reading starts at its first byte.
                    msg.reset();

                    int newSeqNo=msg.getIntProperty(MessageOutputStream.SEQNO_PROPERTY);
                    if( newSeqNo == lastSeqNo+1 ) {
                        // the one we're expecting
                        currentMessage=msg;
                        lastSeqNo=newSeqNo;
                        messageSize=msg.getIntProperty(MessageOutputStream.SIZE_PROPERTY);
                        eof=isEofMessage(msg);
                        bytesRead=0;
                    }
                    else {
                        //  put in behind and continue loop
                        buffer.add(msg);
                    }
                    // Each received message is committed at once, even when only buffered, so it
                    // is removed from the queue.
                    consumer.commit();
                }
                catch (Exception e) {
                    throw new IOException(e.toString()); 
                }
            }
        }
    }
    
    public int read() throws IOException{
        int r=-1;
        fillBuffer();
        
        // End of stream is reported only after the EOF message's own bytes have all been read.
        if( eof && bytesRead>=messageSize ) {
            return -1;
        }
        
        try {
            byte b=currentMessage.readByte();
            // Masked to 0 to 255 as InputStream.read requires; -1 stays reserved for end of
            // stream.
            r=b&0xff;
            bytesRead++;
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
        return r;
    }
    
    public int available() throws IOException{
        if( currentMessage==null ) {
            return 0;
        }
        // Bytes left in the current chunk only, not across messages.
        return messageSize-bytesRead; 
    }
    
    public void close() throws IOException {
        buffer.clear();
        if( consumer!=null ) {
            // Rollback errors are ignored so close always finishes.
            try {consumer.rollback();}catch(Exception e){};
        }
    }
}
