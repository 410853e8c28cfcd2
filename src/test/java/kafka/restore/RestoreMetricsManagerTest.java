/*
 * Checks RestoreMetricsManager against a real Metrics registry. It tests per-cluster registration,
 * that record sets and update adds to gauges, the percentiles of the three timing sensors, and how
 * endRestoreRecord picks success or failure and derives the byte rate. Each value is read back by
 * name, group KafkaRestore and tag restore_cluster.
 */
package kafka.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.apache.kafka.common.metrics.Metrics;
import org.junit.jupiter.api.Test;

public class RestoreMetricsManagerTest {
    private final Metrics metrics = new Metrics();
    /**
     * JUnit Jupiter makes a new test instance per method, so each test starts from a fresh
     * registry with zeroed gauges.
     */
    private final RestoreMetricsManager manager = new RestoreMetricsManager(metrics, "c1");

    private Object value(String name) {
        return metrics.metric(metrics.metricName(name, "KafkaRestore", Map.of("restore_cluster", "c1"))).metricValue();
    }

    @Test
    public void registersGaugesAndPercentilesPerCluster() {
        new RestoreMetricsManager(metrics, "c2");
        for (String cluster : new String[] {"c1", "c2"}) {
            long count = metrics.metrics().keySet().stream()
                    .filter(n -> n.group().equals("KafkaRestore") && cluster.equals(n.tags().get("restore_cluster")))
                    .count();
            // There are 15 gauges plus 3 sensors with 3 percentiles each, giving 24 per cluster.
            // Registering c2 must leave c1's count unchanged.
            assertEquals(15 + 3 * 3, count);
        }
    }

    @Test
    public void recordSetsAndUpdateAddsOnlyForKnownGauges() {
        manager.record(RestoreMetricsManager.RESTORE_FILES_SUCCESS, 5L);
        manager.update(RestoreMetricsManager.RESTORE_FILES_SUCCESS, 3L);
        assertEquals(8L, value(RestoreMetricsManager.RESTORE_FILES_SUCCESS));
        // A name that is not a gauge, whether a sensor name or an unknown one, throws instead of
        // being ignored.
        assertThrows(NullPointerException.class, () -> manager.record(RestoreMetricsManager.RESTORE_FETCH_FTPS_MS, 1L));
        assertThrows(NullPointerException.class, () -> manager.update("NoSuchGauge", 1L));
    }

    @Test
    public void sensorsReportPercentilesOfTheirOwnRecords() {
        manager.restoreObjectCopyMs().record(100);
        manager.restoreListVersionsMs().record(200);
        manager.restoreFetchFtpsMs().record(300);
        // Each sensor got one sample, so its percentiles sit near that value. The 1.0 tolerance
        // allows for percentile bucket rounding.
        assertEquals(100.0, (Double) value("RestoreObjectCopyMs50Percentile"), 1.0);
        assertEquals(200.0, (Double) value("RestoreListVersionsMs90Percentile"), 1.0);
        assertEquals(300.0, (Double) value("RestoreFetchFtpsMs99Percentile"), 1.0);
    }

    @Test
    public void endWithoutFailedPartitionsIsSuccessWithRatePerWholeSecond() throws InterruptedException {
        manager.record(RestoreMetricsManager.RESTORE_BYTES_SUCCESS, 10000L);
        manager.startRestoreRecord();
        assertEquals(1L, value(RestoreMetricsManager.RESTORE_IN_PROGRESS));
        // A sleep of slightly over 2 s counts as 2 whole seconds, giving 10000 / 2 = 5000. Without
        // truncation the result would be near 4992 and fail.
        Thread.sleep(2000L);
        manager.endRestoreRecord();
        assertEquals(0L, value(RestoreMetricsManager.RESTORE_IN_PROGRESS));
        assertEquals(1L, value(RestoreMetricsManager.RESTORE_END_WITH_SUCCESS));
        assertEquals(0L, value(RestoreMetricsManager.RESTORE_END_WITH_FAILURE));
        assertEquals(5000L, value(RestoreMetricsManager.RESTORE_OVERALL_RATE_BYTES_PER_SECOND));
    }

    @Test
    public void endWithFailedPartitionIsFailureWithBytesReset() {
        manager.record(RestoreMetricsManager.RESTORE_BYTES_SUCCESS, 10000L);
        manager.record(RestoreMetricsManager.RESTORE_PARTITIONS_FAILED_COUNT, 1L);
        manager.startRestoreRecord();
        manager.endRestoreRecord();
        assertEquals(0L, value(RestoreMetricsManager.RESTORE_END_WITH_SUCCESS));
        assertEquals(1L, value(RestoreMetricsManager.RESTORE_END_WITH_FAILURE));
        // A failure zeroes the successful-bytes gauge, so the rate is 0 even though 10000 bytes
        // were recorded.
        assertEquals(0L, value(RestoreMetricsManager.RESTORE_BYTES_SUCCESS));
        assertEquals(0L, value(RestoreMetricsManager.RESTORE_OVERALL_RATE_BYTES_PER_SECOND));
    }
}
