/*
 * Sends packets by encoding them straight onto the connection's output stream; a failure of any
 * kind schedules a disconnect and sets active, so later packets are dropped.
 */
package routing;

import com.garridex.synchroflow.synchromq.net.AbstractNetHandler;

import net.melroro.Connection2;

import codec.Packet;
import codec.PacketCodec;

import java.io.DataOutputStream;

import org.apache.log4j.Logger;

public class SyncNetWriter extends AbstractNetHandler
{
    static Logger log = Logger.getLogger("routing.SyncNetWriter");
    DataOutputStream output;

    SyncNetWriter( Connection2 conn )
    {
        super(conn);
        output = new DataOutputStream(conn.getOutputStream());
    }

    public void dispatch( Object msg )
    {
        if ( active )
        {
            return;
        }
        try
        {
            // Encoding and flush happen inside one lock on the stream, so packets from concurrent
            // dispatch calls do not interleave.
            synchronized(output)       // 多线程冲突使用?
            {
                PacketCodec.writePacket(output, (Packet)msg);
                output.flush();
            }
        }
        catch (Exception ex)
        {
            network.getWorkerPool().scheduleDisconnect( entity );
            active = true;
        }
    }
}
