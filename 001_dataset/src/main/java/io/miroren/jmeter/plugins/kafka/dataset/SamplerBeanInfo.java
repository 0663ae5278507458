/*
 * Declares the sampler's prefix and suffix in one group with the same defaults as DataSetBeanInfo,
 * so both elements agree on variable names from the start. Both properties are required and taken
 * literally, without expression evaluation.
 */
package io.miroren.jmeter.plugins.kafka.dataset;

import java.beans.PropertyDescriptor;

import org.apache.jmeter.testbeans.BeanInfoSupport;

public class SamplerBeanInfo extends BeanInfoSupport {
    private static final String PREFIX = "prefix";
    private static final String SUFFIX = "suffix";


    public SamplerBeanInfo() {
        super(Sampler.class);
        createPropertyGroup("fix", new String[]{
                PREFIX,
                SUFFIX,
        });

        final PropertyDescriptor prefix = property(PREFIX);
        prefix.setValue(NOT_UNDEFINED, Boolean.TRUE);
        prefix.setValue(DEFAULT, "kafka-data_set-");
        prefix.setValue(NOT_EXPRESSION, Boolean.TRUE);

        final PropertyDescriptor suffix = property(SUFFIX);
        suffix.setValue(NOT_UNDEFINED, Boolean.TRUE);
        suffix.setValue(DEFAULT, "");
        suffix.setValue(NOT_EXPRESSION, Boolean.TRUE);
    }
}
