/*
 * Runs DataSet and Sampler against an embedded single-broker Kafka cluster. The first test
 * publishes two records and sets up both elements as a test plan would. It then checks that each
 * loop iteration hands the next record to the sampler, and that ending the test stops the consumer
 * thread. The second test checks the sampler's failed result when nothing was delivered.
 */
package io.miroren.jmeter.plugins.kafka.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.jmeter.engine.event.LoopIterationEvent;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.testbeans.TestBeanHelper;
import org.apache.jmeter.testelement.TestElement;
import org.apache.jmeter.threads.JMeterContextService;
import org.apache.jmeter.threads.JMeterVariables;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

/**
 * Runs under a non-UTF-8 default charset (see the module's surefire argLine).
 */
class DataSetTest {
    private static final String TOPIC = "dataset-test";

    private static EmbeddedKafkaKraftBroker broker;

    @BeforeAll
    static void startBroker() {
        // One broker and one partition, so the two records land in partition 0 at offsets 0 and 1,
        // in send order, as the expected JSON requires.
        broker = new EmbeddedKafkaKraftBroker(1, 1, TOPIC);
        broker.afterPropertiesSet();
    }

    @AfterAll
    static void stopBroker() {
        broker.destroy();
    }

    @BeforeEach
    void newThreadVariables() {
        // The JMeter context is per thread, so fresh variables keep one test's record out of the
        // other whatever order JUnit picks.
        JMeterContextService.getContext().setVariables(new JMeterVariables());
    }

    @Test
    void samplerReportsEachRecordTheDataSetTakes() throws Exception {
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(Map.of("bootstrap.servers",
                broker.getBrokersAsString()), new StringSerializer(), new StringSerializer())) {
            final ProducerRecord<String, String> first = new ProducerRecord<>(TOPIC, "k1", "v1");
            // The header bytes are UTF-8, so the expected text at the assertion below holds only
            // if they are decoded as UTF-8 and not with the default charset.
            first.headers().add("h", "值é".getBytes(StandardCharsets.UTF_8));
            // get() blocks until the broker acknowledges, so both records are stored before the
            // consumer subscribes; autoOffsetReset earliest then lets the new group g read from
            // offset 0.
            producer.send(first).get();
            producer.send(new ProducerRecord<>(TOPIC, "k2", "v2")).get();
        }
        // as JMeter sets a TestBean: string properties from the plan, bound through the BeanInfo
        final DataSet dataSet = new DataSet();
        // queuePollTimeOut 10000 gives the first take up to ten seconds while the consumer joins
        // its group and fetches; queueSize 10 holds both records.
        Map.ofEntries(Map.entry("prefix", "kafka-data_set-"), Map.entry("suffix", ""),
                Map.entry("bootstrapServers", broker.getBrokersAsString()), Map.entry("groupId", "g"),
                Map.entry("topic", TOPIC), Map.entry("autoOffsetReset", "earliest"),
                Map.entry("keyDeserializer", "org.apache.kafka.common.serialization.StringDeserializer"),
                Map.entry("valueDeserializer", "org.apache.kafka.common.serialization.StringDeserializer"),
                Map.entry("queueSize", "10"), Map.entry("queuePollTimeOut", "10000"),
                Map.entry("consumerPollTimeOut", "100"), Map.entry("socketTimeOut", "3000"),
                Map.entry("clientId", "test")).forEach(dataSet::setProperty);
        TestBeanHelper.prepare(dataSet);
        final Sampler sampler = newSampler();

        dataSet.testStarted();
        dataSet.iterationStart(new LoopIterationEvent(dataSet, 1));
        SampleResult result = sampler.sample(null);
        assertTrue(result.isSuccessful());
        assertEquals("{\"key\":\"k1\",\"value\":\"v1\",\"topic\":\"" + TOPIC + "\",\"offset\":\"0\",\"partition\":\"0\"}",
                result.getResponseDataAsString());
        // The record's own header comes first; a:1 and b:2 also appear for the second record,
        // which was sent with no headers.
        assertEquals("h:值é\na:1\nb:2", result.getResponseHeaders());

        dataSet.iterationStart(new LoopIterationEvent(dataSet, 2));
        result = sampler.sample(null);
        assertEquals("{\"key\":\"k2\",\"value\":\"v2\",\"topic\":\"" + TOPIC + "\",\"offset\":\"1\",\"partition\":\"0\"}",
                result.getResponseDataAsString());
        assertEquals("a:1\nb:2", result.getResponseHeaders());
        dataSet.testEnded();

        // Example.init names the loop thread "kafka-dataset-" plus the topic, so no such thread
        // means the loop had ended by the time testEnded returned.
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("kafka-dataset-")), "the consumer loop is stopped");
    }

    @Test
    void samplerFailsWhenNoRecordWasDelivered() {
        // No DataSet has run an iteration on this thread's fresh variables.
        final SampleResult result = newSampler().sample(null);
        assertFalse(result.isSuccessful());
        assertEquals("500", result.getResponseCode());
    }

    private static Sampler newSampler() {
        final Sampler sampler = new Sampler();
        sampler.setProperty(TestElement.NAME, "sampler");
        sampler.setProperty("prefix", "kafka-data_set-");
        sampler.setProperty("suffix", "");
        TestBeanHelper.prepare(sampler);
        return sampler;
    }
}
