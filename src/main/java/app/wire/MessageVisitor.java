/*
 * Double-dispatch interface with one visit overload per message class; each request's accept casts
 * the RequestVisitor it receives to this type and calls visit(this), so the compile-time type of
 * this picks the overload.
 */
package app.wire;

import messaging.RequestVisitor;

/**
 * Any visitor handed to those accept methods must implement this interface, or the cast throws
 * ClassCastException; adding an overload here forces every concrete implementation, such as
 * NullVisitor, to add it too.
 */
public interface MessageVisitor extends RequestVisitor {
  void visit(AckRequest message);
  void visit(ProducerMessage message);
  void visit(PriorityRequest message);
  void visit(PairMessage message);
  void visit(RangeRequest message);
  void visit(IdRequest message);
  void visit(BatchRequest message);
  void visit(HeartbeatRequest message);
  void visit(SyncRequest message);
  void visit(TimedMessage message);
  void visit(SessionMessage message);
  void visit(ConsumerMessage message);
  void visit(TargetRequest message);
  void visit(DestinationMessage message);
  void visit(ClientNameMessage message);
  void visit(SubscribeMessage message);
  void visit(PublishRequest message);
  void visit(DestinationRequest message);
  void visit(CloseMessage message);
  void visit(ReceiveMessage message);
  void visit(SelectorMessage message);
  void visit(LimitRequest message);
  void visit(TextRequest message);
  void visit(NameRequest message);
  void visit(SessionRequest message);
  void visit(QueryRequest message);
  void visit(ParenListNode message);
  void visit(CountRequest message);
  void visit(ValueListNode message);
  void visit(RangeMessage message);
  void visit(LabelRequest message);
  void visit(SerializedRequest message);
  void visit(VersionMessage message);
  void visit(ServerConnectRequest message);
}
