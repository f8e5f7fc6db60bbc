package com.garridex.synchroflow.synchromq.jms;

import java.io.Serializable;

import javax.jms.Destination;

/**
 * A destination that DestinationCodec can write. getType() tells its kind: 0 queue, 1 topic,
 * 2 temporary topic, 3 temporary queue.
 */
public interface SerializableDestination extends Destination, Serializable {

    /**
     * Each class must keep returning its fixed value, since the codec writes the destination's
     * kind from it.
     */
    public int getType();
}
