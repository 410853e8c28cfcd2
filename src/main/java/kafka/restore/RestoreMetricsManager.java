/*
 * Registers restore progress metrics for one cluster in a Kafka Metrics registry and gives callers
 * ways to set them. The constructor creates fifteen gauges, each backed by a long held in
 * gaugeMetricsMap, and three sensors carrying 50/90/99 percentile stats for object store call
 * latency; every metric name carries the tag restore_cluster set to the given cluster id. Callers
 * set gauges by name through record (overwrite) or update (add). A restore is bracketed by
 * startRestoreRecord and then endRestoreRecord, which reads the failed-partition and success-byte
 * gauges to set the outcome flags and the overall byte rate.
 */
package kafka.restore;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Gauge;
import org.apache.kafka.common.metrics.MetricConfig;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.Sensor;
import org.apache.kafka.common.metrics.stats.Percentile;
import org.apache.kafka.common.metrics.stats.Percentiles;

/*
 * Metrics Manager maintain various metrics for Restore system including gauges (status, count and total size)
 * and sensors (latency percentiles). All metrics are associated with restoring a Kafka cluster by tagging with clusterIdentifier.
 * */
public class RestoreMetricsManager {
    /**
     * Shared registry into which each gauge and the three percentile sensors are registered.
     */
    private final Metrics metrics;

    /**
     * Keyed by the metric name constants; only the fifteen names added in the constructor are
     * present, so record or update with any other name gets null from the map and throws
     * NullPointerException.
     */
    private final HashMap<String, RestoreGaugeMetrics> gaugeMetricsMap;
    private static final String METRIC_GROUP_NAME = "KafkaRestore";

    public static final String RESTORE_STARTED = "RestoreStarted";
    public static final String RESTORE_IN_PROGRESS = "RestoreInProgress";
    public static final String RESTORE_END_WITH_SUCCESS = "RestoreEndWithSuccess";
    public static final String RESTORE_END_WITH_FAILURE = "RestoreEndWithFailure";
    public static final String RESTORE_PARTITIONS_WAITING_COUNT = "RestorePartitionsWaitingCount";
    public static final String RESTORE_PARTITIONS_IN_PROGRESS_COUNT = "RestorePartitionsInProgressCount";
    public static final String RESTORE_PARTITIONS_FAILED_COUNT = "RestorePartitionsFailedCount";
    public static final String RESTORE_PARTITIONS_COMPLETED_COUNT = "RestorePartitionsCompletedCount";
    public static final String RESTORE_FILES_SUCCESS = "RestoreFilesSuccess";
    public static final String RESTORE_FILES_FAILED = "RestoreFilesFailed";
    public static final String RESTORE_SEGMENTS_SUCCESS = "RestoreSegmentsSuccess";
    public static final String RESTORE_SEGMENTS_FAILED = "RestoreSegmentsFailed";
    public static final String RESTORE_BYTES_SUCCESS = "RestoreBytesSuccess";
    public static final String RESTORE_BYTES_FAILED = "RestoreBytesFailed";
    public static final String RESTORE_OVERALL_RATE_BYTES_PER_SECOND = "RestoreOverallRate";
    public static final String RESTORE_OBJECT_COPY_MS = "RestoreObjectCopyMs";
    public static final String RESTORE_LIST_VERSIONS_MS = "RestoreListVersionsMs";
    public static final String RESTORE_FETCH_FTPS_MS = "RestoreFetchFtpsMs";

    /**
     * Latency sensors handed out through the getters below; their recorded values feed the
     * percentile stats attached by addSensorMetrics.
     */
    private final Sensor restoreObjectCopyMs;
    private final Sensor restoreListVersionsMs;
    private final Sensor restoreFetchFtpsMs;

    /**
     * Wall-clock millis set by startRestoreRecord and read by endRestoreRecord as the start of the
     * elapsed time.
     */
    private long restoreStartTime;

