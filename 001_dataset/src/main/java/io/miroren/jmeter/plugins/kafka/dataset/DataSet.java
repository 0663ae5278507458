/*
 * Feeds each JMeter loop iteration with one Kafka record. At test start the bean properties are
 * pushed into the consumer that Server.example returns for the client id, and init is called on
 * it. Each iteration then calls consume through the same client-id lookup and copies the record's
 * topic, key, value, offset, partition and headers into thread variables named prefix + field +
 * suffix. At test end Server.close is called with the client id. These variables are the only link
 * to Sampler, which reads them back under the same naming.
 */
package io.miroren.jmeter.plugins.kafka.dataset;

import io.miroren.jmeter.plugins.kafka.dataset.consumer.Example;
import io.miroren.jmeter.plugins.kafka.dataset.consumer.Server;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.apache.jmeter.config.ConfigTestElement;
import org.apache.jmeter.engine.event.LoopIterationEvent;
import org.apache.jmeter.engine.event.LoopIterationListener;
import org.apache.jmeter.engine.util.NoConfigMerge;
import org.apache.jmeter.gui.GUIMenuSortOrder;
import org.apache.jmeter.gui.TestElementMetadata;
import org.apache.jmeter.testbeans.TestBean;
import org.apache.jmeter.testelement.TestStateListener;
import org.apache.jmeter.threads.JMeterContext;
import org.apache.jmeter.threads.JMeterVariables;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TestStateListener ties the consumer's lifetime to the test, and LoopIterationListener fetches a
 * record per iteration. NoConfigMerge keeps JMeter from merging this element's properties into the
 * samplers it configures.
 */
