/*
 * Holds shared constants: byte type codes running from 1 to 63, and string keys used for entity
 * properties and for manager message properties and values. All members are static final, so the
 * public constructor is never needed to read them.
 */
package protocol;

/**
 * this class defines the protocol type constants and the property and
 * message key names
 */
public class Constants {
    /**
     * instantiates a new constants object.
     */
    public Constants() {
    }

    /**
     * Each TYPE_n equals n, so the codes are contiguous from 1 to 63 with zero unused, and all fit
     * in a signed byte because 63 is below the byte maximum of 127. Message2.getType returns a
     * byte of this kind, and request constructors take one.
     */
    public final static byte TYPE_1 = 1;
    public final static byte TYPE_2 = 2;
    public final static byte TYPE_3 = 3;
    public final static byte TYPE_4 = 4;
    public final static byte TYPE_5 = 5;
    public final static byte TYPE_6 = 6;
    public final static byte TYPE_7 = 7;
    public final static byte TYPE_8 = 8;
    public final static byte TYPE_9 = 9;
    public final static byte TYPE_10 = 10;
    public final static byte TYPE_11 = 11;
    public final static byte TYPE_12 = 12;
    public final static byte TYPE_13 = 13;
    public final static byte TYPE_14 = 14;
    public final static byte TYPE_15 = 15;
    public final static byte TYPE_16 = 16;
    public final static byte TYPE_17 = 17;
    public final static byte TYPE_18 = 18;
    public final static byte TYPE_19 = 19;
    public final static byte TYPE_20 = 20;
    public final static byte TYPE_21 = 21;
    public final static byte TYPE_22 = 22;
    public final static byte TYPE_23 = 23;
    public final static byte TYPE_24 = 24;
    public final static byte TYPE_25 = 25;
    public final static byte TYPE_26 = 26;
    public final static byte TYPE_27 = 27;
    public final static byte TYPE_28 = 28;
    public final static byte TYPE_29 = 29;
    public final static byte TYPE_30 = 30;
    public final static byte TYPE_31 = 31;
    public final static byte TYPE_32 = 32;
    public final static byte TYPE_33 = 33;
    public final static byte TYPE_34 = 34;
    public final static byte TYPE_35 = 35;
    public final static byte TYPE_36 = 36;
    public final static byte TYPE_37 = 37;
    public final static byte TYPE_38 = 38;
    public final static byte TYPE_39 = 39;
    public final static byte TYPE_40 = 40;
    public final static byte TYPE_41 = 41;
    public final static byte TYPE_42 = 42;
    public final static byte TYPE_43 = 43;
    public final static byte TYPE_44 = 44;
    public final static byte TYPE_45 = 45;
    public final static byte TYPE_46 = 46;
    public final static byte TYPE_47 = 47;
    public final static byte TYPE_48 = 48;
    public final static byte TYPE_49 = 49;
    public final static byte TYPE_50 = 50;
    public final static byte TYPE_51 = 51;
    public final static byte TYPE_52 = 52;
    public final static byte TYPE_53 = 53;
    public final static byte TYPE_54 = 54;
    public final static byte TYPE_55 = 55;
    public final static byte TYPE_56 = 56;
    public final static byte TYPE_57 = 57;
    public final static byte TYPE_58 = 58;
    public final static byte TYPE_59 = 59;
    public final static byte TYPE_60 = 60;
    public final static byte TYPE_61 = 61;
    public final static byte TYPE_62 = 62;
    public final static byte TYPE_63 = 63;

    /**
     * Every string from here on is matched by its exact text, so renaming a value changes the key
     * that both the writing and the reading side must agree on.
     */
    public final static String DEMON = "demon";
    public final static String PORT = "port";
    public final static String HOST = "host";
    public final static String SOCKET_TYPE = "sockettype";
    public final static String SSEND_BUFFER = "ssendbuffer";
    public final static String SRECEIVE_BUFFER = "sreceivebuffer";
    public final static String CSEND_BUFFER = "csendbuffer";
    public final static String CRECEIVE_BUFFER = "creceivebuffer";
    public final static String ALIASE = "aliase";
    public final static String QUEUE = "queue";
    public final static String TOPIC = "topic";
    public final static String GROUP = "group";
    public final static String BROWSE = "browse";
    public final static String SEND = "send";
    public final static String RECEIVE = "receive";
    public final static String PUBLISH = "publish";
    public final static String SUBSCRIBE = "subscribe";
    public final static String DURABLE = "durable";
    public final static String RESOURCE_GROUP = "resourcegroup";
    public final static String MAX_SESSION = "maxsession";
    public final static String MAX_TMP_QUEUE = "maxtmpqueue";
    public final static String MAX_PRODUCER = "maxproducer";
    public final static String MAX_CONSUMER = "maxconsumer";
    public final static String USER = "user";
    public final static String PASSWORD = "password";
    public final static String ALLOWED_HOSTS = "allowedhosts";
    public final static String ILINK_MGR_Q = "ilinkmgrq";
    /**
     * MGR_MSG_TYPE is the string property name set on manager messages to mark their kind;
     * ManagerLeaseClient sets it to COMMAND when fetching configuration and to LEASE_REQUEST when
     * sending a lease.
     */
    public final static String MGR_MSG_TYPE = "mgrmsgtype";
    /**
     * These message values use underscore-separated text, unlike the run-together property keys
     * above, so the two groups cannot be told apart by spelling rules alone and each value must be
     * copied exactly.
     */
    public final static String BROKERS_REQUEST = "brokers_request";
    public final static String BROKERS_RESPONSE = "brokers_response";
    public final static String BROKER_REACHABLE = "broker_reachable";
    public final static String BROKER_UNREACHABLE = "broker_unreachable";
    public final static String BROKER_NAME = "broker_name";
    public final static String LEASE_REQUEST = "lease_request";
    public final static String MGR_UPDATE = "mgr_update";
    /**
     * For a configuration fetch, a COMMAND message carries a Serializable array as its object:
     * GET_CONFIGURATION first, then a one-element String array holding null. The sender names its
     * receiver queue as JMSReplyTo and then blocks until the reply arrives on that queue.
     */
    public final static String COMMAND = "command";
    public final static String GET_CONFIGURATION = "get_configuration";
}
