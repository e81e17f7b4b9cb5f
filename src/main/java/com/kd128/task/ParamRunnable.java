package com.kd128.task;

/** A Runnable that is handed a String before it runs. */
public abstract class ParamRunnable implements Runnable {
	/**
	 * Written by the poster before the runnable is posted; may be null.
	 */
	public String param;
}
