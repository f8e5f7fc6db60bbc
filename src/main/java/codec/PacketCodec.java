/*
 * Frames packets on a binary stream. writePacket first buffers the type code and the body so it
 * can learn their size. readPacket reverses this and uses a PacketFactory to build the right class
 * from the type code.
 */
package codec;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class PacketCodec {
    public PacketCodec() {
    }

    public static void writePacket(DataOutputStream out, Packet packet) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream msgOut = new DataOutputStream(buf);
        msgOut.writeInt(packet.getType());
        packet.write(msgOut);
        msgOut.flush();
        // The length prefix counts the type int plus the body, so a 10-byte body gives 14 here and
        // puts 18 bytes on the stream.
        out.writeInt(buf.size());
        buf.writeTo(out);
        buf.reset();
    }

    public static Packet readPacket(DataInput in, PacketFactory factory) throws IOException {
        int msgLength = in.readInt();
        int msgType = in.readInt();
        Packet packet = factory.create(msgType);
        if(packet == null) {
            throw new NullPointerException((new StringBuffer()).append("This protocol type: ").append(msgType).append(" is not exist").toString());
        } else {
            packet.read(in);
            return packet;
        }
    }
}
