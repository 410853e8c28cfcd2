/*
 * Exercises SchedulerUtil. It checks how each request becomes a POST to the broker URL with a
 * JSON-like body, the retries of the HTTP client it builds against a local JDK HttpServer, and
 * saving a response body to a file. It also covers pool sizing, executor status text and picking
 * the newest live object version. Several tests write the static
 * RestoreConfig.kafkaInternalRestServerPort, so each sets it right before building its requests.
 */
package kafka.restore.schedulers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;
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

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SchedulerUtilTest {
    private final NodeConfig broker = new NodeConfig("broker1");

    @Test
    public void eachRequestTypeGoesToItsEndpointWithItsFields() throws Exception {
        RestoreConfig.kafkaInternalRestServerPort = 9999;
        // Every value is quoted, numbers included.
        String common = "\"topic_name\": \"t\",\"partition\": \"2\"";
        String offsets = ",\"log_start_offset\": \"5\",\"log_end_offset\": \"9\"";
        // Each row holds the request, the path suffix after /v1/restore/, and the fields it adds
        // to topic and partition.
        Object[][] cases = {
            {new KafkaFenceRequest(broker, "t", 2), "fence", ""},
            {new KafkaUnfreezeRequest(broker, "t", 2), "unfreeze", ""},
            {new KafkaFetchFtpsRequest(broker, "t", 2), "ftps", ""},
            {new KafkaValidateLogRangeRequest(broker, "t", 2, 5L, 9L), "validate-log-range", offsets},
            {new KafkaForceRestoreRequest(broker, "t", 2, 5L, 9L, "h"), "restore", offsets + ",\"content_hash\": \"h\""},
        };
        for (Object[] c : cases) {
            HttpPost post = SchedulerUtil.buildKafkaHttpRequest((KafkaRequest) c[0]);
            assertEquals("http://broker1:9999/v1/restore/" + c[1], post.getURI().toString());
            List<String> expected = Arrays.asList((common + c[2]).split(","));
            String body = EntityUtils.toString(post.getEntity());
            // Removes the outer braces and splits on commas. Sorting both lists makes the check
            // independent of field order. This works only because fields are joined by a bare
            // comma and no value contains one.
            List<String> actual = Arrays.asList(body.substring(1, body.length() - 1).split(","));
            assertEquals(expected.stream().sorted().toList(), actual.stream().sorted().toList());
        }
        // An anonymous subclass stands for any request type outside the five, which must be
        // rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> SchedulerUtil.buildKafkaHttpRequest(new KafkaRequest(broker, "t", 2) { }));
    }

    @Test
    public void buildsPostToBrokerUrlWithFlatBody() throws Exception {
        RestoreConfig.kafkaInternalRestServerPort = 8123;
        HttpPost post = SchedulerUtil.buildKafkaHttpRequest(broker, "/v1/x", Map.of("a", "1"));
        assertEquals("http://broker1:8123/v1/x", post.getURI().toString());
        // A single field is written as "key": "value" inside braces.
        assertEquals("{\"a\": \"1\"}", EntityUtils.toString(post.getEntity()));
        assertEquals("application/x-www-form-urlencoded", post.getFirstHeader("content-type").getValue());
        // An empty map yields an empty body, not "{}".
        assertEquals("", EntityUtils.toString(SchedulerUtil.buildKafkaHttpRequest(broker, "/v1/x", Collections.emptyMap()).getEntity()));
    }

    @Test
    public void httpClientReturns200AndRetriesAnyOtherStatusThenFails() throws Exception {
        AtomicInteger attempts = new AtomicInteger();
        // Port 0 lets the OS choose a free port, which is read back for the config.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Path /ok gets 200 with "hi". Any other path gets 204 with no body, since -1 means no
            // response body, and only those requests are counted.
            boolean ok = exchange.getRequestURI().getPath().equals("/ok");
            if (!ok) {
                attempts.incrementAndGet();
            }
            exchange.sendResponseHeaders(ok ? 200 : 204, ok ? 2 : -1);
            exchange.getResponseBody().write(ok ? "hi".getBytes() : new byte[0]);
            exchange.close();
        });
        server.start();
        RestoreConfig.kafkaInternalRestServerPort = server.getAddress().getPort();
        NodeConfig local = new NodeConfig("127.0.0.1");
        try (CloseableHttpClient client = SchedulerUtil.buildHttpClient(new PoolingHttpClientConnectionManager())) {
            try (CloseableHttpResponse response = client.execute(SchedulerUtil.buildKafkaHttpRequest(local, "/ok", Map.of()))) {
                assertEquals("hi", EntityUtils.toString(response.getEntity()));
            }
            long start = System.currentTimeMillis();
            assertThrows(IOException.class, () -> client.execute(SchedulerUtil.buildKafkaHttpRequest(local, "/no", Map.of())));
            // Three attempts means the first try plus two retries.
            assertEquals(3, attempts.get());
            // The client waits 10 × 10 = 100 ms before the second attempt and 100 × 10 = 1000 ms
            // before the third, so at least 1100 ms pass.
            assertTrue(System.currentTimeMillis() - start >= 110 * Constants.INITIAL_BACKOFF_MS);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void savedResponseReplacesFileContentAndClosesStreamOnFailure(@TempDir Path dir) throws Exception {
        // The old content is longer than "new", so reading exactly "new" shows the file is
        // truncated, not overwritten in place.
        Path file = Files.writeString(dir.resolve("ftps"), "older and longer content");
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.setEntity(new StringEntity("new"));
        SchedulerUtil.saveHttpResponseToFile(response, file.toString());
        assertEquals("new", Files.readString(file));

        AtomicInteger closed = new AtomicInteger();
        // The stream fails on its first read. A close count of exactly 1 shows the stream is
        // closed once even when saving throws.
        response.setEntity(new InputStreamEntity(new InputStream() {
            public int read() throws IOException {
                throw new IOException("connection reset");
            }

            public void close() {
                closed.incrementAndGet();
            }
        }));
        assertThrows(IOException.class, () -> SchedulerUtil.saveHttpResponseToFile(response, file.toString()));
        assertEquals(1, closed.get());
    }

    @Test
    public void poolSizeScalesWithCoresAndNeverDropsBelowOne() {
        // Both non-zero cases equal 101 times the argument, with 50.5 going to 51. An argument of
        // zero still gives one thread.
        assertEquals(202, SchedulerUtil.getOptimalPoolSizeForKafka(2.0));
        assertEquals(51, SchedulerUtil.getOptimalPoolSizeForKafka(0.5));
        assertEquals(1, SchedulerUtil.getOptimalPoolSizeForKafka(0.0));
    }

    @Test
    public void executorStatusReportsCounts() throws InterruptedException {
        // A single thread with an unbounded queue. Waiting for termination makes the counts stable
        // before the status string is read.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        executor.execute(() -> { });
        executor.shutdown();
        executor.awaitTermination(5, TimeUnit.SECONDS);
        assertEquals("[p] [0/1] Active: 0, Completed: 1, Task: 1, isShutdown: true, isTerminated: true, QueueSize: 0",
                SchedulerUtil.getThreadPoolExecutorStatus("p", executor));
    }

    @Test
    public void lastLiveVersionSkipsDeleteMarkers() {
        // Versions are scanned in list order. The delete marker v3 is skipped, so v2 wins.
        assertEquals("v2", SchedulerUtil.getLastLiveVersionId("o", List.of(
                new S3VersionInformation("v3", true), new S3VersionInformation("v2", false), new S3VersionInformation("v1", false))));
        // A plain VersionInformation has no marker flag and counts as live.
        assertEquals("v9", SchedulerUtil.getLastLiveVersionId("o", List.of(new VersionInformation("v9"), new S3VersionInformation("v1", false))));
        // Lists holding only markers, empty lists and null all give null.
        assertNull(SchedulerUtil.getLastLiveVersionId("o", List.of(new S3VersionInformation("v3", true))));
        assertNull(SchedulerUtil.getLastLiveVersionId("o", List.of()));
        assertNull(SchedulerUtil.getLastLiveVersionId("o", null));
    }
}
