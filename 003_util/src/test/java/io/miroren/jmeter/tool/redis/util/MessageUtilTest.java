/*
 * Checks MessageUtil's stream-key format, its getValue fallback rules and its tag-pattern
 * matching, using a lambda as the listener.
 */
package io.miroren.jmeter.tool.redis.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miroren.jmeter.tool.redis.domain.GroupTopicEnum;
import io.miroren.jmeter.tool.redis.domain.TkMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class MessageUtilTest {

    private static TkMessage message(final String tag) {
        final TkMessage message = new TkMessage();
        message.setTag(tag);
        return message;
    }

    private static boolean matches(final String tag, final String... patterns) {
        // A null patterns array becomes a listener whose getTags returns null rather than an empty
        // list.
        return MessageUtil.matchTags(() -> patterns == null ? null : Arrays.asList(patterns), message(tag));
    }

    @Test
    void streamKeyIsGroupColonTopic() {
        assertEquals("default:message", MessageUtil.buildRedisMessageStreamKey(GroupTopicEnum.DEFAULT));
    }

    @Test
    void getValueKeepsFallbackUnlessResultIsUsable() {
        // The fallback is kept when the input is null, the mapper returns null, or the input is a
        // blank string, an empty list or an empty map.
        assertEquals("fallback", MessageUtil.getValue("fallback", null, Function.identity()));
        assertEquals("fallback", MessageUtil.getValue("fallback", "x", t -> null));
        assertEquals("fallback", MessageUtil.getValue("fallback", " ", Function.identity()));
        assertEquals("a", MessageUtil.getValue("fallback", "a", Function.identity()));
        final List<String> fallbackList = List.of("fallback");
        assertEquals(fallbackList, MessageUtil.getValue(fallbackList, Collections.emptyList(), Function.identity()));
        assertEquals(List.of("a"), MessageUtil.getValue(fallbackList, List.of("a"), Function.identity()));
        final Map<String, String> fallbackMap = Map.of("k", "fallback");
        assertEquals(fallbackMap, MessageUtil.getValue(fallbackMap, Collections.emptyMap(), Function.identity()));
        assertEquals(Map.of("k", "a"), MessageUtil.getValue(fallbackMap, Map.of("k", "a"), Function.identity()));
        // "0" is not blank and maps to 0, so the mapped zero replaces fallback 1.
        assertEquals(0, MessageUtil.getValue(1, "0", Integer::valueOf));
    }

    @Test
    void matchTagsByPattern() {
        // A blank tag counts as untagged.
        assertTrue(matches(" ", "other"), "a blank tag reaches every listener");
        assertFalse(matches("order", (String[])null));
        // Null or empty patterns reject any tagged message.
        assertFalse(matches("order"));
        // A null entry in the list is passed over without failing, and the next entry still
        // matches.
        assertTrue(matches("order.paid", null, "order.paid"));
        assertTrue(matches("order.paid", "*"));
        assertTrue(matches("order.paid", "*der.pa*"));
        assertTrue(matches("order.paid", "*.paid"));
        assertTrue(matches("order.paid", "order.*"));
        // "order" is exact, so it does not match as a prefix; "order.paid.x" is longer than the
        // tag; the tag contains no x.
        assertFalse(matches("order.paid", "order", "*.sent", "user.*", "*x*", "order.paid.x"));
    }
}
