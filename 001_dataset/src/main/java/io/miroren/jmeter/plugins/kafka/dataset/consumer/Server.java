package io.miroren.jmeter.plugins.kafka.dataset.consumer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The consumers shared by identity (a DataSet's clientId) across all JMeter threads.
 */
public class Server {

    private static final Map<String, Example> EXAMPLES = new ConcurrentHashMap<>();

    /**
     * Returns the consumer registered under identity, creating it on first use.
     */
    public static Example example(String identity) {
        // Concurrent first calls for one identity get the same Example, so its setters and init()
        // act on one shared instance.
        return EXAMPLES.computeIfAbsent(identity, k -> new Example());
    }

    /**
     * Closes and forgets the consumer under identity; an identity not registered is ignored, since
     * every DataSet sharing it calls this at test end.
     */
    public static void close(String identity) {
        // The entry is removed before closing, so a later example() call makes a new Example and
        // never gets the closing one.
        final Example example = EXAMPLES.remove(identity);
        if (example != null) {
            example.close();
        }
    }
}
