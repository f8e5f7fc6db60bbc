/*
 * Reads one packet per step call from the connection's input stream, decoded with the inherited
 * defaultCodec. Packets of type 63 are dropped, requests go to dispatch, and replies go to the
 * handler's handleReply. Any other packet ends the read with an IOException. The call blocks until
 * readPacket returns a packet or throws.
 */
package service;

import com.garridex.synchroflow.synchromq.net.AbstractNetEntity;

import messaging.Reply;
import messaging.Request;
import messaging.RequestManager;
import net.melroro.Connection2;
import codec.Packet;
import codec.PacketCodec;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * 同步网络读取器：读取数据包并分发请求与应答
 */

public class SyncNetReader extends AbstractNetEntity
{
  static Logger logger = Logger.getLogger("service.SyncNetReader");
  InputStream input;
  
  public SyncNetReader(RequestManager handler, Connection2 connection)
  {
    super(handler, connection);
    input = entity.getInputStream();
  }
  
  public void step() throws IOException
  {
    Packet packet = PacketCodec.readPacket((DataInput) input, defaultCodec);
    if (packet.getType() == 63)
    {
      return;
    }
    if (packet instanceof Request)
    {
      dispatch((Request) packet);
    }
    else if (packet instanceof Reply)
    {
      handler.handleReply((Reply) packet);
    }
    else
    {
      throw new IOException("Unknown object received!");
    }
  }
  
}
