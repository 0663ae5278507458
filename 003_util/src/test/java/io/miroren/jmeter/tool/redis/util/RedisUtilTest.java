/*
 * Integration tests for RedisUtil's choice between standalone, sentinel and cluster connections,
 * for template sharing between equal configs, and for idempotent stream-group creation.
 */
package io.miroren.jmeter.tool.redis.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.miroren.jmeter.tool.redis.RedisConfig;
import io.miroren.jmeter.tool.redis.domain.GroupTopicEnum;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.data.redis.connection.stream.StreamInfo;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Needs the Redis servers that .ci/run starts; the ports come from the same environment names.
 */
class RedisUtilTest {
    private static final String PORT = env("REDIS_PORT", "16379");
    private static final String SENTINEL_PORT = env("REDIS_SENTINEL_PORT", "26379");
    private static final String CLUSTER_NODES = List.of(env("REDIS_CLUSTER_PORTS", "17001,17002,17003").split(","))
        .stream().map(p -> "127.0.0.1:" + p).collect(Collectors.joining(","));

    private static String env(final String name, final String fallback) {
        return System.getenv().getOrDefault(name, fallback);
    }

    private static RedisConfig standalone() {
        final RedisConfig config = new RedisConfig();
        config.setHost("127.0.0.1");
        config.setPort(Integer.valueOf(PORT));
        return config;
    }

    private static void assertWritesAndReads(final StringRedisTemplate template, final String... keys) {
        for (final String key : keys) {
            template.opsForValue().set(key, "v-" + key);
            assertEquals("v-" + key, template.opsForValue().get(key));
        }
    }

    @Test
    void standaloneTemplateIsSharedByEqualConfigs() {
        final StringRedisTemplate template = RedisUtil.getStringRedisTemplate(standalone());
        assertWritesAndReads(template, "standalone");
        // A second, separately built but equal config returns the very same template instance.
        assertSame(template, RedisUtil.getStringRedisTemplate(standalone()));
    }

    @Test
    void sentinelNodesWinOverHostAndPort() {
        final RedisConfig config = standalone();
        // nothing listens here: only the sentinel's master can answer
        config.setPort(1);
        config.setMaster("mymaster");
        // The list includes a blank entry and a duplicate of the same sentinel; the test expects
        // both to be tolerated.
        config.setNodes("127.0.0.1:" + SENTINEL_PORT + ", ,127.0.0.1:" + SENTINEL_PORT);
        assertTrue(RedisUtil.getJedisConnectionFactory(config).isRedisSentinelAware());
        assertWritesAndReads(RedisUtil.getStringRedisTemplate(config), "sentinel");
    }

    @Test
    void clusterNodesWinOverSentinelNodes() {
        final RedisConfig config = standalone();
        config.setMaster("mymaster");
        config.setNodes("127.0.0.1:" + SENTINEL_PORT);
        config.setClusterNodes(CLUSTER_NODES);
        assertTrue(RedisUtil.getJedisConnectionFactory(config).isRedisClusterAware());
        // keys in different slots, so on different nodes
        assertWritesAndReads(RedisUtil.getStringRedisTemplate(config), "a", "b", "c", "d");
    }

    @Test
    void checkAndCreateStreamGroupCreatesOnlyTheMissingGroup() {
        final StringRedisTemplate template = RedisUtil.getStringRedisTemplate(standalone());
        final String streamKey = MessageUtil.buildRedisMessageStreamKey(GroupTopicEnum.DEFAULT);
        // Deleting the key first means groups from an earlier run cannot make the count pass.
        template.delete(streamKey);
        // The stream exists with one entry before any group is created.
        template.opsForStream().add(streamKey, Map.of("tag", "t"));
        RedisUtil.checkAndCreateStreamGroup(template, streamKey, "first");
        RedisUtil.checkAndCreateStreamGroup(template, streamKey, "second");
        // The repeated call must neither fail nor add a group, so exactly two names remain.
        RedisUtil.checkAndCreateStreamGroup(template, streamKey, "second");
        // Sorted so the assertion does not depend on the order the server lists groups in.
        assertEquals(List.of("first", "second"), template.opsForStream().groups(streamKey).stream()
            .map(StreamInfo.XInfoGroup::groupName).sorted().collect(Collectors.toList()));
    }
}
