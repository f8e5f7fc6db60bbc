/*
 * Request carrying an optional list of byte arrays, each written as a length-prefixed block after
 * the superclass fields; its reply is a LongReply holding a long timestamp.
 */
package app.wire;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import messaging.Reply;
import messaging.Request;
import messaging.RequestVisitor;

public class BatchRequest
    extends Request
{
  /**
   * Declared as Object[], but write casts every element to byte[], so each element must be a
   * non-null byte array.
   */
  Object chunks[];

  public BatchRequest(int feed)
  {
    super(feed,true);
  }

  /**
   * @return int
   */
  public int getType()
  {
    return 10;
  }

  /**
   * @param output DataOutputStream
   * @throws IOException
   */
  public void write(DataOutputStream output)
      throws IOException
  {
    super.write(output);
    if (chunks == null)
      output.writeByte(0);
    else
    { output.writeByte(1);
      // After the presence byte come the chunk count, then each chunk's length and bytes; chunks
      // of 3 and 0 bytes take 4+(4+3)+(4+0) = 15 bytes.
      output.writeInt(chunks.length);
      for (int i = 0; i < chunks.length; i++)
      {
        byte item[] = (byte[])chunks[i];
        output.writeInt(item.length);
        output.write(item);
      } }
  }

  /**
   * @param input DataInput
   * @throws IOException
   */
  public void read(DataInput input)
      throws IOException
  {
    super.read(input);
    if (input.readByte() == 0)
      chunks = null;
    else
    {
      int count = input.readInt();
      // A negative count read here throws NegativeArraySizeException, and readFully throws
      // EOFException if the stream ends before a chunk is complete.
      chunks = new Object[count];
      for (int i = 0; i < count; i++)
      {
        int length = input.readInt();
        byte item[] = new byte[length];
        input.readFully(item);
        chunks[i] = item;
      }
    }
  }

  /**
   * @return Reply
   */
  protected Reply allocateReply()
  {
    return new LongReply();
  }

  public void setChunks(Object chunks[])
  {
    this.chunks = chunks;
  }

  public Object[] getChunks()
  {
    return chunks;
  }

  /**
   * @param visitor RequestVisitor
   */
  public void accept(RequestVisitor visitor)
  {
    ((MessageVisitor)visitor).visit(this);
  }
}
