package bg.market.example;

import bg.market.replication.ReplicationPuller;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.postgresql.Driver;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;

/** One example till for the tests: its own database and home, started as a service starts. */
public final class Till {

    /** The port of the gateway stand-in that the shared tills use as their local gateway. */
    public static final int GATEWAY_PORT = freePort();

    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/";
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static Till a;
    private static Till b;

    public final String nodeId;
    public final Path home;
    private final String database;
    private ConfigurableApplicationContext context;

    private Till(String nodeId) {
        this.nodeId = nodeId;
        this.database = "till_" + nodeId.replace('-', '_');
        try (Connection server = DriverManager.getConnection(URL + "postgres", "postgres", "");
             Statement sql = server.createStatement()) {
            sql.execute("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
            sql.execute("CREATE DATABASE " + database);
            home = Files.createTempDirectory("till-" + nodeId);
            Files.writeString(home.resolve("node.properties"), "nodeId=" + nodeId + "\n");
        } catch (SQLException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new till with an empty database and home, not started yet. */
    public static Till create(String nodeId) {
        return new Till(nodeId);
    }

    /** The two tills most tests share: a founder and a till joined to its cluster, peers of each other. */
    public static synchronized Till a() {
        if (a == null) {
            a = create("till-a").start();
            b = create("till-b").joinClusterOf(a).start();
            a.peerOf(b);
            b.peerOf(a);
        }
        return a;
    }

    public static Till b() {
        a();
        return b;
    }

    /** Writes the founder's cluster id and secret into this till's cluster.properties, role joined. */
    public Till joinClusterOf(Till founder) {
        Properties cluster = read(founder.home.resolve("cluster.properties"));
        String text = "clusterId=" + cluster.getProperty("clusterId") + "\nsecret=" + cluster.getProperty("secret")
                + "\nrole=joined\ngeneration=joined-" + UUID.randomUUID() + "\n";
        write("cluster.properties", text);
        return this;
    }

    public Till start(String... settings) {
        List<String> args = new ArrayList<>(List.of(
                "--spring.datasource.url=" + URL + database,
                "--replication.home=" + home,
                "--replication.local-gateway=http://127.0.0.1:" + GATEWAY_PORT,
                "--server.port=0",
                "--replication.initial-delay-ms=3600000",
                "--replication.pull-interval-ms=3600000",
                "--ctrl36.timing.dir=" + home.resolve("timing"),
                "--ctrl36.timing.slow-ms=250",
                "--spring.main.banner-mode=off",
                "--logging.level.root=WARN",
                "--logging.level.bg.market=INFO"));
        args.addAll(List.of(settings));
        context = new SpringApplicationBuilder(ExampleApplication.class).run(args.toArray(String[]::new));
        return this;
    }

    public void stop() {
        context.close();
    }

    public <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    public Object bean(String name) {
        return context.getBean(name);
    }

    /** The till's database, also while the till is stopped. */
    public JdbcTemplate jdbc() {
        return new JdbcTemplate(new SimpleDriverDataSource(new Driver(), URL + database, "postgres", ""));
    }

    /** One round of the puller: pull from the peers, retry the inbox, fetch binaries. */
    public void pull() {
        bean(ReplicationPuller.class).cycle();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + context.getEnvironment().getProperty("local.server.port") + path;
    }

    /** Sends a request to this till from this machine; a body is sent as JSON. */
    public HttpResponse<String> send(String method, String path, String json, String... headers) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url(path)))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        if (json != null) {
            request.header("Content-Type", "application/json");
        }
        if (headers.length > 0) {
            request.headers(headers);
        }
        try {
            return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Makes the other till a peer of this one, at its direct address. */
    public void peerOf(Till other) {
        peers("peer." + other.nodeId + ".url.example=" + other.url("/api/replication"));
    }

    /** Replaces this till's peers.properties. */
    public void peers(String text) {
        write("peers.properties", text);
    }

    private void write(String file, String text) {
        try {
            Files.writeString(home.resolve(file), text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Properties read(Path file) {
        Properties properties = new Properties();
        try (var in = Files.newInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }

    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
