/*
 * Builds and caches Spring Data Redis access objects for a RedisConfig. It also makes sure a
 * consumer group exists on a stream. getStringRedisTemplate(RedisConfig) goes from config to a
 * cached JedisConnectionFactory, then to a cached StringRedisTemplate. The factory is built in
 * cluster, sentinel or standalone mode depending on which config fields are filled. Both caches
 * are static maps shared by every caller, and a null config yields null at each step without being
 * cached.
 */
package io.miroren.jmeter.tool.redis.util;

import io.miroren.jmeter.tool.redis.RedisConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisNode;
import org.springframework.data.redis.connection.RedisSentinelConfiguration;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.connection.stream.StreamInfo;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;

public class RedisUtil {

    private final static Logger logger = LoggerFactory.getLogger(RedisUtil.class);

    /**
     * One factory per config key, kept for the life of the class; this code never removes or
     * closes entries, so repeated lookups with the same key reuse one factory.
     */
    private final static Map<RedisConfig, JedisConnectionFactory> jedisConnectionFactoryMap = new HashMap<>();
    /**
     * Keyed by the factory instance, so each factory returned by getJedisConnectionFactory ends up
     * paired with one template.
     */
    private final static Map<RedisConnectionFactory, StringRedisTemplate> stringRedisTemplateMap = new HashMap<>();

    /**
     * 检查stream的group是否存在，不存在则创建
     *
     * @param redisTemplate redisTemplate
     * @param streamKey streamKey
     * @param group GROUP
     */
    public static void checkAndCreateStreamGroup(StringRedisTemplate redisTemplate, String streamKey, String group) {
        StreamInfo.XInfoGroups groups = null;
        // A failed lookup, e.g. XINFO GROUPS on a stream key that does not exist, is logged and
        // leaves groups null, so control falls through to creating the group. An exception from
        // createGroup itself is not caught.
        try {
            groups = redisTemplate.opsForStream().groups(streamKey);
        } catch (Exception e) {
            logger.error("groups方法执行失败", e);
        }
        if (null == groups || groups.isEmpty()) {
            redisTemplate.opsForStream().createGroup(streamKey, group);
            return;
        }
        // Group names are compared exactly, case included, and the group is created only when no
        // existing name is equal.
        boolean match = groups.stream().anyMatch(g -> g.groupName().equals(group));
        if (!match) {
            redisTemplate.opsForStream().createGroup(streamKey, group);
        }
    }

    /**
     * A null build result, which happens only for a null config, is not stored, so a later call
     * tries to build again.
     */
    public static JedisConnectionFactory getJedisConnectionFactory(RedisConfig redisConfig) {
        JedisConnectionFactory connectionFactory = jedisConnectionFactoryMap.get(redisConfig);
        if (null == connectionFactory) {
            connectionFactory = buildJedisConnectionFactory(redisConfig);
            if (null != connectionFactory) {
                jedisConnectionFactoryMap.put(redisConfig, connectionFactory);
            }
        }
        return connectionFactory;
    }

    public static StringRedisTemplate getStringRedisTemplate(RedisConfig redisConfig) {
        // A null config gives a null factory, which the overload below turns into a null template.
        JedisConnectionFactory connectionFactory = getJedisConnectionFactory(redisConfig);
        return getStringRedisTemplate(connectionFactory);
    }

    public static StringRedisTemplate getStringRedisTemplate(RedisConnectionFactory connectionFactory) {
        if (null == connectionFactory) {
            return null;
        }
        StringRedisTemplate stringRedisTemplate = stringRedisTemplateMap.get(connectionFactory);
        if (null == stringRedisTemplate) {
            stringRedisTemplate = buildStringRedisTemplate(connectionFactory);
            if (null != stringRedisTemplate) {
                stringRedisTemplateMap.put(connectionFactory, stringRedisTemplate);
            }
        }
        return stringRedisTemplate;
    }

    private static JedisConnectionFactory buildJedisConnectionFactory(RedisConfig redisConfig) {
        if (null == redisConfig) {
            return null;
        }
        JedisConnectionFactory jedisConnectionFactory;
        // Cluster nodes take precedence over sentinel nodes; when both are blank, the standalone
        // host/port settings are used.
        if (StringUtils.isNotBlank(redisConfig.getClusterNodes())) {
            // 集群
            jedisConnectionFactory = buildClusterJedisConnectionFactory(redisConfig);
        } else if (StringUtils.isNotBlank(redisConfig.getNodes())) {
            // 哨兵
            jedisConnectionFactory = buildSentinelJedisConnectionFactory(redisConfig);
        } else {
            // 单机
            jedisConnectionFactory = buildStandaloneJedisConnectionFactory(redisConfig);
        }
        return jedisConnectionFactory;
    }

