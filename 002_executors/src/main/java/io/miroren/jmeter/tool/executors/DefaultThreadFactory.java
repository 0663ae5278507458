/*
 * Wraps each submitted task in a new Thread with default name and settings.
 */
package io.miroren.jmeter.tool.executors;

import java.util.concurrent.ThreadFactory;

public class DefaultThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r);
    }
}
