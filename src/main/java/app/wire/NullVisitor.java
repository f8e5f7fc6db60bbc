/*
 * Implements MessageVisitor with a public no-argument constructor and an empty body for every
 * overload, so passing it to any accept in these files runs no action.
 */
package app.wire;

import messaging.PayloadRequest;

/**
 * The class is not final, so a subclass can override only the overloads it needs while the rest
 * keep doing nothing.
 */
public class NullVisitor implements MessageVisitor {
  public NullVisitor() {
  }

  /**
   * Returns without touching the message; every other overload below behaves the same way.
   */
  public void visit(AckRequest message) {
  }

  public void visit(ProducerMessage message) {
  }

  public void visit(PriorityRequest message) {
  }

  public void visit(PairMessage message) {
  }

  public void visit(RangeRequest message) {
  }

  public void visit(IdRequest message) {
  }

  public void visit(BatchRequest message) {
  }

  public void visit(HeartbeatRequest message) {
  }

  public void visit(SyncRequest message) {
  }

  public void visit(TimedMessage message) {
  }

  public void visit(SessionMessage message) {
  }

  public void visit(ConsumerMessage message) {
  }

  public void visit(TargetRequest message) {
  }

  public void visit(DestinationMessage message) {
  }

  public void visit(ClientNameMessage message) {
  }

  public void visit(SubscribeMessage message) {
  }

  public void visit(PublishRequest message) {
  }

  public void visit(DestinationRequest message) {
  }

  public void visit(CloseMessage message) {
  }

  public void visit(ReceiveMessage message) {
  }

  public void visit(SelectorMessage message) {
  }

  public void visit(LimitRequest message) {
  }

  public void visit(TextRequest message) {
  }

  public void visit(NameRequest message) {
  }

  public void visit(SessionRequest message) {
  }

  public void visit(QueryRequest message) {
  }

  public void visit(ParenListNode message) {
  }

  public void visit(CountRequest message) {
  }

  public void visit(ValueListNode message) {
  }

  public void visit(RangeMessage message) {
  }

  public void visit(LabelRequest message) {
  }

  public void visit(SerializedRequest message) {
  }

  public void visit(VersionMessage message) {
  }

  public void visit(ServerConnectRequest message) {
  }

  /**
   * Takes a PayloadRequest from the messaging package, a type not among the overloads
   * MessageVisitor lists here, and like the rest does nothing.
   */
  public void visit(PayloadRequest message) {
  }
}
