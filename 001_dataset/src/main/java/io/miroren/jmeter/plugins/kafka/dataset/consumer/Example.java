package io.miroren.jmeter.plugins.kafka.dataset.consumer;

import java.time.Duration;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.errors.InterruptException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One Kafka consumer whose background loop polls records into a bounded queue, from which JMeter
 * threads take them one at a time. The KafkaConsumer is used from that loop thread only.
 */
public class Example {
    private static final Logger log = LoggerFactory.getLogger(Example.class);

    private String bootstrapServers;
    private String groupId;
    private String topic;
    private String autoOffsetReset;
    private String keyDeserializer;
    private String valueDeserializer;
    private Integer queueSize;
    /**
     * Milliseconds, like the two timeouts below.
     */
    private Integer queuePollTimeOut;
    private Integer consumerPollTimeOut;
    private Integer socketTimeOut;

    private KafkaConsumer<String, String> consumer;
    private BlockingQueue<ConsumerRecord<String, String>> queue;
    private Thread loop;

    /**
     * Builds the consumer and starts the loop; on a started consumer it starts nothing new.
     */
    public synchronized void init() {
        // A second init() would open another consumer and a second loop, so a started instance
        // keeps the one it has.
        if (loop != null) {
            return;
        }
        final Properties props = new Properties();
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        props.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, autoOffsetReset);
        props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, keyDeserializer);
        props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, valueDeserializer);
        props.put(ConsumerConfig.SOCKET_CONNECTION_SETUP_TIMEOUT_MS_CONFIG, socketTimeOut);
        consumer = new KafkaConsumer<>(props);
        // queueSize caps how many polled records wait untaken; null fails on unboxing, and a size
        // below 1 is rejected by the queue.
        queue = new LinkedBlockingQueue<>(queueSize);
        // DataSetTest looks for threads named with the "kafka-dataset-" prefix to check that the
        // loop has ended.
        loop = new Thread(this::run, "kafka-dataset-" + topic);
        loop.start();
    }

    private void run() {
        try {
            // Subscribing here rather than in init() keeps every consumer call on the loop thread.
            consumer.subscribe(Collections.singletonList(topic));
            // close() stops the loop by interrupting it
            while (!Thread.currentThread().isInterrupted()) {
                for (final ConsumerRecord<String, String> consumerRecord
                        : consumer.poll(Duration.ofMillis(consumerPollTimeOut))) {
                    // waits while the queue is full, so no record is dropped
                    queue.put(consumerRecord);
                }
            }
        } catch (InterruptException | InterruptedException e) {
            log.debug("kafka消费者停止");
        } catch (Exception e) {
            log.error("kafka消费者拉取数据失败", e);
        } finally {
            // clear the interrupt so that close() can finish
            Thread.interrupted();
            // The consumer is closed on the loop thread however the loop ends, so close() only
            // interrupts and joins.
            consumer.close();
        }
    }

    /**
     * Takes one queued record, waiting at most queuePollTimeOut ms; null when none came.
     */
    public ConsumerRecord<String, String> consume() throws InterruptedException {
        return queue.poll(queuePollTimeOut, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the loop, which closes the consumer, and waits for it to end.
     */
    public synchronized void close() {
        if (loop == null) {
            return;
        }
        // ends a wait in poll() as well as in put()
        loop.interrupt();
        try {
            // There is no time limit here, so close() returns only once consumer.close() has
            // finished.
            loop.join();
        } catch (InterruptedException e) {
            // Keeps the caller's interrupt flag set.
            Thread.currentThread().interrupt();
        }
        // Once loop is null, init() on this instance would build a fresh consumer and loop.
        loop = null;
    }

    public Example setBootstrapServers(String bootstrapServers) {
        this.bootstrapServers = bootstrapServers;
        return this;
    }

    public Example setGroupId(String groupId) {
        this.groupId = groupId;
        return this;
    }

    public Example setTopic(String topic) {
        this.topic = topic;
        return this;
    }

    public Example setAutoOffsetReset(String autoOffsetReset) {
        this.autoOffsetReset = autoOffsetReset;
        return this;
    }

    public Example setKeyDeserializer(String keyDeserializer) {
        this.keyDeserializer = keyDeserializer;
        return this;
    }

    public Example setValueDeserializer(String valueDeserializer) {
        this.valueDeserializer = valueDeserializer;
        return this;
    }

    public Example setQueueSize(Integer queueSize) {
        this.queueSize = queueSize;
        return this;
    }

    public Example setQueuePollTimeOut(Integer queuePollTimeOut) {
        this.queuePollTimeOut = queuePollTimeOut;
        return this;
    }

    public Example setConsumerPollTimeOut(Integer consumerPollTimeOut) {
        this.consumerPollTimeOut = consumerPollTimeOut;
        return this;
    }

    public Example setSocketTimeOut(Integer socketTimeOut) {
        this.socketTimeOut = socketTimeOut;
        return this;
    }
}
