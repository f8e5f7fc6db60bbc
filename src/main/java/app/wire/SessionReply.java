/*
 * Reply of type 44 carrying an optional SessionInfo, the reply SessionRequest allocates.
 */
package app.wire;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import messaging.Reply;

public class SessionReply extends Reply
{
  com.garridex.synchroflow.synchromq.jms.SessionInfo session;

  public SessionReply()
  {
    session = null;
  }

  /**
   * @return int
   */
  public int getType()
  {
    return 44;
  }

  /**
   * @throws IOException
   */
  public void write(DataOutputStream output)
      throws IOException
  {
    super.write(output);
    if (session == null)
      output.writeByte(0);
    else
    { output.writeByte(1);
      // After presence byte 1 the SessionInfo writes its own body; read mirrors this with readFrom
      // on a fresh instance.
      session.writeTo(output); }
  }

  /**
   * @throws IOException
   */
  public void read(DataInput input)
      throws IOException
  {
    super.read(input);
    if (input.readByte()==0)
      session = null;
    else
    {
      // A new SessionInfo is built on every read rather than refilling the previous one, so a
      // reference taken earlier from getSession is not passed to readFrom.
      session = new com.garridex.synchroflow.synchromq.jms.SessionInfo();
      session.readFrom(input);
    }
  }

  public void setSession(com.garridex.synchroflow.synchromq.jms.SessionInfo session)
  {
    this.session = session;
  }

  public com.garridex.synchroflow.synchromq.jms.SessionInfo getSession()
  {
    return session;
  }
}
