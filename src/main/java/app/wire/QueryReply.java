/*
 * Reply of type 46 carrying one long timestamp, allocated by QueryRequest when isAsync() is true;
 * its layout matches LongReply apart from the type code.
 */
package app.wire;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import messaging.Reply;

public class QueryReply extends Reply
{
  long timestamp;

  public QueryReply()
  {
    // A reply never given setTimestamp writes 0 as its eight-byte body.
    timestamp = 0;
  }

  /**
   * @return int
   */
  public int getType()
  {
    return 46;
  }

  /**
   * @param output DataOutputStream
   * @throws IOException
   */
  public void write(DataOutputStream output)
      throws IOException
  {
    super.write(output);
    output.writeLong(timestamp);
  }

  /**
   * @param input DataInput
   * @throws IOException
   */
  public void read(DataInput input)
      throws IOException
  {
    super.read(input);
    timestamp = input.readLong();
  }

  public void setTimestamp(long timestamp)
  {
    this.timestamp = timestamp;
  }

  public long getTimestamp()
  {
    return timestamp;
  }
}
