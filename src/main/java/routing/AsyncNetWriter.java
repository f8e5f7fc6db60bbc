/*
 * Sends outgoing packets over a non-blocking socket connection: each message is encoded into an
 * in-memory buffer, then written to the channel. A failed write schedules the connection for
 * disconnect through the network worker pool and sets the inherited active flag, after which later
 * messages are dropped.
 */
package routing;

import com.garridex.synchroflow.synchromq.net.AbstractNetHandler;

import net.melroro.Connection2;
import net.melroro.ConnectionPool;
import net.melroro.SocketChannelConnection;

import codec.Packet;
import codec.PacketCodec;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class AsyncNetWriter extends AbstractNetHandler
{
    static Logger log = Logger.getLogger("routing.AsyncNetWriter");
    ConnectionPool sendQueue;

    AsyncNetWriter( Connection2 conn )
    {
        super(conn);
        sendQueue = network.getWorkerPool();
    }

    public void dispatch( Object msg )
    {
        // Set true after a failed write, so later packets are discarded without being encoded.
        if ( active )
        {
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos       = new DataOutputStream(baos);
        ByteBuffer message = null;
        try
        {
            PacketCodec.writePacket(dos, (Packet)msg);
            dos.flush();
            message = ByteBuffer.wrap(baos.toByteArray());
            // Calls writeTo again and again until every encoded byte has left the buffer.
            while (message.hasRemaining())
            {
                ((SocketChannelConnection)entity).writeTo( message );
            }
        }
        catch (IOException e)
        {
            if (!active)
            {
               sendQueue.scheduleDisconnect(entity);
               active = true;
            }
        }
    }
}
