package com.garridex.synchroflow.synchromq.jms;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.ConnectionMetaData;

import jms.message.JmsMessage;

/**
 * The connection's metadata, carried by a SessionReply. The server sends it empty: it has no
 * fields on the wire, so the values are JMS 1.1 and the wire protocol version (2.0.0).
 */
public class SessionInfo implements ConnectionMetaData {

	public SessionInfo() {
	}

	/**
	 * Nothing is written or read, so the metadata adds no bytes to a SessionReply.
	 */
	public void writeTo(DataOutput output) throws IOException {
	}

	public void readFrom(DataInput input) throws IOException {
	}

	public String getJMSVersion() {
		return "1.1";
	}

	public int getJMSMajorVersion() {
		return 1;
	}

	public int getJMSMinorVersion() {
		return 1;
	}

	public String getJMSProviderName() {
		return "synchroMQ";
	}

	/**
	 * Keep this in step with the major 2 and minor 0 below.
	 */
	public String getProviderVersion() {
		return "2.0.0";
	}

	public int getProviderMajorVersion() {
		return 2;
	}

	public int getProviderMinorVersion() {
		return 0;
	}

	/**
	 * Only the delivery count and user id JMSX properties are listed as supported.
	 */
	public Enumeration getJMSXPropertyNames() {
		Vector names = new Vector();
		names.add(JmsMessage.DELIVERY_COUNT_PROP);
		names.add(JmsMessage.USER_ID_PROP);
		return names.elements();
	}
}
