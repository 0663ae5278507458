package io.miroren.jmeter.tool.redis.domain;

/**
 * A message whose tag MessageUtil matches against a listener's tag patterns.
 */
public class TkMessage {

    /**
     * A blank tag reaches every listener whatever its patterns.
     */
    private String tag;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
