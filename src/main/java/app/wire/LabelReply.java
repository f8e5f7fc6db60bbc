/*
 * Carries an optional serializable object and an optional string as a reply, writing each after
 * the base reply fields as a one-byte presence flag (0 absent, 1 present) followed by the value.
 * read must consume the fields in exactly the order write emits them: the base data, then the
 * payload flag and object, then the label flag and UTF string.
 */
package app.wire;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import messaging.PacketObjectInputStream;
import messaging.Reply;

public class LabelReply extends Reply {
  Serializable payload;
  String label;

  public LabelReply() {
    payload = null;
    label = null;
  }

  /**
   * @return int
   */
  public int getType()
  {
    return 60;
  }

  public void write(DataOutputStream output)
      throws IOException
  {
    super.write(output);
    if (payload == null) {
      output.writeByte(0);
    } else {
      output.writeByte(1);
      // The object stream writes its own header into output before the object, so the reading side
      // opens a matching object stream at the same position.
      ObjectOutputStream ostream = new ObjectOutputStream(output);
      ostream.writeObject(payload);
    }
    if (label == null) {
      output.writeByte(0);
    } else {
      output.writeByte(1);
      output.writeUTF(label);
    }
  }

  /**
   * @throws IOException
   */
  public void read(DataInput input)
      throws IOException
  {
    super.read(input);
    if (input.readByte()==0) {
      payload = null;
    } else {
      try {
        // The cast requires the DataInput passed in to also be an InputStream, or a
        // ClassCastException is thrown.
        ObjectInputStream istream = new PacketObjectInputStream((InputStream)input);
        payload = (Serializable) istream.readObject();
      } catch (ClassNotFoundException ex) {
      }
    }
    if (input.readByte()==0)
      label = null;
    else
      label = input.readUTF();
  }

  public Serializable getPayload() {
    return payload;
  }

  public void setPayload(Serializable data) {
    payload = data;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String name) {
    label = name;
  }

}
