package com.garridex.synchroflow.synchromq.jms;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Session description carried by a SessionReply. The server sends it empty: it has no fields
 * on the wire.
 */
public class SessionInfo {

	public SessionInfo() {
	}

	public void writeTo(DataOutput output) throws IOException {
	}

	public void readFrom(DataInput input) throws IOException {
	}
}
