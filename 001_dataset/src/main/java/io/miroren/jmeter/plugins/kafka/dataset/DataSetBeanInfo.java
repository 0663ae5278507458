/*
 * Describes the DataSet bean properties for JMeter's generated editor. It sorts the fields into
 * four groups (fix, server, deserializer, other) and gives each one a default. Every property is
 * marked required and exempt from expression evaluation, so values are taken literally. The auto
 * offset reset field is further limited to a fixed list of choices.
 */
package io.miroren.jmeter.plugins.kafka.dataset;

import java.beans.PropertyDescriptor;

import org.apache.jmeter.testbeans.BeanInfoSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSetBeanInfo extends BeanInfoSupport {
    private static final Logger log = LoggerFactory.getLogger(DataSetBeanInfo.class);

    private static final String PREFIX = "prefix";
    private static final String SUFFIX = "suffix";

    private static final String BOOTSTRAP_SERVERS = "bootstrapServers";
    private static final String GROUP_ID = "groupId";
    private static final String TOPIC = "topic";
    private static final String KEY_DESERIALIZER = "keyDeserializer";
    private static final String VALUE_DESERIALIZER = "valueDeserializer";
    private static final String AUTO_OFFSET_RESET = "autoOffsetReset";
    private static final String QUEUE_SIZE = "queueSize";
    private static final String QUEUE_POLL_TIME_OUT = "queuePollTimeOut";
    private static final String CONSUMER_POLL_TIME_OUT = "consumerPollTimeOut";
    private static final String SOCKET_TIME_OUT = "socketTimeOut";
    private static final String CLIENT_ID = "clientId";

    /**
     * These are the choices for auto offset reset. The first entry is the default, and NOT_OTHER
     * below forbids anything outside this list.
     */
    private static final String[] AUTO_OFFSET_RESET_TAGS = {
            "latest",
            "earliest",
            "none",
    };


    public DataSetBeanInfo() {
        super(DataSet.class);
        // Each name listed in a group must match a getter/setter pair on DataSet, because TestBean
        // introspection binds properties by name.
        createPropertyGroup("fix", new String[]{
                PREFIX,
                SUFFIX,
        });

        createPropertyGroup("server", new String[]{
                BOOTSTRAP_SERVERS,
                GROUP_ID,
                TOPIC,
                AUTO_OFFSET_RESET
        });

        createPropertyGroup("deserializer", new String[]{
                KEY_DESERIALIZER,
                VALUE_DESERIALIZER
        });

        createPropertyGroup("other", new String[]{
                QUEUE_SIZE,
                QUEUE_POLL_TIME_OUT,
                CONSUMER_POLL_TIME_OUT,
                SOCKET_TIME_OUT,
                CLIENT_ID,
        });


        // NOT_UNDEFINED keeps the field from being left unset, DEFAULT supplies its initial value,
        // and NOT_EXPRESSION stops JMeter functions and variables in it from being evaluated. The
        // same three settings repeat for each property below.
        final PropertyDescriptor prefix = property(PREFIX);
        prefix.setValue(NOT_UNDEFINED, Boolean.TRUE);
        // This must stay identical to the prefix default in SamplerBeanInfo, or the sampler looks
        // up variable names the data set never wrote.
        prefix.setValue(DEFAULT, "kafka-data_set-");
        prefix.setValue(NOT_EXPRESSION, Boolean.TRUE);

        final PropertyDescriptor suffix = property(SUFFIX);
        suffix.setValue(NOT_UNDEFINED, Boolean.TRUE);
        // With an empty suffix, names end at the field, as in kafka-data_set-topic.
        suffix.setValue(DEFAULT, "");
        suffix.setValue(NOT_EXPRESSION, Boolean.TRUE);


        final PropertyDescriptor bootstrapServers = property(BOOTSTRAP_SERVERS);
        bootstrapServers.setValue(NOT_UNDEFINED, Boolean.TRUE);
        bootstrapServers.setValue(DEFAULT, "127.0.0.1:9092");
        bootstrapServers.setValue(NOT_EXPRESSION, Boolean.TRUE);

        final PropertyDescriptor groupId = property(GROUP_ID);
        groupId.setValue(NOT_UNDEFINED, Boolean.TRUE);
        groupId.setValue(DEFAULT, "group1");
        groupId.setValue(NOT_EXPRESSION, Boolean.TRUE);

        final PropertyDescriptor topic = property(TOPIC);
        topic.setValue(NOT_UNDEFINED, Boolean.TRUE);
        topic.setValue(DEFAULT, "test");
        topic.setValue(NOT_EXPRESSION, Boolean.TRUE);

        final PropertyDescriptor autoOffsetReset = property(AUTO_OFFSET_RESET);
        autoOffsetReset.setValue(NOT_UNDEFINED, Boolean.TRUE);
        autoOffsetReset.setValue(DEFAULT, AUTO_OFFSET_RESET_TAGS[0]);
        autoOffsetReset.setValue(NOT_EXPRESSION, Boolean.TRUE);
        // NOT_OTHER together with TAGS turns the field into a fixed drop-down of the three listed
        // values.
        autoOffsetReset.setValue(NOT_OTHER, Boolean.TRUE);
        autoOffsetReset.setValue(TAGS, AUTO_OFFSET_RESET_TAGS);


        final PropertyDescriptor keyDeserializer = property(KEY_DESERIALIZER);
        keyDeserializer.setValue(NOT_UNDEFINED, Boolean.TRUE);
        // Both deserializers default to Kafka's string deserializer, which matches the String key
        // and value that DataSet reads from each record.
        keyDeserializer.setValue(DEFAULT, "org.apache.kafka.common.serialization.StringDeserializer");
        keyDeserializer.setValue(NOT_EXPRESSION, Boolean.TRUE);

        final PropertyDescriptor valueDeserializer = property(VALUE_DESERIALIZER);
        valueDeserializer.setValue(NOT_UNDEFINED, Boolean.TRUE);
        valueDeserializer.setValue(DEFAULT, "org.apache.kafka.common.serialization.StringDeserializer");
        valueDeserializer.setValue(NOT_EXPRESSION, Boolean.TRUE);


        final PropertyDescriptor queueSize = property(QUEUE_SIZE);
        queueSize.setValue(NOT_UNDEFINED, Boolean.TRUE);
        // Numeric defaults are written as text even though the DataSet fields are Integer; queue
        // size and the three timeouts then go to the consumer unchanged.
        queueSize.setValue(DEFAULT, "1000");
        queueSize.setValue(NOT_EXPRESSION, Boolean.TRUE);

        final PropertyDescriptor queuePollTimeOut = property(QUEUE_POLL_TIME_OUT);
        queuePollTimeOut.setValue(NOT_UNDEFINED, Boolean.TRUE);
        queuePollTimeOut.setValue(DEFAULT, "3000");
        queuePollTimeOut.setValue(NOT_EXPRESSION, Boolean.TRUE);

        final PropertyDescriptor consumerPollTimeOut = property(CONSUMER_POLL_TIME_OUT);
        consumerPollTimeOut.setValue(NOT_UNDEFINED, Boolean.TRUE);
        consumerPollTimeOut.setValue(DEFAULT, "3000");
        consumerPollTimeOut.setValue(NOT_EXPRESSION, Boolean.TRUE);

        final PropertyDescriptor socketTimeOut = property(SOCKET_TIME_OUT);
        socketTimeOut.setValue(NOT_UNDEFINED, Boolean.TRUE);
        socketTimeOut.setValue(DEFAULT, "3000");
        socketTimeOut.setValue(NOT_EXPRESSION, Boolean.TRUE);

        final PropertyDescriptor clientId = property(CLIENT_ID);
        clientId.setValue(NOT_UNDEFINED, Boolean.TRUE);
        // Data sets that keep the default client id all pass the same identity to Server.
        clientId.setValue(DEFAULT, "default");
        clientId.setValue(NOT_EXPRESSION, Boolean.TRUE);
    }
}
