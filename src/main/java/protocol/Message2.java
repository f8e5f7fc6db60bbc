package protocol;

/**
 * this interface is a base interface for all protocol messages
 */
public interface Message2 {
  /**
   * accept a visitor for this message
   * @param visitor the visitor for this message
   */
  public void accept(MessageVisitor visitor);

  /**
   * gets the type of this message
   * @return the type of this message
   */
  public byte getType();

}
