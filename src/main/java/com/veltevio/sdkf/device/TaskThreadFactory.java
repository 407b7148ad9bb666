package com.veltevio.sdkf.device;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * TaskThreadFactory: makes the pool threads of the TaskScheduler, named
 * "TaskScheduler-N"; daemon threads, as the scheduler is never shut down
 * and must not keep the process alive
 *
 */
final class TaskThreadFactory implements ThreadFactory {

	private final AtomicInteger count = new AtomicInteger();

	TaskThreadFactory(TaskScheduler scheduler) {
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread thread = new Thread(r, "TaskScheduler-" + count.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	}
}
