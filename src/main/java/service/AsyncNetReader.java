package service;

import com.garridex.synchroflow.synchromq.net.AbstractNetEntity;

import codec.Packet;
import codec.PacketCodec;

import messaging.Reply;
import messaging.Request;
import messaging.RequestManager;

import net.melroro.Connection2;
import net.melroro.SocketChannelConnection;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class AsyncNetReader extends AbstractNetEntity {
    final static Logger log = Logger.getLogger("service.AsyncNetReader");
    // Used for buffering incoming data until we know how long it is
    private boolean headerRead; // has header message been read?
    private int messageLength = -1; // read from header message
    private ByteBuffer bodyBuffer; // used to hold incoming objects
    private ByteBuffer headerBuffer; // buffer used for constructing header

    // Constructors
    AsyncNetReader(RequestManager rh, Connection2 entity){
        super(rh, entity);
        headerRead = false;
        headerBuffer = ByteBuffer.allocateDirect(4);
    }

    public void step() throws IOException{
        // Attempt to read a complete message
        // if not possible then return
        InputStream nextMessage = readMessageStream();
        if(nextMessage == null){
            return;
        }
        DataInputStream din = new DataInputStream(
                                            new BufferedInputStream(nextMessage));
        Packet pkt = PacketCodec.readPacket(din, defaultCodec);

        // packets of type 63 are not dispatched
        if(pkt.getType() != 63){
            if(pkt instanceof Request){
                dispatch((Request)pkt);
            }else if(pkt instanceof Reply){
                Reply toProcess = (Reply)pkt;
                handler.handleReply(toProcess);
            }else{
                throw new IOException("Unknown object received!");
            }
        }
    }

    public InputStream readMessageStream() throws IOException{
        // Buffer input until we have enough
        // entire message

        // Attempt to read header information
        if(!headerRead){
            if(((SocketChannelConnection)this.entity).readFrom(headerBuffer) == -1)
                throw new IOException("Error on read - the channel has been closed.");
            // if all bytes consumed then read in message
            if(headerBuffer.remaining() == 0){
               headerBuffer.flip();
                // we have the header so read it
                readHeader();
            }
        }
        // if read of header information
        // Attempt to read message
        if(messageLength != -1){
            if(((SocketChannelConnection)this.entity).readFrom(bodyBuffer) == -1)
                throw new IOException("Error on read - the channel has been closed.");
            // if read is complete
            if(bodyBuffer.remaining() == 0){
                bodyBuffer.flip();
                byte[] msg = new byte[messageLength + 4];
                bodyBuffer.get(msg); // copy out stream from buffered data
                // New Stream to use
                InputStream ms = new ByteArrayInputStream(msg);
                // reset buffers and flags
                reset();
                return ms;
            }
        }
        return null;
    }

    private void readHeader() throws IOException{
        // is the entire message header available?
        if(headerBuffer.remaining() == 4){
                headerRead = true;
                try{
                    messageLength = headerBuffer.getInt(); // reads required bytes
                }catch(BufferUnderflowException be){
                    throw new IOException("reading protocol length error!");
                }
                if(messageLength <= 0 || messageLength > Integer.MAX_VALUE - 4){
                    throw new IOException(
                            "Found message of improper number of bytes - " +
                             messageLength + " bytes");
                }
                try{
                    bodyBuffer = ByteBuffer.allocateDirect(messageLength + 4);
                }catch(OutOfMemoryError e){
                    throw new IOException("No memory for a message of " + messageLength + " bytes");
                }
                // resynch to head
                bodyBuffer.putInt(messageLength);
        }
    }

    public void reset(){
        headerRead = false;
        messageLength = -1;
        bodyBuffer = null;
        headerBuffer.clear();
    }
}
