/*
 * A request carrying only broker, topic and partition, posted to the unfreeze endpoint.
 */
package kafka.restore.messages;

import kafka.restore.configmap.NodeConfig;

public class KafkaUnfreezeRequest extends KafkaRequest {
    public KafkaUnfreezeRequest(NodeConfig broker, String topic, int partition) {
        super(broker, topic, partition);
    }
}