    /**
     * Holds the single tag restore_cluster mapped to clusterId, passed into every metric name so
     * managers for different clusters register distinct names in one registry.
     */
    private final Map<String, String> restoreMetricsTags;
    private static final String RESTORE_CLUSTER_TAG = "restore_cluster";

    /**
     * Kafka Metrics rejects adding a metric whose name and tags are already registered, so a
     * second manager with the same clusterId on the same Metrics instance fails with
     * IllegalArgumentException while adding its gauges.
     */
    public RestoreMetricsManager(Metrics metrics, String clusterId) {
        this.metrics = metrics;

        this.restoreMetricsTags = new HashMap<>();
        this.restoreMetricsTags.put(RESTORE_CLUSTER_TAG, clusterId);

        this.gaugeMetricsMap = new HashMap<>();
        addGaugeMetrics(RESTORE_STARTED);
        addGaugeMetrics(RESTORE_IN_PROGRESS);
        addGaugeMetrics(RESTORE_END_WITH_SUCCESS);
        addGaugeMetrics(RESTORE_END_WITH_FAILURE);
        addGaugeMetrics(RESTORE_PARTITIONS_WAITING_COUNT);
        addGaugeMetrics(RESTORE_PARTITIONS_IN_PROGRESS_COUNT);
        addGaugeMetrics(RESTORE_PARTITIONS_FAILED_COUNT);
        addGaugeMetrics(RESTORE_PARTITIONS_COMPLETED_COUNT);
        addGaugeMetrics(RESTORE_FILES_SUCCESS);
        addGaugeMetrics(RESTORE_FILES_FAILED);

        addGaugeMetrics(RESTORE_OVERALL_RATE_BYTES_PER_SECOND);
        addGaugeMetrics(RESTORE_SEGMENTS_SUCCESS);
        addGaugeMetrics(RESTORE_SEGMENTS_FAILED);
        addGaugeMetrics(RESTORE_BYTES_SUCCESS);
        addGaugeMetrics(RESTORE_BYTES_FAILED);

        // metrics.sensor returns the sensor of that name, creating it if absent; the percentile
        // stats are attached right after.
        this.restoreObjectCopyMs = this.metrics.sensor(RESTORE_OBJECT_COPY_MS);
        this.addSensorMetrics(this.restoreObjectCopyMs, RESTORE_OBJECT_COPY_MS, "COPY OBJECTS");

        this.restoreListVersionsMs = this.metrics.sensor(RESTORE_LIST_VERSIONS_MS);
        this.addSensorMetrics(this.restoreListVersionsMs, RESTORE_LIST_VERSIONS_MS, "LIST VERSIONS");

        this.restoreFetchFtpsMs = this.metrics.sensor(RESTORE_FETCH_FTPS_MS);
        this.addSensorMetrics(this.restoreFetchFtpsMs, RESTORE_FETCH_FTPS_MS, "FETCH FTPS");
    }

    public void record(String metricName, long value) {
        // Overwrites the gauge value, as used below for 0/1 status flags and the final rate.
        this.gaugeMetricsMap.get(metricName).record(value);
    }

    public void update(String metricName, long value) {
        // Adds to the current gauge value instead of replacing it; a negative value lowers it.
        this.gaugeMetricsMap.get(metricName).update(value);
    }

    public Sensor restoreObjectCopyMs() {
        return this.restoreObjectCopyMs;
    }

    public Sensor restoreListVersionsMs() {
        return this.restoreListVersionsMs;
    }

    public Sensor restoreFetchFtpsMs() {
        return this.restoreFetchFtpsMs;
    }

    /**
     * Must run before endRestoreRecord, which measures elapsed time from the start time set here.
     */
    public void startRestoreRecord() {
        record(RestoreMetricsManager.RESTORE_IN_PROGRESS, 1);
        this.restoreStartTime = System.currentTimeMillis();
    }

