/*
 * A lazily created, process-wide scheduler that runs each task once, after a delay in
 * milliseconds, on a single background thread. getInstance is synchronized, so concurrent first
 * calls still build only one instance.
 */
package com.kd128.core;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Runs delayed tasks on one background thread. */
public class TaskScheduler {
	private static TaskScheduler instance;
	private final ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(1, r -> {
		Thread t = new Thread(r, "TaskScheduler");
		// A daemon thread does not keep the process's JVM alive on its own.
		t.setDaemon(true);
		return t;
	});

	public static synchronized TaskScheduler getInstance() {
		if (instance == null)
			instance = new TaskScheduler();
		return instance;
	}

	public void schedule(Runnable task, long delayMs) {
		executor.schedule(task, delayMs, TimeUnit.MILLISECONDS);
	}
}
