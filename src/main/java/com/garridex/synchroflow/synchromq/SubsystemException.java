package com.garridex.synchroflow.synchromq;

/** A subsystem failed while it was being initialised. */
public class SubsystemException extends ServiceException {
	/**
	 * A ServiceException, so callers that catch ServiceException also get init failures.
	 */
	public SubsystemException(String message) {
		super(message);
	}
}
