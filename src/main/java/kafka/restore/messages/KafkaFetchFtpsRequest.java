/*
 * A request carrying only broker, topic and partition, posted to the ftps endpoint.
 */
package kafka.restore.messages;

import kafka.restore.configmap.NodeConfig;

public class KafkaFetchFtpsRequest extends KafkaRequest {
    public KafkaFetchFtpsRequest(NodeConfig broker, String topic, int partition) {
        super(broker, topic, partition);
    }
}
