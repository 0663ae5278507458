package io.miroren.jmeter.tool.redis.domain;

/**
 * A message group and topic; MessageUtil joins them into a stream key.
 */
public enum GroupTopicEnum {
    /**
     * DEFAULT gives the stream key "default:message", as MessageUtilTest checks.
     */
    DEFAULT("default", "message");

    private final String group;
    private final String topic;

    GroupTopicEnum(String group, String topic) {
        this.group = group;
        this.topic = topic;
    }

    public String getGroup() {
        return group;
    }

    public String getTopic() {
        return topic;
    }
}