@GUIMenuSortOrder(1)
@TestElementMetadata(labelResource = "displayName")
public class DataSet extends ConfigTestElement implements TestBean, LoopIterationListener, TestStateListener,
        NoConfigMerge {
    private static final Logger log = LoggerFactory.getLogger(DataSet.class);


    /**
     * JMeter fills these bean properties from the fields described in DataSetBeanInfo, and
     * initConsumer passes them to the consumer unchanged.
     */
    private transient String bootstrapServers;
    private transient String groupId;
    private transient String topic;
    private transient String autoOffsetReset;
    private transient String keyDeserializer;
    private transient String valueDeserializer;
    private transient Integer queueSize;
    private transient Integer queuePollTimeOut;
    private transient Integer consumerPollTimeOut;
    private transient Integer socketTimeOut;
    /**
     * Unlike its siblings this field is not transient, so it is included in Java serialization of
     * the element. It is the identity passed to Server for init, consume and close, so data sets
     * sharing a client id pass the same identity.
     */
    private String clientId;

    /**
     * These wrap every variable name written in iterationStart. For example, prefix
     * kafka-data_set- with an empty suffix gives kafka-data_set-value, and Sampler must use the
     * same pair.
     */
    private transient String prefix;
    private transient String suffix;


    public DataSet() {
    }


    /**
     * Runs before each iteration of a thread and fetches one record. If consume returns null
     * nothing is written, so the thread keeps whatever an earlier iteration stored. Any exception
     * is logged and swallowed, so the iteration still runs.
     */
    @Override
    public void iterationStart(final LoopIterationEvent iterEvent) {
        try {
            JMeterContext context = getThreadContext();
            final JMeterVariables threadVars = context.getVariables();
            final ConsumerRecord<String, String> consumerRecord = getConsumer().consume();
            if (consumerRecord != null) {
                // fixed extra headers added to every consumed record
                consumerRecord.headers().add(new RecordHeader("a", "1".getBytes(StandardCharsets.UTF_8)));
                consumerRecord.headers().add(new RecordHeader("b", "2".getBytes(StandardCharsets.UTF_8)));
                // The flag is written as the string true, and Sampler refuses to build a response
                // unless it finds exactly that string.
                threadVars.put(getPrefix() + "verification" + getSuffix(), Boolean.TRUE.toString());
                threadVars.put(getPrefix() + "topic" + getSuffix(), consumerRecord.topic());
                threadVars.put(getPrefix() + "key" + getSuffix(), consumerRecord.key());
                threadVars.put(getPrefix() + "value" + getSuffix(), consumerRecord.value());
                // Offset and partition are turned into text because JMeter variables hold strings.
                threadVars.put(getPrefix() + "offset" + getSuffix(), String.valueOf(consumerRecord.offset()));
                threadVars.put(getPrefix() + "partition" + getSuffix(), String.valueOf(consumerRecord.partition()));
                // Headers are numbered from zero in iteration order, including the two added
                // above. A record arriving with one header yields header_key_0 through
                // header_key_2 and a header_size of 3.
                final Iterator<Header> iterator = consumerRecord.headers().iterator();
                int headerLength = 0;
                while (iterator.hasNext()) {
                    final Header header = iterator.next();
                    threadVars.put(getPrefix() + "header_key_" + headerLength + getSuffix(), header.key());
                    // Bytes are decoded as UTF-8, the charset used to build the extra headers.
                    threadVars.put(getPrefix() + "header_value_" + headerLength + getSuffix(),
                            new String(header.value(), StandardCharsets.UTF_8));
                    headerLength++;
                }
                // header_size tells Sampler how many numbered key/value pairs to read back.
                threadVars.put(getPrefix() + "header_size" + getSuffix(), String.valueOf(headerLength));
            }
        } catch (Exception e) {
            log.error("kafka数据集 获取数据失败", e);
        }
    }

    /**
     * Configures and starts the consumer registered under clientId.
     */
    private void initConsumer() {
        // Failures are only logged, so the test still starts and later consume calls meet whatever
        // state the consumer was left in.
        try {
            getConsumer()
                    .setBootstrapServers(getBootstrapServers())
                    .setGroupId(getGroupId())
                    .setTopic(getTopic())
                    .setAutoOffsetReset(getAutoOffsetReset())
                    .setQueueSize(getQueueSize())
                    .setQueuePollTimeOut(getQueuePollTimeOut())
                    .setConsumerPollTimeOut(getConsumerPollTimeOut())
                    .setSocketTimeOut(getSocketTimeOut())
                    .setKeyDeserializer(getKeyDeserializer())
                    .setValueDeserializer(getValueDeserializer())
                    .init();
        } catch (Exception e) {
            log.error("kafka数据集初始化失败", e);
        }
    }

    /**
     * Closes the consumer under the client id. testStarted must have run first so that iterations
     * find an initialised consumer.
     */
    @Override
    public void testEnded() {
        closeConsumer();
        log.info("结束了");
    }

    @Override
    public void testStarted() {
        initConsumer();
        log.info("开始了");
    }

    /**
     * The remote-host variants delegate, so distributed runs take the same start and end path.
     */
    @Override
    public void testEnded(String host) {
        testEnded();
    }

    @Override
    public void testStarted(String host) {
        testStarted();
    }


    /**
     * No field holds the consumer; every call goes back through Server with the client id, so
     * init, consume and close all use the same identity.
     */
    private Example getConsumer() {
        return Server.example(getIdentity());
    }

    private void closeConsumer() {
        Server.close(getIdentity());
    }

    /**
     * The identity is just the client id, so changing it here changes which consumer every method
     * reaches.
     */
    private String getIdentity() {
        return getClientId();
    }


    public void setBootstrapServers(String bootstrapServers) {
        this.bootstrapServers = bootstrapServers;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setAutoOffsetReset(String autoOffsetReset) {
        this.autoOffsetReset = autoOffsetReset;
    }

    public void setKeyDeserializer(String keyDeserializer) {
        this.keyDeserializer = keyDeserializer;
    }

    public void setValueDeserializer(String valueDeserializer) {
        this.valueDeserializer = valueDeserializer;
    }

    public void setQueueSize(Integer queueSize) {
        this.queueSize = queueSize;
    }

    public void setQueuePollTimeOut(Integer queuePollTimeOut) {
        this.queuePollTimeOut = queuePollTimeOut;
    }

    public void setConsumerPollTimeOut(Integer consumerPollTimeOut) {
        this.consumerPollTimeOut = consumerPollTimeOut;
    }

    public void setSocketTimeOut(Integer socketTimeOut) {
        this.socketTimeOut = socketTimeOut;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getBootstrapServers() {
        return bootstrapServers;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getTopic() {
        return topic;
    }

    public String getAutoOffsetReset() {
        return autoOffsetReset;
    }

    public String getKeyDeserializer() {
        return keyDeserializer;
    }

    public String getValueDeserializer() {
        return valueDeserializer;
    }

    public Integer getQueueSize() {
        return queueSize;
    }

    public Integer getQueuePollTimeOut() {
        return queuePollTimeOut;
    }

    public Integer getConsumerPollTimeOut() {
        return consumerPollTimeOut;
    }

    public Integer getSocketTimeOut() {
        return socketTimeOut;
    }

    public String getClientId() {
        return clientId;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }
}
