/*
 * Holds two shared executors, one for queued and one for scheduled tasks, each giving all its
 * threads the same name.
 */
package io.miroren.jmeter.tool.executors;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorServiceFactory {

    /**
     * Grows past 6 threads only once 1024 tasks are queued; with 10 threads busy and the queue
     * full, further submissions are rejected.
     */
    public static final ThreadPoolExecutor GLOBAL_EXECUTOR_SERVICE = new ThreadPoolExecutor(6, 10, 1000,
        TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>(1024),
        r -> new Thread(r, "Jmeter-Pool-Executor-Service"));

    public static final ScheduledExecutorService GLOBAL_SCHEDULE_EXECUTOR_SERVICE = new ScheduledThreadPoolExecutor(5,
        r -> new Thread(r, "Jmeter-Pool-Schedule-Executor-Service"));
}
