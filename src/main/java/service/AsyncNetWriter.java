/*
 * Encodes a Packet with PacketCodec into an in-memory byte array, wraps the bytes in a ByteBuffer,
 * and writes them to the socket connection. On an IOException it schedules the connection for
 * disconnect through the worker pool and sets the inherited active flag. Once active is set, every
 * later dispatch returns without writing.
 */
package service;

import codec.Packet;
import codec.PacketCodec;
import com.garridex.synchroflow.synchromq.net.AbstractNetHandler;
import macaddress.ByteBufferOutputStream;
import net.melroro.Connection2;
import net.melroro.ConnectionPool;
import net.melroro.SocketChannelConnection;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class AsyncNetWriter extends AbstractNetHandler {
    static Logger logger = Logger.getLogger("service.AsyncNetWriter");
    ConnectionPool connectionQueue;

    /**
     * AsyncNetWriter constructor
     * @param connection Connection2
     */
    AsyncNetWriter(Connection2 connection) {
        super(connection);
        // The pool is fetched once here and used only if a write fails.
        connectionQueue=network.getWorkerPool();
    }
    public void dispatch(Object data) {
        if (active)return;
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(new ByteBufferOutputStream(
            bao));
        ByteBuffer bb=null;
        try {
          PacketCodec.writePacket(dos,(Packet) data);
          dos.flush();
          bb = ByteBuffer.wrap(bao.toByteArray());
          // writeTo is called repeatedly until the buffer has no bytes left, so a call that writes
          // only part of the buffer is followed by another.
          while (bb.hasRemaining()) {
            ( (SocketChannelConnection) entity).writeTo(bb);
          }
        }
        catch (IOException e) {
          if(!active){
            connectionQueue.scheduleDisconnect(entity);
            active = true;
          }
        }

    }
}
