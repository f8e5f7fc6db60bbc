package protocol;

/**
 * this class is a base class for types looking at and dispatching specific
 * messages based on their message type
 */
public class MessageVisitor {

  /**
   * visits an add entity request message
   * @param request the add entity message
   */
  public void visit(AddEntityRequest request) {
  }

  /**
   * visits a remove entity request message
   * @param request the remove entity request message
   */
  public void visit(RemoveEntityRequest request) {
  }

  /**
   * visit a status message
   * @param message the status message
   */
  public void visit(StatusMessage message) {
  }

  /**
   * visit a set property request message
   * @param request the set property request message
   */
  public void visit(SetPropertyRequest request) {
  }
}
