package kafka.restore.messages;

import kafka.restore.configmap.NodeConfig;

/*
 * Base of all restore requests sent to a broker for one topic partition.
 * */
public abstract class KafkaRequest {
    private final NodeConfig broker;
    private final String topic;
    private final int partition;

    public KafkaRequest(NodeConfig broker, String topic, int partition) {
        this.broker = broker;
        this.topic = topic;
        this.partition = partition;
    }

    public NodeConfig getBroker() {
        return this.broker;
    }

    public String getTopic() {
        return this.topic;
    }

    public int getPartition() {
        return this.partition;
    }
}
