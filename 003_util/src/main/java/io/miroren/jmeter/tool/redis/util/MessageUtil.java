/*
 * Helpers for Redis stream messaging. They build a stream key from a group/topic pair and fall
 * back to a default when an extracted value is null or empty. They also decide whether a consumer
 * listener's tag patterns accept a message's tag. matchTags handles the blank and empty cases
 * itself and passes each non-null pattern to matches, which supports exact text, a lone star, and
 * leading or trailing star wildcards.
 */
package io.miroren.jmeter.tool.redis.util;

import io.miroren.jmeter.tool.redis.domain.GroupTopicEnum;
import io.miroren.jmeter.tool.redis.domain.TkMessage;
import io.miroren.jmeter.tool.redis.message.IMessageConsumerListener;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class MessageUtil {

    private final static Logger log = LoggerFactory.getLogger(MessageUtil.class);

    /**
     * Joins group and topic with a colon, e.g. group "order" and topic "created" give
     * "order:created".
     */
    public static String buildRedisMessageStreamKey(GroupTopicEnum gt) {
        return gt.getGroup() + ":" + gt.getTopic();
    }

    /**
     * Returns obj unless t is non-null and func yields a value that is not null, not a blank
     * String, not an empty List and not an empty Map, e.g. a blank name keeps the default. The
     * do/while(false) only lets each check break to the single return.
     */
    public static <T, R> R getValue(final R obj, T t, final Function<T, R> func) {
        R result = obj;
        do {
            if (null == t) {
                break;
            }
            R r = func.apply(t);
            if (null == r) {
                break;
            }

            if (r instanceof String) {
                if (StringUtils.isNotBlank((String)r)) {
                    result = r;
                }
                break;
            }
            if (r instanceof List) {
                if (!CollectionUtils.isEmpty((List<?>)r)) {
                    result = r;
                }
                break;
            }
            if (r instanceof Map) {
                if (!((Map<?, ?>)r).isEmpty()) {
                    result = r;
                }
                break;
            }
            result = r;
            break;
        } while (false);
        return result;
    }

    /**
     * A message with a blank tag matches every listener, while a tagged message is rejected by a
     * listener with no tags. Null patterns are skipped, and any exception thrown while matching is
     * logged and counted as no match.
     */
    public static boolean matchTags(final IMessageConsumerListener listener, final TkMessage message) {
        if (StringUtils.isBlank(message.getTag())) {
            return true;
        }
        final List<String> tags = listener.getTags();
        if (CollectionUtils.isEmpty(tags)) {
            return false;
        }
        boolean result;
        try {
            result = tags.stream().filter(Objects::nonNull).anyMatch(s -> matches(message.getTag(), s));
        } catch (Exception e) {
            log.error("", e);
            result = false;
        }
        return result;
    }

    private static boolean matches(final String s, final String match) {
        // 完全匹配
        if (s.equals(match)) {
            return true;
        }
        // 匹配所有
        if ("*".equals(match)) {
            return true;
        }
        // 前后匹配成包含
        if (match.startsWith("*") && match.endsWith("*")) {
            final String m = match.substring(1, match.length() - 1);
            return s.contains(m);
        }
        // 前匹配成后面匹配
        if (match.startsWith("*")) {
            final String m = match.substring(1);
            return s.endsWith(m);
        }
        // 后匹配成前面匹配
        if (match.endsWith("*")) {
            final String m = match.substring(0, match.length() - 1);
            return s.startsWith(m);
        }
        return false;
    }

}
