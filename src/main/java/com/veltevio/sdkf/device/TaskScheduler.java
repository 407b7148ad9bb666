/*
 * Process-wide scheduler, created lazily with double-checked locking, that runs tasks on a
 * two-thread pool built with TaskThreadFactory. Callers post work to run now, once after a delay,
 * or repeatedly at a fixed rate. All tasks share the two threads, so long-running tasks delay the
 * rest.
 */
package com.veltevio.sdkf.device;

import com.veltevio.sdkf.log.Logger;

import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * TaskScheduler
 * 
 *
 */
public final class TaskScheduler {

	/**
	 * volatile so the unsynchronized first check sees a fully constructed instance.
	 */
	private static volatile TaskScheduler instance;

	public static TaskScheduler getInstance() {
		if (instance == null) {
			synchronized (TaskScheduler.class) {
				if (instance == null) {
					instance = new TaskScheduler();
				}
			}
		}
		return instance;
	}

	private ScheduledExecutorService scheduler = Executors
			.newScheduledThreadPool(2, new TaskThreadFactory(this));

	public void scheduleRepeating(Runnable r, long interval) {
		Logger.logInfo("[Task] Post Task, Interval=" + interval);
		// The first run starts at once and later runs follow every interval ms by start time. A
		// non-positive interval throws, and a run that throws cancels the runs after it.
		scheduler.scheduleAtFixedRate(r, 0, interval, TimeUnit.MILLISECONDS);
	}

	public void scheduleDelayed(Runnable r, long delay) {
		Calendar c = Calendar.getInstance();
		// The int cast only affects the logged time; scheduling uses the full long delay.
		c.add(Calendar.MILLISECOND, (int) delay);
		Logger.logInfo("[Task] Post Task, Delay=" + delay + " ms, At="
				+ c.getTime().toString());
		scheduler.schedule(r, delay, TimeUnit.MILLISECONDS);
	}

	public void scheduleImmediately(Runnable r) {
		Logger.logInfo("[Task] Post Task, ImmediatelyDelay");
		// The returned Future is dropped, so an exception thrown by r is held in it and not
		// reported.
		scheduler.submit(r);
	}
}
