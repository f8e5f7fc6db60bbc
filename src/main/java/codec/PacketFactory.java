/*
 * Maps a decoded type code to a new, empty packet that readPacket then fills.
 */
package codec;

public abstract class PacketFactory {
    public PacketFactory() {
    }

    public abstract Packet create(int type);
}
