package com.garridex.synchroflow.synchromq.jms;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.jms.Destination;

/**
 * Destination wire form for the topic requests; the same as DestinationCodec's.
 */
public class DestinationHelper {

    public static void writeDestination(TopicDestination destination, DataOutputStream os)
            throws IOException {
        // Only delegates, so the topic requests always share DestinationCodec's wire form.
        DestinationCodec.write(destination, os);
    }

    public static Destination readDestination(DataInput is) throws IOException {
        return DestinationCodec.read(is);
    }
}