    private static StringRedisTemplate buildStringRedisTemplate(RedisConnectionFactory redisConnectionFactory) {
        if (null == redisConnectionFactory) {
            return null;
        }
        // Every key, value and hash part is read and written as a plain string, because the
        // default serializer is set before initialization.
        StringRedisTemplate stringRedisTemplate = new StringRedisTemplate();
        stringRedisTemplate.setDefaultSerializer(new StringRedisSerializer());
        stringRedisTemplate.setConnectionFactory(redisConnectionFactory);
        // The template is created outside a Spring container, so its initialization callback must
        // be run by hand before the template is used.
        stringRedisTemplate.afterPropertiesSet();
        return stringRedisTemplate;
    }

    private static JedisConnectionFactory buildSentinelJedisConnectionFactory(RedisConfig redisConfig) {
        if (StringUtils.isBlank(redisConfig.getNodes())) {
            return null;
        }
        RedisSentinelConfiguration sentinelConfiguration = new RedisSentinelConfiguration();
        // The master name is passed through unchecked.
        sentinelConfiguration.setMaster(redisConfig.getMaster());
        // Splits "host:port" entries on commas. Blank entries are dropped and a missing or
        // non-numeric port falls back to 6379, e.g. "a:26379, ,b:x,a:26379" gives a:26379 and
        // b:6379, with the repeat removed by distinct().
        final List<RedisNode> redisNodes = Stream.of(redisConfig.getNodes())
            .filter(StringUtils::isNotBlank).map(s -> s.split(","))
            .flatMap(Arrays::stream).filter(StringUtils::isNotBlank).map(s -> s.split(":"))
            .map(a -> new RedisNode(a[0], NumberUtils.toInt(a.length > 1 ? a[1] : null, 6379))).distinct().collect(Collectors.toList());
        sentinelConfiguration.setSentinels(redisNodes);
        if (StringUtils.isNotBlank(redisConfig.getPassword())) {
            sentinelConfiguration.setPassword(redisConfig.getPassword());
        }
        // The database is applied only when set; otherwise the configuration's default stays.
        if (null != redisConfig.getDatabase()) {
            sentinelConfiguration.setDatabase(redisConfig.getDatabase());
        }
        JedisConnectionFactory jedisConnectionFactory = new JedisConnectionFactory(sentinelConfiguration);
        // Runs the factory's initialization callback, which a Spring container would otherwise
        // invoke, so connections can be obtained from it.
        jedisConnectionFactory.afterPropertiesSet();
        return jedisConnectionFactory;
    }

    /**
     * Uses the same host:port parsing as the sentinel variant. Only the password is applied, and
     * no database index is set in cluster mode.
     */
    private static JedisConnectionFactory buildClusterJedisConnectionFactory(RedisConfig redisConfig) {
        if (StringUtils.isBlank(redisConfig.getClusterNodes())) {
            return null;
        }
        final List<RedisNode> redisNodes = Stream.of(redisConfig.getClusterNodes())
            .filter(StringUtils::isNotBlank).map(s -> s.split(","))
            .flatMap(Arrays::stream).filter(StringUtils::isNotBlank).map(s -> s.split(":"))
            .map(a -> new RedisNode(a[0], NumberUtils.toInt(a.length > 1 ? a[1] : null, 6379))).distinct().collect(Collectors.toList());
        RedisClusterConfiguration configuration = new RedisClusterConfiguration();
        configuration.setClusterNodes(redisNodes);
        if (StringUtils.isNotBlank(redisConfig.getPassword())) {
            configuration.setPassword(redisConfig.getPassword());
        }
        JedisConnectionFactory jedisConnectionFactory = new JedisConnectionFactory(configuration);
        jedisConnectionFactory.afterPropertiesSet();
        return jedisConnectionFactory;
    }

    /**
     * Each field left null or blank keeps the RedisStandaloneConfiguration default, so an empty
     * config connects with the library's default host and port.
     */
    private static JedisConnectionFactory buildStandaloneJedisConnectionFactory(RedisConfig redisConfig) {
        RedisStandaloneConfiguration configuration = new RedisStandaloneConfiguration();
        if (StringUtils.isNotBlank(redisConfig.getHost())) {
            configuration.setHostName(redisConfig.getHost());
        }
        if (null != redisConfig.getPort()) {
            configuration.setPort(redisConfig.getPort());
        }
        if (StringUtils.isNotBlank(redisConfig.getPassword())) {
            configuration.setPassword(redisConfig.getPassword());
        }
        if (null != redisConfig.getDatabase()) {
            configuration.setDatabase(redisConfig.getDatabase());
        }
        JedisConnectionFactory jedisConnectionFactory = new JedisConnectionFactory(configuration);
        jedisConnectionFactory.afterPropertiesSet();
        return jedisConnectionFactory;
    }

}
