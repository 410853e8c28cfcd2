/*
 * Static helpers used by the restore schedulers to talk to brokers over HTTP and to report on
 * their work. A KafkaRequest is mapped by its concrete type to a path under the broker's internal
 * REST port and to a body of quoted string fields, then wrapped in a POST. buildHttpClient
 * supplies a client that turns non-200 responses into IOException and retries failed executions
 * after growing sleeps. Other helpers write a response body to a file, size a thread pool from a
 * core count, format a ThreadPoolExecutor snapshot and pick a version id from an object store
 * version list.
 */
package kafka.restore.schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import kafka.restore.RestoreConfig;
import kafka.restore.configmap.NodeConfig;
import kafka.restore.messages.KafkaFenceRequest;
import kafka.restore.messages.KafkaFetchFtpsRequest;
import kafka.restore.messages.KafkaForceRestoreRequest;
import kafka.restore.messages.KafkaRequest;
import kafka.restore.messages.KafkaUnfreezeRequest;
import kafka.restore.messages.KafkaValidateLogRangeRequest;
import kafka.tier.store.S3VersionInformation;
import kafka.tier.store.VersionInformation;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchedulerUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(SchedulerUtil.class);

    /**
     * Every request carries topic_name and partition; offset ranges and content hash are added
     * only for the types that use them.
     */
    public static HttpPost buildKafkaHttpRequest(KafkaRequest kafkaRequest) throws UnsupportedEncodingException, URISyntaxException {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("topic_name", kafkaRequest.getTopic());
        attributes.put("partition", String.valueOf(kafkaRequest.getPartition()));

        String path = null;
        if (kafkaRequest instanceof KafkaFenceRequest) {
            path = "/v1/restore/fence";
        }
        else if (kafkaRequest instanceof KafkaForceRestoreRequest) {
            KafkaForceRestoreRequest req = (KafkaForceRestoreRequest) kafkaRequest;
            attributes.put("log_start_offset", String.valueOf(req.getLogStartOffset()));
            attributes.put("log_end_offset", String.valueOf(req.getLogEndOffset()));
            attributes.put("content_hash", req.getContentHash());
            path = "/v1/restore/restore";
        }
        else if (kafkaRequest instanceof  KafkaUnfreezeRequest) {
            path = "/v1/restore/unfreeze";
        }
        else if (kafkaRequest instanceof KafkaValidateLogRangeRequest) {
            KafkaValidateLogRangeRequest req = (KafkaValidateLogRangeRequest) kafkaRequest;
            attributes.put("log_start_offset", String.valueOf(req.getLogStartOffset()));
            attributes.put("log_end_offset", String.valueOf(req.getLogEndOffset()));
            path = "/v1/restore/validate-log-range";
        }
        else if (kafkaRequest instanceof KafkaFetchFtpsRequest) {
            path = "/v1/restore/ftps";
        }
        else {
            // Any KafkaRequest subtype not matched above is rejected here, before any HTTP object
            // is built.
            throw new IllegalArgumentException("KafkaRequest type not support: " + kafkaRequest.getClass().getName());
        }
        return buildKafkaHttpRequest(kafkaRequest.getBroker(), path, attributes);
    }

    /**
     * Builds the URI from the broker's host, the fixed restore port and the given path; with no
     * attributes the body is left empty.
     */
    public static HttpPost buildKafkaHttpRequest(NodeConfig broker, String path, Map<String, String> attributes) throws URISyntaxException, UnsupportedEncodingException {
        URI uri = new URIBuilder(getBrokerUrl(broker) + path).build();
        HttpPost post = new HttpPost(uri);

        StringBuilder body = new StringBuilder();
        if (attributes.size() > 0) {
            body.append("{");
            // Each pair is written as "key": "value", with a trailing comma; HashMap iteration
            // decides field order, so the order can differ between calls.
            attributes.forEach((k, v) -> body.append("\"").append(k).append("\": \"").append(v).append("\","));
            // Drops the final comma, e.g. {"partition": "3","topic_name": "t",  becomes
            // {"partition": "3","topic_name": "t"} before the brace is closed.
            body.deleteCharAt(body.length() - 1);
            body.append("}");
        }

        LOGGER.debug("build http request with uri: " + uri.toString() + ", body: " + body.toString());
        StringEntity params = new StringEntity(body.toString());
        post.addHeader("content-type", "application/x-www-form-urlencoded");
        post.setEntity(params);
        return post;
    }

    public static String getBrokerUrl(NodeConfig broker) {
        return "http://" + broker.getHost() + ":" + RestoreConfig.kafkaInternalRestServerPort;
    }

    public static int getOptimalPoolSizeForKafka(double availableCores) {
        // Scales the core count by a fixed factor and rounds, e.g. 2.0 cores gives 202; a result
        // below 1, as for 0 cores, is raised to 1.
        return (int) Math.max(1, Math.round(availableCores * 101.0));
    }

    public static CloseableHttpClient buildHttpClient(PoolingHttpClientConnectionManager connectionManager) {
        return HttpClients.custom()
                .setConnectionManager(connectionManager)
                .addInterceptorLast((HttpResponse response, HttpContext context) -> {
                    int statusCode = response.getStatusLine().getStatusCode();
                    // Any status other than 200 raises IOException, so the call fails instead of
                    // returning the response to the caller.
                    if (statusCode != 200) {
                        throw new IOException("Received non-successful status code " + statusCode + " in response");
                    }
                })
                .setRetryHandler((exception, executionCount, context) -> {
                    // Sleeps 10^n times INITIAL_BACKOFF_MS before retry n: 10× after the first
                    // failure, 100× after the second; the third failure returns false and the
                    // request is abandoned.
                    if (executionCount < 3) {
                        long delayMS = (long) (Math.pow(10.0, executionCount) * Constants.INITIAL_BACKOFF_MS);
                        try {
                            Thread.sleep(delayMS);
                            return true;
                        } catch (InterruptedException interruptedException) {
                            LOGGER.error("KafkaConnectionPool was interrupted while waiting to retry HTTP request. Giving up on retrying request.", interruptedException);
                            // An interrupt during the backoff ends retrying rather than sleeping
                            // again.
                            return false;
                        }
                    }
                    return false;
                })
                .build();
    }

    public static void saveHttpResponseToFile(HttpResponse httpResponse, String filePath) throws IOException {

        try (InputStream is = httpResponse.getEntity().getContent()) {
            File destFile = new File(filePath);
            // Any existing file at the path is removed first, so the result holds only this
            // response's body.
            Files.deleteIfExists(destFile.toPath());
            destFile.createNewFile();

            try (FileOutputStream fos = new FileOutputStream(destFile)) {
                int inByte;
                // Copies one byte per read call until the stream reports end of input; both
                // streams are closed by try-with-resources.
                while ((inByte = is.read()) != -1) {
                    fos.write(inByte);
                }
            }
        }
    }

    public static synchronized String getThreadPoolExecutorStatus(String prefix, ThreadPoolExecutor executor) {
        // Output looks like [prefix] [poolSize/corePoolSize] Active: 3, Completed: 10, ...
        // followed by shutdown state and queue length.
        return String.format("[%s] [%d/%d] Active: %d, Completed: %d, Task: %d, isShutdown: %s, isTerminated: %s, QueueSize: %s",
                prefix,
                executor.getPoolSize(),
                executor.getCorePoolSize(),
                executor.getActiveCount(),
                executor.getCompletedTaskCount(),
                executor.getTaskCount(),
                executor.isShutdown(),
                executor.isTerminated(),
                executor.getQueue().size());
    }

    /**
     * Returns the first version in list order that is not an S3 delete marker; non-S3 entries are
     * returned as soon as they are met. A null or empty list, or one holding only delete markers,
     * logs a warning and returns null.
     */
    public static String getLastLiveVersionId(String object, List<VersionInformation> vList) {
        String errorMessage = "no version found from object store for " + object;
        if (vList == null) {
            LOGGER.warn(errorMessage);
            return null;
        }
        for (VersionInformation v : vList) {
            if (v instanceof S3VersionInformation) {
                S3VersionInformation s3v = (S3VersionInformation) v;
                if (s3v.isDeleteMarker()) {
                    continue;
                }
                return v.getVersionId();
            } else {
                return v.getVersionId();
            }
        }

        LOGGER.warn(errorMessage);
        return null;
    }
}
