/*
 * Mutable bean of Redis settings, every field nullable, with no checks in its setters.
 */
package io.miroren.jmeter.tool.redis;

import java.util.Objects;

/**
 * Connection settings read by RedisUtil. Cluster nodes win over sentinel nodes, which win over
 * host and port. Equal configs share one connection factory, so equals and hashCode cover every
 * field.
 */
public class RedisConfig {

    private String host;
    private Integer port;
    private String password;
    private Integer database;
    /**
     * Sentinel master name.
     */
    private String master;
    /**
     * Sentinels as "host:port,host:port".
     */
    private String nodes;
    /**
     * Cluster nodes as "host:port,host:port".
     */
    private String clusterNodes;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Integer getDatabase() {
        return database;
    }

    public void setDatabase(Integer database) {
        this.database = database;
    }

    public String getMaster() {
        return master;
    }

    public void setMaster(String master) {
        this.master = master;
    }

    public String getNodes() {
        return nodes;
    }

    public void setNodes(String nodes) {
        this.nodes = nodes;
    }

    public String getClusterNodes() {
        return clusterNodes;
    }

    public void setClusterNodes(String clusterNodes) {
        this.clusterNodes = clusterNodes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof rather than a class comparison, so an instance of a subclass can equal a
        // plain RedisConfig.
        if (!(o instanceof RedisConfig)) {
            return false;
        }
        final RedisConfig that = (RedisConfig)o;
        // Objects.equals treats two nulls as equal, so two configs that leave, for example,
        // password and database unset still match.
        return Objects.equals(host, that.host) && Objects.equals(port, that.port)
            && Objects.equals(password, that.password) && Objects.equals(database, that.database)
            && Objects.equals(master, that.master) && Objects.equals(nodes, that.nodes)
            && Objects.equals(clusterNodes, that.clusterNodes);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal configs hash alike. Since
        // all of them can be set at any time, a config changed after it was used as a hash key
        // hashes differently, and a lookup by it would no longer find the earlier entry.
        return Objects.hash(host, port, password, database, master, nodes, clusterNodes);
    }
}
