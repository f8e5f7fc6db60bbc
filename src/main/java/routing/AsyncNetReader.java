/*
 * Reads length-prefixed frames from a socket connection across repeated calls, decodes each frame
 * into a packet, and passes requests to dispatch and replies to the reply handler. readFrame fills
 * a 4-byte header buffer, readHeader parses the length and allocates a body buffer that also holds
 * the prefix, and the body is filled across calls until complete. resetReader then prepares for
 * the next frame. A credit counter falls on each timeout event and rises on type 63 packets;
 * reaching zero schedules a disconnect.
 */
package routing;

import I18N.I18NTools;

import com.garridex.synchroflow.synchromq.SubsystemManager;
import com.garridex.synchroflow.synchromq.net.AbstractNetEntity;
import com.garridex.synchroflow.synchromq.net.NetSubsystemBase;

import messaging.Reply;
import messaging.Request;
import messaging.RequestManager;

import codec.Packet;
import codec.PacketCodec;

import net.melroro.Connection2;
import net.melroro.SocketChannelConnection;

import event.TimeoutEvent;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class AsyncNetReader extends AbstractNetEntity
{
    static Logger log = Logger.getLogger("routing.AsyncNetReader");
    /**
     * Set once the header is parsed, so readFrame stops reading into the header buffer until
     * resetReader.
     */
    private boolean headerRead;
    /**
     * -1 means no header parsed yet; readFrame reads body bytes only while this differs from -1.
     */
    private int messageLength = -1;
    private ByteBuffer bodyBuffer;
    private ByteBuffer headerBuffer;
    NetSubsystemBase network;
    /**
     * Starts at 5, so five timeouts with no type 63 packet in between trigger a disconnect.
     */
    volatile int credits;

    AsyncNetReader(RequestManager dispatcher, Connection2 entity)
    {
        super(dispatcher, entity);
        headerRead = false;
        headerBuffer = ByteBuffer.allocateDirect(4);
        network = (NetSubsystemBase)SubsystemManager.getInstance().getActiveSubsystem("kernel$network");
        credits = 5;
    }

    public void handle(TimeoutEvent event)
    {
        credits--;
        // Only the decrement that lands exactly on zero schedules the disconnect; later timeouts
        // push it negative without scheduling again.
        if (credits == 0)    // no answer before disconnection
        {
           if ( log.isEnabledFor(Priority.WARN) )
           {
              log.warn(entity.getHostName()+I18NTools.getString(
                       "com.garridex.synchroflow.synchromq", "LOG.6"));
           }
           network.getWorkerPool().scheduleDisconnect(entity);
        }
    }

    /**
     * Handles at most one frame per call and does nothing while the frame is still partial.
     */
    public void step() throws IOException
    {
        InputStream packet = readFrame();
        if ( packet == null )
        {
            return;
        }
        // The stream begins with the 4-byte length prefix, because readFrame copies it along with
        // the body.
        Packet m = PacketCodec.readPacket( new DataInputStream(packet), defaultCodec );
        if ( m.getType() != 63 )
        {
            if ( m instanceof Request )
            {
                dispatch((Request)m);
            }
            else if ( m instanceof Reply )
            {
                handler.handleReply((Reply)m);
            }
            else
            {
                throw new IOException("Unknown object received!");
            }
        }
        else
        { // type 63 packets only restore a credit
            credits++;
        }
    }

    /**
     * Returns null until a whole frame has arrived. Example: a prefix of 10 gives a 14-byte body
     * buffer, and the returned stream holds 14 bytes.
     */
    public InputStream readFrame() throws IOException
    {
        ByteArrayInputStream is = null;
        if ( !headerRead )
        {
            int status = ((SocketChannelConnection)entity).readFrom(headerBuffer);
            if( status == -1 )
            {
                throw new IOException("Error on read - the channel has been closed.");
            }
            if (headerBuffer.remaining() == 0 )
            {
                // Flip makes the 4 written bytes readable for getInt.
                headerBuffer.flip();
                readHeader();
            }
        }
        // Also runs in the same call as a completed header, picking up body bytes that are already
        // available.
        if ( messageLength != -1 )
        {
            int status = ((SocketChannelConnection)entity).readFrom(bodyBuffer);
            if( status == -1 )
            {
                throw new IOException("Error on read - the channel has been closed.");
            }
            if (bodyBuffer.remaining() == 0)
            {
                bodyBuffer.flip();
                byte[] buffer = new byte[ messageLength + 4 ];
                bodyBuffer.get(buffer);
                is = new ByteArrayInputStream( buffer );
                // Clears state before returning so the next call starts on a fresh header.
                resetReader();
            }
        }
        return is;
    }

    private void readHeader() throws IOException
    {
        // After the flip in readFrame, 4 bytes always remain here.
        if (headerBuffer.remaining() == 4)
        {
            headerRead = true;
            try
            {
                messageLength = headerBuffer.getInt();
            }
            catch (BufferUnderflowException e)
            {
                throw new IOException("reading protocol length error!");
            }
            // Zero and negative lengths are rejected, and the upper bound keeps messageLength + 4
            // from overflowing.
            if (messageLength > 0 && messageLength <= Integer.MAX_VALUE - 4)
            {
                try
                {
                    bodyBuffer = ByteBuffer.allocateDirect( messageLength +4 );
                }
                catch (OutOfMemoryError e)
                {
                    throw new IOException( "No memory for a message of " + messageLength + " bytes" );
                }
                // Writing the length first makes body reads start at position 4.
                bodyBuffer.putInt( messageLength );
            }
            else
            {
                throw new IOException( "Found message of improper number of bytes - " + messageLength + " bytes" );
            }
        }
    }

    public void resetReader()
    {
        headerRead = false;
        messageLength = -1;
        bodyBuffer = null;
        // Clear makes the header buffer writable from position 0 again.
        headerBuffer.clear();
    }
}
