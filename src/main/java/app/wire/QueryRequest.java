/*
 * Request carrying an int limit and an optional JmsMessage on a caller-chosen feed; unlike most
 * requests here it forwards the caller's async flag to the superclass, and allocateReply checks
 * isAsync() to decide whether to allocate a reply.
 */
package app.wire;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import jms.message.JmsMessage;
import messaging.Reply;
import messaging.Request;
import messaging.RequestVisitor;

public class QueryRequest extends Request
{
  int limit;
  JmsMessage query;

  public QueryRequest(int feed, int limit,JmsMessage query,
                      boolean async)
  {
    super(feed,async);
    this.limit = limit;
    this.query = query;
  }

  /**
   * @return int
   */
  public int getType()
  {
    return 45;
  }

  /**
   * @throws IOException
   */
  public void write(DataOutputStream output)
      throws IOException
  {
    super.write(output);
    output.writeInt(limit);
    if (query == null)
    { output.writeByte(0); }
    else
    {
      output.writeByte(1);
      // Only the presence byte comes before writeTo, while read takes an int before readFrom, so
      // writeTo's output has to open with the int that createMessage takes.
      query.writeTo(output);
    }
  }

  /**
   * @throws IOException
   */
  public void read(DataInput input)
      throws IOException
  {
    super.read(input);
    limit = input.readInt();
    if (input.readByte() == 0)
      query = null;
    else
    {
      query = JmsMessage.createMessage(input.readInt());
      query.readFrom(input);
    }
  }

  /**
   * @return Reply
   */
  protected Reply allocateReply()
  {
    // With isAsync() true a QueryReply is returned; otherwise null, so a non-async query gets no
    // reply object.
    if (isAsync())
      return new QueryReply();
    else
      return null;
  }

  public void setLimit(int limit)
  {
    this.limit = limit;
  }

  public int getLimit()
  {
    return limit;
  }

  public void setQuery(JmsMessage query)
  {
    this.query = query;
  }

  public JmsMessage getQuery()
  {
    return query;
  }

  /**
   * @param visitor RequestVisitor
   */
  public void accept(RequestVisitor visitor)
  {
    ((MessageVisitor)visitor).visit(this);
  }
}
