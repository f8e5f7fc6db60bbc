/*
 * Request that carries a topic destination together with a persistence flag and two optional
 * strings, serializing them in a fixed order after the superclass fields. Its reply is an
 * IntReply, and accept dispatches to MessageVisitor.visit(DestinationRequest). The constructor
 * takes every field at once, and read overwrites all of them from the stream.
 */
package app.wire;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import messaging.Reply;
import messaging.Request;
import messaging.RequestVisitor;

public class DestinationRequest extends Request
{
  /**
   * Held as TopicDestination; read casts whatever DestinationHelper.readDestination returns to
   * this type, so a stream holding another destination kind fails with ClassCastException.
   */
  com.garridex.synchroflow.synchromq.jms.TopicDestination message;
  String correlationId;
  boolean persistent;
  String replyTo;

  public DestinationRequest(int feed,com.garridex.synchroflow.synchromq.jms.TopicDestination message,
                            String correlationId,boolean persistent,String replyTo)
  {
    super(feed,true);
    this.message  = message;
    this.correlationId = correlationId;
    this.persistent = persistent;
    this.replyTo = replyTo;
  }

  /**
   * @return int
   */
  public int getType()
  {
    return 23;
  }

  /**
   * @param output DataOutputStream
   * @throws IOException
   */
  public void write(DataOutputStream output)
      throws IOException
  {
    super.write(output);
    // Field order on the wire is persistent, message, correlationId, replyTo, and read relies on
    // exactly this order.
    output.writeBoolean(persistent);
    if (message == null)
      output.writeByte(0);
    else
    { output.writeByte(1);
      com.garridex.synchroflow.synchromq.jms.DestinationHelper.writeDestination(message,output); }
    // Each nullable field gets a presence byte, 0 for null or 1 before its value; with a null
    // message, correlationId "ab" and a null replyTo, the body after the header is 1+1+1+(2+2)+1 =
    // 8 bytes.
    if (correlationId == null)
      output.writeByte(0);
    else
    { output.writeByte(1);
      output.writeUTF(correlationId); }
    if (replyTo == null)
      output.writeByte(0);
    else
    { output.writeByte(1);
      output.writeUTF(replyTo); }
  }

  /**
   * @param input DataInput
   * @throws IOException
   */
  public void read(DataInput input)
      throws IOException
  {
    super.read(input);
    persistent = input.readBoolean();
    // Any nonzero presence byte counts as present here, which covers the 1 that write emits.
    if (input.readByte() == 0)
      message = null;
    else
      message = (com.garridex.synchroflow.synchromq.jms.TopicDestination) com.garridex.synchroflow.synchromq.jms.DestinationHelper.readDestination(input);
    if (input.readByte() == 0)
      correlationId = null;
    else
      correlationId = input.readUTF();
    if (input.readByte() == 0)
      replyTo = null;
    else
      replyTo = input.readUTF();
  }

  /**
   * @return Reply
   */
  protected Reply allocateReply()
  {
    return new IntReply();
  }

  /**
   * @param message TopicDestination
   */
  public void setMessage(com.garridex.synchroflow.synchromq.jms.TopicDestination message)
  {
    this.message = message;
  }

  /**
   * @return TopicDestination
   */
  public com.garridex.synchroflow.synchromq.jms.TopicDestination getMessage()
  {
    return message;
  }

  /**
   * @param correlationId String
   */
  public void setCorrelationId(String correlationId)
  {
    this.correlationId = correlationId;
  }

  /**
   * @return String
   */
  public String getCorrelationId()
  {
    return correlationId;
  }

  /**
   * @param persistent boolean
   */
  public void setPersistent(boolean persistent)
  {
    this.persistent = persistent;
  }

  /**
   * @return boolean
   */
  public boolean isPersistent()
  {
    return persistent;
  }

  public String getReplyTo()
  {
    return replyTo;
  }

  public void accept(RequestVisitor visitor)
  {
    ((MessageVisitor)visitor).visit(this);
  }
}
