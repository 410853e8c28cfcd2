/*
 * Restores the partitions of one topic through a broker's internal restore REST server and prints
 * the restore's metrics. Run: java -cp "target/classes:target/dependency/*" examples/RestoreExample.java HOST PORT TOPIC PARTITIONS
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import kafka.restore.RestoreConfig;
import kafka.restore.RestoreMetricsManager;
import kafka.restore.configmap.NodeConfig;
import kafka.restore.messages.KafkaFenceRequest;
import kafka.restore.messages.KafkaFetchFtpsRequest;
import kafka.restore.messages.KafkaForceRestoreRequest;
import kafka.restore.messages.KafkaRequest;
import kafka.restore.messages.KafkaUnfreezeRequest;
import kafka.restore.messages.KafkaValidateLogRangeRequest;
import kafka.restore.schedulers.SchedulerUtil;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.kafka.common.metrics.Metrics;

public class RestoreExample {
    public static void main(String[] args) throws Exception {
        NodeConfig broker = new NodeConfig(args[0]);
        // The port is a static read when each request is built, so it must be set before the first
        // request below is created.
        RestoreConfig.kafkaInternalRestServerPort = Integer.parseInt(args[1]);
        String topic = args[2];
        int partitions = Integer.parseInt(args[3]);
        Path dir = Files.createDirectories(Path.of("target", "ftps"));

        Metrics metrics = new Metrics();
        RestoreMetricsManager manager = new RestoreMetricsManager(metrics, "example-cluster");
        manager.record(RestoreMetricsManager.RESTORE_STARTED, 1L);
        // Record sets a gauge and update adds to it, as RestoreMetricsManagerTest checks. With 3
        // partitions, waiting starts at 3, and each pass moves one partition from waiting to in
        // progress and then to completed, ending at 0, 0 and 3.
        manager.record(RestoreMetricsManager.RESTORE_PARTITIONS_WAITING_COUNT, partitions);
        // Starts the timed span that endRestoreRecord closes. Because the failed-partition count
        // is never recorded here, RestoreMetricsManagerTest's cases say the end should count as a
        // success.
        manager.startRestoreRecord();
        try (CloseableHttpClient client = SchedulerUtil.buildHttpClient(new PoolingHttpClientConnectionManager())) {
            for (int partition = 0; partition < partitions; partition++) {
                manager.update(RestoreMetricsManager.RESTORE_PARTITIONS_WAITING_COUNT, -1L);
                manager.update(RestoreMetricsManager.RESTORE_PARTITIONS_IN_PROGRESS_COUNT, 1L);
                // The client built above retries any non-200 answer and throws IOException after
                // the third attempt. Any failing step therefore leaves main before
                // endRestoreRecord runs.
                send(client, new KafkaFenceRequest(broker, topic, partition));
                // The offset range 0 to 100 checked here is the same range that the force-restore
                // request below sends.
                send(client, new KafkaValidateLogRangeRequest(broker, topic, partition, 0L, 100L));

                long start = System.currentTimeMillis();
                Path file = dir.resolve(topic + "-" + partition + ".ftps");
                // The try-with-resources closes the response once its body is written to the file.
                try (CloseableHttpResponse response = client.execute(SchedulerUtil.buildKafkaHttpRequest(new KafkaFetchFtpsRequest(broker, topic, partition)))) {
                    SchedulerUtil.saveHttpResponseToFile(response, file.toString());
                }
                // The timing covers only the fetch request and the file write, not the read-back
                // below.
                manager.restoreFetchFtpsMs().record(System.currentTimeMillis() - start);
                // The file is read back to get the byte count and the content hash.
                byte[] ftps = Files.readAllBytes(file);
                manager.update(RestoreMetricsManager.RESTORE_FILES_SUCCESS, 1L);
                manager.update(RestoreMetricsManager.RESTORE_BYTES_SUCCESS, ftps.length);
                System.out.println("saved " + file);

                // The hash is Arrays.hashCode printed as unsigned hex. An empty file gives
                // hashCode 1, so the hash is "1". A negative hash prints as eight hex digits.
                send(client, new KafkaForceRestoreRequest(broker, topic, partition, 0L, 100L, Integer.toHexString(Arrays.hashCode(ftps))));
                send(client, new KafkaUnfreezeRequest(broker, topic, partition));
                manager.update(RestoreMetricsManager.RESTORE_PARTITIONS_IN_PROGRESS_COUNT, -1L);
                manager.update(RestoreMetricsManager.RESTORE_PARTITIONS_COMPLETED_COUNT, 1L);
            }
        }
        manager.endRestoreRecord();
        // The registry also holds metrics outside this group, so only KafkaRestore ones are
        // printed.
        metrics.metrics().forEach((name, metric) -> {
            if (name.group().equals("KafkaRestore")) {
                System.out.println(name.name() + " = " + metric.metricValue());
            }
        });
        metrics.close();
    }

    /**
     * The response is closed at once and its body discarded, which releases the pooled connection
     * before the next request.
     */
    private static void send(CloseableHttpClient client, KafkaRequest request) throws Exception {
        client.execute(SchedulerUtil.buildKafkaHttpRequest(request)).close();
    }
}
