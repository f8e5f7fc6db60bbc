/*
 * Base class for subsystems that are started and stopped with a config. start stores the config
 * and then calls the subclass's init; stop calls shutdown. Name, state, start time and the size
 * listener are plain settable fields.
 */
package com.garridex.synchroflow.synchromq;

import app.events.SizeListener;
import config.Config;

/**
 * The base of every subsystem that SubsystemManager starts and stops. State 0 is running,
 * 1 stopped and -1 failed.
 */
public abstract class AbstractSubscriber {
	protected Config config;
	private String name;
	private int state = 1;
	private long startTime = -1;
	protected SizeListener sizeListener;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setSizeListener(SizeListener listener) {
		this.sizeListener = listener;
	}

	/**
	 * The config is stored before init runs, so init and any later call can read the protected
	 * field.
	 */
	public void start(Config config) throws ServiceException {
		this.config = config;
		init(config);
	}

	public void stop() throws ServiceException {
		shutdown();
	}

	protected abstract void init(Config config) throws ServiceException;

	protected abstract void shutdown() throws ServiceException;
}
