package com.kd128.core;

/**
 * Holds the one-time setup of the shared parts.
 */
public class Bootstrap {
	/** Sets up the shared parts (the scheduler); safe to call more than once. */
	public static void init() {
		// The call is made only to create the shared scheduler. Its return value is not needed.
		TaskScheduler.getInstance();
	}
}
