// Stand-in for the till gateway and its relay. NOT part of this project: the real
// gateway is another program. This small stub only exists so the README example and
// the tests have something to talk to.
//
// Run (JDK 17 source launcher):
//   java stubs/Gateway.java <port> [service.<name>=<baseUrl> ...] [relay.<nodeId>=<gatewayUrl> ...]
// e.g. java stubs/Gateway.java 8090 service.example=http://127.0.0.1:8081 relay.till-b=http://127.0.0.1:8091
//
//   /api/replication/<service>/<rest>?q  -> <baseUrl>/api/replication/<rest>?q
//   /api/cluster/relay/<nodeId>/<rest>?q -> <gatewayUrl>/<rest>?q
// Method, headers and body are passed through unchanged (they are signed).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class Gateway {
    private static final String REPLICATION = "/api/replication/";
    private static final String RELAY = "/api/cluster/relay/";
    // Hop-by-hop or restricted headers that the JDK HttpClient refuses to set (or that must not be copied).
    private static final Set<String> SKIP_REQUEST = Set.of("host", "connection", "content-length", "expect",
            "upgrade", "transfer-encoding", "keep-alive", "proxy-connection", "te", "trailer", "http2-settings");
    private static final Set<String> SKIP_RESPONSE = Set.of("content-length", "transfer-encoding", "connection");

    private static final Map<String, String> services = new HashMap<>();
    private static final Map<String, String> relays = new HashMap<>();
    private static final HttpClient client = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(3))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/Gateway.java <port> [service.<name>=<baseUrl> ...] [relay.<nodeId>=<gatewayUrl> ...]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            String key = eq < 0 ? args[i] : args[i].substring(0, eq);
            String url = eq < 0 ? "" : stripSlash(args[i].substring(eq + 1));
            if (key.startsWith("service.")) services.put(key.substring(8), url);
            else if (key.startsWith("relay.")) relays.put(key.substring(6), url);
            else throw new IllegalArgumentException("unknown argument: " + args[i]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool()); // unbounded: relays through ourselves must not deadlock
        server.createContext("/", Gateway::handle);
        server.start();
        System.out.println("Gateway stand-in on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            String suffix = query == null ? "" : "?" + query;
            if (path.startsWith(REPLICATION)) {
                String[] parts = split(path.substring(REPLICATION.length()));
                String base = services.get(parts[0]);
                if (base == null) {
                    send(ex, 404, "text/plain", "unknown service: " + parts[0], null);
                } else {
                    forward(ex, base + "/api/replication" + parts[1] + suffix, null);
                }
            } else if (path.startsWith(RELAY)) {
                String[] parts = split(path.substring(RELAY.length()));
                String target = relays.get(parts[0]);
                if (target == null) {
                    send(ex, 502, "application/json", json("no relay configured for node " + parts[0]), "not-configured");
                } else {
                    forward(ex, target + parts[1] + suffix, "unreachable");
                }
            } else {
                send(ex, 404, "text/plain", "not found", null);
            }
        } catch (RuntimeException e) {
            System.err.println("gateway stand-in: " + e);
        }
    }

    /** Forwards the exchange to url; relayError (may be null) is the X-Relay-Error value when unreachable. */
    private static void forward(HttpExchange ex, String url, String relayError) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(20))
                .method(ex.getRequestMethod(), body.length == 0
                        ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        ex.getRequestHeaders().forEach((name, values) -> {
            if (!SKIP_REQUEST.contains(name.toLowerCase())) values.forEach(v -> req.header(name, v));
        });
        HttpResponse<byte[]> rsp;
        try {
            rsp = client.send(req.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            System.err.println("gateway stand-in: " + ex.getRequestMethod() + " " + url + " failed: " + e);
            send(ex, 502, "application/json", json("cannot reach " + url + ": " + e), relayError);
            return;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            send(ex, 502, "application/json", json("interrupted"), relayError);
            return;
        }
        rsp.headers().map().forEach((name, values) -> {
            if (!name.startsWith(":") && !SKIP_RESPONSE.contains(name.toLowerCase())) {
                ex.getResponseHeaders().put(name, List.copyOf(values));
            }
        });
        writeBody(ex, rsp.statusCode(), rsp.body());
    }

    private static void send(HttpExchange ex, int status, String type, String text, String relayError) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        if (relayError != null) ex.getResponseHeaders().set("X-Relay-Error", relayError);
        writeBody(ex, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void writeBody(HttpExchange ex, int status, byte[] body) throws IOException {
        boolean noBody = body.length == 0 || ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** "name/rest..." -> {name, "/rest..."} (second part empty if there is no rest). */
    private static String[] split(String s) {
        int slash = s.indexOf('/');
        return slash < 0 ? new String[] {s, ""} : new String[] {s.substring(0, slash), s.substring(slash)};
    }

    private static String stripSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String json(String message) {
        return "{\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }
}
