/*
 * Pairs a transaction kind, PULL or PUSH, with a transaction id. For example, type 0 and id 5
 * print as "PULL, TxId: 5".
 */
package transaction;

/*
 * 记录事务类型(PULL/PUSH)与事务id
 */

public class TxRef
{
  public static final int PULL = 0;
  public static final int PUSH = 1;
  int type;
  int txId;
  
  public TxRef(int type, int txId)
  {
    this.type = type;
    this.txId = txId;
  }
  
  public int getTxId()
  {
    return txId;
  }
  
  public int getType()
  {
    return type;
  }
  
  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    // Any type other than PULL, not only 1, prints as PUSH.
    if (type == PULL)
    {
      buf.append("PULL,");
    }
    else
    {
      buf.append("PUSH,");
    }
    buf.append(" TxId: ").append(txId);
    return buf.toString();
  }
  
}
