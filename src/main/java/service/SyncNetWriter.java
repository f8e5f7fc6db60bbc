/*
 * Writes each Packet with PacketCodec straight to the connection's output stream. It holds the
 * stream's lock so that concurrent dispatches through this writer do not interleave bytes. Any
 * failure is logged at WARN, the connection is scheduled for disconnect, and active is set so
 * later calls return immediately.
 */
package service;

import codec.Packet;
import codec.PacketCodec;
import com.garridex.synchroflow.synchromq.net.AbstractNetHandler;
import net.melroro.Connection2;

import java.io.DataOutputStream;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class SyncNetWriter
    extends AbstractNetHandler {
  static Logger logger = Logger.getLogger(SyncNetWriter.class);
  DataOutputStream stream;
    SyncNetWriter(Connection2 connection) {
        super(connection);
        stream=new DataOutputStream(connection.getOutputStream());
    }
    public void dispatch(Object data) {
        if (active) {
          return;
        }
        try {
          synchronized (stream) {
            PacketCodec.writePacket(stream,(Packet) data);
            stream.flush();
          }
        }
        catch (Exception e) {
          if (logger.isEnabledFor(Priority.WARN)) {
            logger.warn("Write outgoing message exception:"+e.toString());
          }
          network.getWorkerPool().scheduleDisconnect(entity);
          active = true;
        }
    }
}
