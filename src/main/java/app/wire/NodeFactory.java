/*
 * Turns an integer type code into a new instance of the matching message class, so a caller
 * decoding a stream gets an object whose read method, as in IntValueNode, then loads its fields.
 * Each constant is the code a class reports from getType, and create maps that code back to the
 * class. For example, IntValueNode returns NODE_TYPE_30 and create(30) builds an IntValueNode. The
 * two sides must stay in step, or a packet written under one code is rebuilt as a different class.
 */
package app.wire;

import codec.Packet;
import codec.PacketFactory;

public class NodeFactory extends PacketFactory
{
      /**
       * Codes run from 0 to 68 with no gaps, and the switch in create has one case for each. A new
       * message type needs three things: a constant here, a case in create, and a getType in its
       * class that returns that constant.
       */
      public static final int NODE_TYPE_0 = 0;
      public static final int NODE_TYPE_1 = 1;
      public static final int NODE_TYPE_2 = 2;
      public static final int NODE_TYPE_3 = 3;
      public static final int NODE_TYPE_4 = 4;
      public static final int NODE_TYPE_5 = 5;
      public static final int NODE_TYPE_6 = 6;
      public static final int NODE_TYPE_7 = 7;
      public static final int NODE_TYPE_8 = 8;
      public static final int NODE_TYPE_9 = 9;
      public static final int NODE_TYPE_10 = 10;
      public static final int NODE_TYPE_11 = 11;
      public static final int NODE_TYPE_12 = 12;
      public static final int NODE_TYPE_13 = 13;
      public static final int NODE_TYPE_14 = 14;
      public static final int NODE_TYPE_15 = 15;
      public static final int NODE_TYPE_16 = 16;
      public static final int NODE_TYPE_17 = 17;
      public static final int NODE_TYPE_18 = 18;
      public static final int NODE_TYPE_19 = 19;
      public static final int NODE_TYPE_20 = 20;
      public static final int NODE_TYPE_21 = 21;
      public static final int NODE_TYPE_22 = 22;
      public static final int NODE_TYPE_23 = 23;
      public static final int NODE_TYPE_24 = 24;
      public static final int NODE_TYPE_25 = 25;
      public static final int NODE_TYPE_26 = 26;
      public static final int NODE_TYPE_27 = 27;
      public static final int NODE_TYPE_28 = 28;
      public static final int NODE_TYPE_29 = 29;
      public static final int NODE_TYPE_30 = 30;
      public static final int NODE_TYPE_31 = 31;
      public static final int NODE_TYPE_32 = 32;
      public static final int NODE_TYPE_33 = 33;
      public static final int NODE_TYPE_34 = 34;
      public static final int NODE_TYPE_35 = 35;
      public static final int NODE_TYPE_36 = 36;
      public static final int NODE_TYPE_37 = 37;
      public static final int NODE_TYPE_38 = 38;
      public static final int NODE_TYPE_39 = 39;
      public static final int NODE_TYPE_40 = 40;
      public static final int NODE_TYPE_41 = 41;
      public static final int NODE_TYPE_42 = 42;
      public static final int NODE_TYPE_43 = 43;
      public static final int NODE_TYPE_44 = 44;
      public static final int NODE_TYPE_45 = 45;
      public static final int NODE_TYPE_46 = 46;
      public static final int NODE_TYPE_47 = 47;
      public static final int NODE_TYPE_48 = 48;
      public static final int NODE_TYPE_49 = 49;
      public static final int NODE_TYPE_50 = 50;
      public static final int NODE_TYPE_51 = 51;
      public static final int NODE_TYPE_52 = 52;
      public static final int NODE_TYPE_53 = 53;
      public static final int NODE_TYPE_54 = 54;
      public static final int NODE_TYPE_55 = 55;
      public static final int NODE_TYPE_56 = 56;
      public static final int NODE_TYPE_57 = 57;
      public static final int NODE_TYPE_58 = 58;
      public static final int NODE_TYPE_59 = 59;
      public static final int NODE_TYPE_60 = 60;
      public static final int NODE_TYPE_61 = 61;
      public static final int NODE_TYPE_62 = 62;
      public static final int NODE_TYPE_63 = 63;
      public static final int NODE_TYPE_64 = 64;
      public static final int NODE_TYPE_65 = 65;
      public static final int NODE_TYPE_66 = 66;
      public static final int NODE_TYPE_67 = 67;
      public static final int NODE_TYPE_68 = 68;

      /**
       * The factory holds no fields, so one instance can serve any number of create calls.
       */
      public NodeFactory()
      {
      }

