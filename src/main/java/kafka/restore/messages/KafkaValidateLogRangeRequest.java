/*
 * Adds a start and end offset to the base request. SchedulerUtilTest expects both posted, as
 * quoted strings named log_start_offset and log_end_offset, to the validate-log-range endpoint.
 */
package kafka.restore.messages;

import kafka.restore.configmap.NodeConfig;

public class KafkaValidateLogRangeRequest extends KafkaRequest {
    private final long logStartOffset;
    private final long logEndOffset;

    public KafkaValidateLogRangeRequest(NodeConfig broker, String topic, int partition, long logStartOffset, long logEndOffset) {
        super(broker, topic, partition);
        this.logStartOffset = logStartOffset;
        this.logEndOffset = logEndOffset;
    }

    public long getLogStartOffset() {
        return this.logStartOffset;
    }

    public long getLogEndOffset() {
        return this.logEndOffset;
    }
}
