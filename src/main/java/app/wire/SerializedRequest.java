/*
 * Wraps one serializable object as a request, encoded after the base request fields as a presence
 * byte (0 for null, 1 otherwise) plus the Java serialization of the object, and restored by read
 * in the same order.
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
import messaging.Request;
import messaging.RequestVisitor;

public class SerializedRequest extends Request {
  Serializable payload;

  public SerializedRequest(Serializable payload) {
    super(0, true);
    this.payload = payload;
  }

  public int getType() {
    return 61;
  }

  public void write(DataOutputStream output) throws IOException {
    super.write(output);
    if (payload == null) {
      output.writeByte(0);
    }
    else {
      output.writeByte(1);
      ObjectOutputStream ostream = new ObjectOutputStream(output);
      ostream.writeObject(payload);
    }

  }

  public void read(DataInput input) throws IOException {
    super.read(input);
    if (input.readByte() == 0) {
      payload = null;
    }
    else {
      try {
        // The object stream reads straight from the underlying input, so input must also be an
        // InputStream for this cast to succeed.
        ObjectInputStream istream = new PacketObjectInputStream( (InputStream) input);
        payload = (Serializable) istream.readObject();
      }
      catch (ClassNotFoundException ex) {
      }
    }
  }

  public Serializable getObject() {
    return payload;
  }

  protected Reply allocateReply() {
    return new PingMessage();
  }

  /**
   * Requires the visitor to be a MessageVisitor, and the cast fails for any other RequestVisitor.
   */
  public void accept(RequestVisitor visitor) {
    ( (MessageVisitor) visitor).visit(this);
  }

}
