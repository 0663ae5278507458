/*
 * Turns the Kafka record that DataSet stored in thread variables into a JMeter sample result.
 * sample reads the verification flag, the record fields and the numbered headers using the
 * configured prefix and suffix. It serialises the fields as a JSON object for the body and joins
 * the headers into colon-separated lines for the response headers. Any failure yields an
 * unsuccessful result with code 500 and a body carrying the exception message. DataSet must run
 * its iteration step in the same thread before this sampler.
 */
package io.miroren.jmeter.plugins.kafka.dataset;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

import org.apache.jmeter.gui.GUIMenuSortOrder;
import org.apache.jmeter.gui.TestElementMetadata;
import org.apache.jmeter.samplers.AbstractSampler;
import org.apache.jmeter.samplers.Entry;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.testbeans.TestBean;
import org.apache.jmeter.threads.JMeterContext;
import org.apache.jmeter.threads.JMeterVariables;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@GUIMenuSortOrder(1)
@TestElementMetadata(labelResource = "displayName")
public class Sampler extends AbstractSampler implements TestBean {
    private static final Logger log = LoggerFactory.getLogger(Sampler.class);

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * These must match the DataSet prefix and suffix; otherwise every lookup misses and the sample
     * fails at the verification check.
     */
    private transient String prefix;
    private transient String suffix;


    public Sampler() {
    }


    /**
     * Timing spans everything between sampleStart and sampleEnd, including the variable reads and
     * the JSON serialisation.
     */
    @Override
    public SampleResult sample(final Entry e) {
        String responseHeader = "";
        String responseData;
        final SampleResult result = new SampleResult();
        result.sampleStart();
        result.setSampleLabel(getName());
        try {
            final JMeterContext context = getThreadContext();
            final JMeterVariables threadVars = context.getVariables();
            LinkedHashMap<String, Object> resultBody = new LinkedHashMap<>(), resultHeader = new LinkedHashMap<>();
            // A missing flag means no record has been stored for this thread yet. Any value other
            // than true is echoed in the failure message.
            final String verification = threadVars.get(prefix + "verification" + suffix);
            if (verification == null) {
                throw new NullPointerException("kafka数据集未返回内容");
            }
            if (!Boolean.TRUE.toString().equals(verification)) {
                throw new NullPointerException("kafka数据集内容校验失败:" + verification);
            }

            final String key = threadVars.get(prefix + "key" + suffix);
            final String value = threadVars.get(prefix + "value" + suffix);
            final String topic = threadVars.get(prefix + "topic" + suffix);
            final String offset = threadVars.get(prefix + "offset" + suffix);
            final String partition = threadVars.get(prefix + "partition" + suffix);
            // If header_size is absent, parseInt receives null and throws NumberFormatException,
            // which lands in the generic Exception branch.
            final int headerSize = Integer.parseInt(threadVars.get(prefix + "header_size" + suffix));
            // LinkedHashMap keeps insertion order, so the JSON lists key, value, topic, offset and
            // partition in that order. Offset and partition appear as strings because they are
            // read as text.
            resultBody.put("key", key);
            resultBody.put("value", value);
            resultBody.put("topic", topic);
            resultBody.put("offset", offset);
            resultBody.put("partition", partition);
            for (int i = 0; i < headerSize; i++) {
                final String headerKey = threadVars.get(prefix + "header_key_" + i + suffix);
                final String headerValue = threadVars.get(prefix + "header_value_" + i + suffix);
                // Header keys can repeat, and a later header with the same key overwrites the
                // earlier value, so fewer lines than header_size may appear.
                resultHeader.put(headerKey, headerValue);
            }
            final StringBuilder responseHeaderBuilder = new StringBuilder();
            // Each header becomes key:value plus a newline. With headers a=1 and b=2, the result
            // after trimming is a:1, a line break, then b:2.
            resultHeader.forEach((k, v) -> {
                responseHeaderBuilder.append(k).append(":").append(v).append("\n");
            });
            responseHeader = responseHeaderBuilder.toString();
            // drop the trailing line break
            if (responseHeader.length() > 0) {
                responseHeader = responseHeader.substring(0, responseHeader.length() - 1);
            }
            responseData = OBJECT_MAPPER.writeValueAsString(resultBody);
            result.setResponseOK();
        } catch (JsonProcessingException ex) {
            log.error("kafka数据集采样器错误JSON序列化错误", ex);
            result.setSuccessful(false);
            result.setResponseMessage(ex.getMessage());
            responseData = "{\"success\":false,\"message\":" + ex.getMessage() + "}";
            result.setResponseCode(Integer.toString(500));
        } catch (NullPointerException ex) {
            log.warn("kafka数据集采样器错误:{}", ex.getMessage());
            result.setSuccessful(false);
            result.setResponseMessage(ex.getMessage());
            responseData = "{\"success\":false,\"message\":" + ex.getMessage() + "}";
            result.setResponseCode(Integer.toString(500));
        } catch (Exception ex) {
            log.error("kafka数据集采样器错误", ex);
            result.setSuccessful(false);
            result.setResponseMessage(ex.getMessage());
            responseData = "{\"success\":false,\"message\":" + ex.getMessage() + "}";
            result.setResponseCode(Integer.toString(500));
        }
        log.info("data:{}", responseData);
        result.setDataType(SampleResult.TEXT);
        result.setContentType("application/json");
        result.setResponseHeaders(responseHeader);
        result.setSamplerData(prefix + "xxx" + suffix);
        // Header and body sizes are UTF-8 byte counts, so a multi-byte character adds more than
        // one.
        result.setHeadersSize(responseHeader.getBytes(StandardCharsets.UTF_8).length);
        result.setResponseData(responseData, StandardCharsets.UTF_8.toString());
        result.setBodySize(Long.valueOf(responseData.getBytes(StandardCharsets.UTF_8).length));
        result.sampleEnd();
        return result;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }
}
