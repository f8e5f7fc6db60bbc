/*
 * A binary message that reports its own type code and writes and reads its own fields.
 */
package codec;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public interface Packet {
    public int getType();

    public void write(DataOutputStream out) throws IOException;

    public void read(DataInput in) throws IOException;
}
