/*
 * Smoke-tests the shared pools of ExecutorServiceFactory and a pool built on DefaultThreadFactory,
 * waiting at most five seconds for each result, so a pool that never runs tasks fails by timeout
 * rather than hanging.
 */
package io.miroren.jmeter.tool.executors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ExecutorServiceFactoryTest {

    @Test
    void sharedPoolRunsTaskAndSchedulerRunsScheduledTask() throws Exception {
        assertEquals("ran", ExecutorServiceFactory.GLOBAL_EXECUTOR_SERVICE.submit(() -> "ran").get(5, TimeUnit.SECONDS));
        assertEquals("scheduled", ExecutorServiceFactory.GLOBAL_SCHEDULE_EXECUTOR_SERVICE
                .schedule(() -> "scheduled", 10, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS));
    }

    @Test
    void poolOnDefaultThreadFactoryRunsTask() throws Exception {
        final ExecutorService pool = Executors.newSingleThreadExecutor(new DefaultThreadFactory());
        try {
            assertEquals("ran", pool.submit(() -> "ran").get(5, TimeUnit.SECONDS));
        } finally {
            // Runs even when get times out, so the worker thread does not outlive the test.
            pool.shutdown();
        }
    }
}
