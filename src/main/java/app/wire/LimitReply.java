/*
 * Reply of type 40 carrying an optional JmsMessage, the reply a LimitRequest allocates.
 */
package app.wire;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import jms.message.JmsMessage;
import messaging.Reply;

public class LimitReply extends Reply
{
  JmsMessage query;

  public LimitReply()
  {
    query = null;
  }

  /**
   * @return int
   */
  public int getType()
  {
    return 40;
  }

  /**
   * @throws IOException
   */
  public void write(DataOutputStream output)
      throws IOException
  {
    super.write(output);
    if (query == null)
      output.writeByte(0);
    else
    { output.writeByte(1);
      // Only the presence byte is written here before query.writeTo, yet read consumes an int
      // first, so writeTo's output must begin with the int that createMessage takes.
      query.writeTo(output); }
  }

  /**
   * @throws IOException
   */
  public void read(DataInput input)
      throws IOException
  {
    super.read(input);
    if (input.readByte()==0)
      query = null;
    else
    {
      query = JmsMessage.createMessage(input.readInt());
      query.readFrom(input);
    }
  }

  public void setQuery(JmsMessage query)
  {
    this.query = query;
  }

  public JmsMessage getQuery()
  {
    return query;
  }
}