    public void endRestoreRecord() {
        // close restore progress status
        record(RestoreMetricsManager.RESTORE_IN_PROGRESS, 0L);

        // record status of restore
        boolean isRestoreSuccess = gaugeMetricsMap.get(RESTORE_PARTITIONS_FAILED_COUNT).count == 0L;
        if (isRestoreSuccess) {
            record(RESTORE_END_WITH_SUCCESS, 1L);
            record(RESTORE_END_WITH_FAILURE, 0L);
        }
        else {
            // reset metrics for bytes recovered.
            record(RESTORE_BYTES_SUCCESS, 0L);
            record(RESTORE_END_WITH_FAILURE, 1L);
        }

        // record rate of restore
        long restoreEndTime = System.currentTimeMillis();
        long bytesRestored = gaugeMetricsMap.get(RESTORE_BYTES_SUCCESS).count;
        // at least one second, so a restore finishing within a second does not divide by zero
        long restoreTimeInSecond = Math.max(1L, (restoreEndTime - restoreStartTime) / 1000L);
        long rate = bytesRestored / restoreTimeInSecond;
        record(RESTORE_OVERALL_RATE_BYTES_PER_SECOND, rate);
    }

    // restore gauge metrics
    private class RestoreGaugeMetrics {
        private MetricName metricName;
        /**
         * volatile so a gauge read on a metrics reporter thread sees the latest value written by
         * record or update.
         */
        private volatile long count;

        public RestoreGaugeMetrics(String gaugeName, String description) {
            this.metricName = metrics.metricName(gaugeName, METRIC_GROUP_NAME, description, restoreMetricsTags);
            Gauge<Long> gauge = new Gauge<Long>() {
                @Override
                public Long value(MetricConfig config, long now) {
                    synchronized (this) {
                        return count;
                    }
                }
            };
            metrics.addMetric(metricName, gauge);
        }

        /**
         * synchronized together with update so an overwrite and a read-modify-write addition do
         * not interleave.
         */
        public synchronized void record(long value) {
            this.count = value;
        }

        public synchronized void update(long value) {
            this.count += value;
        }
    }

    // helper function to build gauge metrics;
    private void addGaugeMetrics(String metricName) {
        // Every gauge gets this same description pattern, including status flags and byte totals.
        String description = "partitions count in " + metricName + " state";
        gaugeMetricsMap.put(metricName, new RestoreGaugeMetrics(metricName, description));
    }

    // helper function to build sensor metrics;
    private void addSensorMetrics(Sensor sensor, String metricName, String description) {
        // Each sensor yields three metric names such as RestoreObjectCopyMs50Percentile, all in
        // the same group and tagged with the cluster.
        MetricName metric50Percentile = metrics.metricName(metricName + "50Percentile", METRIC_GROUP_NAME, "The 50-percentile total time for " + description + " calls made to the object store in ms", restoreMetricsTags);
        MetricName metric90Percentile = metrics.metricName(metricName + "90Percentile", METRIC_GROUP_NAME, "The 90-percentile total time for " + description + " calls made to the object store in ms", restoreMetricsTags);
        MetricName metric99Percentile = metrics.metricName(metricName + "99Percentile", METRIC_GROUP_NAME, "The 99-percentile total time for " + description + " calls made to the object store in ms", restoreMetricsTags);

        Percentile p50 = new Percentile(metric50Percentile, 50);
        Percentile p90 = new Percentile(metric90Percentile, 90);
        Percentile p99 = new Percentile(metric99Percentile, 99);

        double maxTotalTimeMs = 30000.0; // 30 seconds, in milliseconds
        // Kafka Percentiles uses four bytes per bucket, so 30,000 × 4 = 120,000 bytes gives 30,000
        // buckets; with CONSTANT sizing over 0 to 30,000 ms each bucket spans 1 ms.
        int totalBucketSizeInBytes = ((int) maxTotalTimeMs) * 4;
        Percentiles percentiles = new Percentiles(totalBucketSizeInBytes, maxTotalTimeMs, Percentiles.BucketSizing.CONSTANT, new Percentile[] { p50, p90, p99 });
        sensor.add(percentiles);
    }
}
