/*
 * Stand-in for a broker's internal restore REST server, which can't be had here. Not the real
 * server: it answers the restore endpoints on 127.0.0.1 so the library can be tried.
 * POST /v1/restore/{fence,restore,unfreeze,validate-log-range} -> 200; /v1/restore/ftps -> 200 with
 * the request body echoed back; any other path -> 404. Each request's path and body are printed.
 * Run: java stubs/BrokerRestStub.java PORT
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Set;

public class BrokerRestStub {
    private static final Set<String> ENDPOINTS = Set.of("/v1/restore/fence", "/v1/restore/restore",
            "/v1/restore/unfreeze", "/v1/restore/validate-log-range", "/v1/restore/ftps");

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            System.out.println(exchange.getRequestMethod() + " " + path + " " + new String(body));
            boolean known = exchange.getRequestMethod().equals("POST") && ENDPOINTS.contains(path);
            byte[] answer = known && path.equals("/v1/restore/ftps") ? body : new byte[0];
            exchange.sendResponseHeaders(known ? 200 : 404, answer.length > 0 ? answer.length : -1);
            if (answer.length > 0) {
                exchange.getResponseBody().write(answer);
            }
            exchange.close();
        });
        server.start();
        System.out.println("BrokerRestStub listening on 127.0.0.1:" + port);
    }
}
