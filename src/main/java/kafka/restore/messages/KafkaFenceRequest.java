/*
 * A request carrying only broker, topic and partition, posted to the fence endpoint.
 */
package kafka.restore.messages;

import kafka.restore.configmap.NodeConfig;

public class KafkaFenceRequest extends KafkaRequest {
    public KafkaFenceRequest(NodeConfig broker, String topic, int partition) {
        super(broker, topic, partition);
    }
}
