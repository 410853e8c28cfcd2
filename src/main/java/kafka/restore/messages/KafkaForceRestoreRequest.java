/*
 * Adds an offset range and a content hash to the base request. SchedulerUtilTest expects them
 * posted to the restore endpoint as log_start_offset, log_end_offset and content_hash.
 */
package kafka.restore.messages;

import kafka.restore.configmap.NodeConfig;

public class KafkaForceRestoreRequest extends KafkaRequest {
    private final long logStartOffset;
    private final long logEndOffset;
    /**
     * Stored as given. RestoreExample passes the hex of Arrays.hashCode of the fetched file's
     * bytes.
     */
    private final String contentHash;

    public KafkaForceRestoreRequest(NodeConfig broker, String topic, int partition, long logStartOffset, long logEndOffset, String contentHash) {
        super(broker, topic, partition);
        this.logStartOffset = logStartOffset;
        this.logEndOffset = logEndOffset;
        this.contentHash = contentHash;
    }

    public long getLogStartOffset() {
        return this.logStartOffset;
    }

    public long getLogEndOffset() {
        return this.logEndOffset;
    }

    public String getContentHash() {
        return this.contentHash;
    }
}