	/**
	 * Builds a new object on every call and never reuses one. Constructors that take arguments get
	 * only zeros, nulls and false, so create(47), for example, returns new ParenListNode(0).
	 */
	public Packet create( int packetType )
	{
      	// The switch is on the raw int, so these constants must stay compile-time values for the
      	// case labels to compile.
      	switch( packetType )
      	{
      // Each case returns directly, so no case falls through to the next.
      case NODE_TYPE_0:

            return new AckRequest(0,null);
      case NODE_TYPE_1:

            // Class names pair up at adjacent codes in many places, such as 0 and 1, 4 and 5, and
            // 8 and 9, where the second class takes no constructor arguments.
            return new AckReply();
      case NODE_TYPE_2:

            return new ProducerMessage(0,0,null);
      case NODE_TYPE_3:

            return new ProducerAckMessage();
      case NODE_TYPE_4:

            return new PriorityRequest(0,0);
      case NODE_TYPE_5:

            return new PriorityReply();
      case NODE_TYPE_6:

            return new PairMessage(0,0,0);
      case NODE_TYPE_7:

            return new PairAckMessage();
      case NODE_TYPE_8:

            return new IdRequest(0);
      case NODE_TYPE_9:

            return new IdReply();
      case NODE_TYPE_10:

            return new BatchRequest(0);
      case NODE_TYPE_11:

            return new LongReply();
      case NODE_TYPE_12:

            return new HeartbeatRequest();
      case NODE_TYPE_13:

            return new SyncRequest();
      case NODE_TYPE_14:

            return new SyncReply();
      case NODE_TYPE_15:

            return new TimedMessage(0,0,false,0);
      case NODE_TYPE_16:

            return new TimedPayloadMessage();
      case NODE_TYPE_17:

            return new SessionMessage(0,null,null);
      case NODE_TYPE_18:

            return new SessionAckMessage();
      case NODE_TYPE_19:

            return new ConsumerMessage(0,null,null);
      case NODE_TYPE_20:

            return new ConsumerAckMessage();
      case NODE_TYPE_21:

            return new PublishRequest(0, null,null, false);
      case NODE_TYPE_22:

            return new AckSequenceMessage();
      case NODE_TYPE_23:

            return new DestinationRequest(0, null, null, false, null);
      case NODE_TYPE_24:

            return new IntReply();
      case NODE_TYPE_25:

            return new CloseMessage(0, null);
      case NODE_TYPE_26:

            return new CloseAckMessage();
      case NODE_TYPE_27:

            return new TargetRequest(0, null);
      case NODE_TYPE_28:

            return new IntValueMessage();
      case NODE_TYPE_29:

            return new DestinationMessage(0, null);
      case NODE_TYPE_30:

            // Code 30 matches what IntValueNode.getType returns.
            return new IntValueNode();
      case NODE_TYPE_31:

            return new ClientNameMessage(null);
      case NODE_TYPE_32:

            return new ClientNameAckMessage();
      case NODE_TYPE_33:

            return new SubscribeMessage(false,0);
      case NODE_TYPE_34:

            return new SubscribeAckMessage();
      case NODE_TYPE_35:

            return new ReceiveMessage();
      case NODE_TYPE_36:

            return new ReceiveAckMessage();
      case NODE_TYPE_37:

            return new SelectorMessage(null);
      case NODE_TYPE_38:

            return new SelectorAckMessage();
      case NODE_TYPE_39:

            return new LimitRequest(0, 0);
      case NODE_TYPE_40:

            return new LimitReply();
      case NODE_TYPE_41:

            return new TextRequest();
      case NODE_TYPE_42:

            return new TextReply();
      case NODE_TYPE_43:

            return new SessionRequest();
      case NODE_TYPE_44:

            return new SessionReply();
      case NODE_TYPE_45:

            return new QueryRequest(0, 0, null, false);
      case NODE_TYPE_46:

            return new QueryReply();
      case NODE_TYPE_47:

            // ParenListNode, at 47, allocates a ReleaseReply as its reply, and that class is built
            // at the next code, 48.
            return new ParenListNode(0);
      case NODE_TYPE_48:

            return new ReleaseReply();
      case NODE_TYPE_49:

            return new CountRequest(0, 0);
      case NODE_TYPE_50:

            return new CountReply();
      case NODE_TYPE_51:

            // Likewise, ValueListNode, at 51, allocates a ValueListItemNode, which is built here
            // for code 52.
            return new ValueListNode(0);
      case NODE_TYPE_52:

            return new ValueListItemNode();
      case NODE_TYPE_53:

            return new RangeMessage(0,0,0,0);
      case NODE_TYPE_54:

            return new RangeAckMessage();
      case NODE_TYPE_55:

            return new RangeRequest(0, 0);
      case NODE_TYPE_56:

            return new RangeReply();
      case NODE_TYPE_57:

            return new NameRequest();
      case NODE_TYPE_58:

            return new NameReply();
      case NODE_TYPE_59:

            return new LabelRequest(null);
      case NODE_TYPE_60:

            return new LabelReply();
      case NODE_TYPE_61:

            return new SerializedRequest(null);
      case NODE_TYPE_62:

            return new PingMessage();
      case NODE_TYPE_63:

            return new OneWayMessage();
      case NODE_TYPE_64:

            return new VersionMessage();
      case NODE_TYPE_65:

            return new VersionAckMessage();
      case NODE_TYPE_66:

            // HeartbeatReply sits at 66, far from HeartbeatRequest at 12, so pairings cannot be
            // read from adjacency alone.
            return new HeartbeatReply();
      case NODE_TYPE_67:

            return new ServerConnectRequest();
      case NODE_TYPE_68:

            return new ServerConnectReply();
          }
          // Any code outside 0 to 68, including negatives, leaves the switch and yields null
          // instead of an exception. A caller must therefore test the result for null before using
          // it.
          return null;
	}
}
