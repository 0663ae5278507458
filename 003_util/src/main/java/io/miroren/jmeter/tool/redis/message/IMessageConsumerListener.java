package io.miroren.jmeter.tool.redis.message;

import java.util.List;

/**
 * Implemented by a caller of the library to receive messages.
 */
public interface IMessageConsumerListener {

    /**
     * Tag patterns this listener takes: exact, "*", "*x*", "*x" or "x*". Null or empty takes only
     * untagged messages.
     */
    List<String> getTags();
}
