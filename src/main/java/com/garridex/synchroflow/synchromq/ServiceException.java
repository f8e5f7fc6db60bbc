package com.garridex.synchroflow.synchromq;

/** A subsystem failed to start, stop or serve a request. */
public class ServiceException extends Exception {
	/**
	 * Message text only; any cause has to go into the text.
	 */
	public ServiceException(String message) {
		super(message);
	}
}
