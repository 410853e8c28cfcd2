package kafka.restore.configmap;

/*
 * A broker node that a restore sends its requests to.
 * */
public class NodeConfig {
    private final String host;

    public NodeConfig(String host) {
        this.host = host;
    }

    public String getHost() {
        return this.host;
    }
}
