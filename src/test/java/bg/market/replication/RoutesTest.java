package bg.market.replication;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import bg.market.example.Till;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** PeerRoutes with PeerDirectory, through the gateway stand-in. */
class RoutesTest {

    @Test
    void aTillWhoseDirectAddressDoesNotAnswerIsReachedThroughTheRelay() throws Exception {
        Till a = Till.a();
        Till b = Till.b();
        // B's gateway relays to A's, which is itself here.
        Process gateway = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/Gateway.java", String.valueOf(Till.GATEWAY_PORT), "service.example=" + a.url(""),
                "relay.till-a=http://127.0.0.1:" + Till.GATEWAY_PORT).redirectErrorStream(true).start();
        try {
            // The first output line shows the gateway is up before any call goes through it.
            assertThat(new BufferedReader(new InputStreamReader(gateway.getInputStream())).readLine())
                    .startsWith("Gateway stand-in");
            // A port found free and then released, so nothing answers at this address.
            int dead = Till.freePort();
            b.peers("peer.till-a.address=http://127.0.0.1:" + dead + "\npeer.till-z.address=http://127.0.0.1:" + dead);
            PeerRoutes routes = b.bean(PeerRoutes.class);
            PeerClient client = b.bean(PeerClient.class);
            PeerDirectory peers = b.bean(PeerDirectory.class);

            b.pull();

            // The pull from till-a ended without an error, even though its direct address is dead.
            assertThat(b.bean(ReplicationStore.class).cursor("till-a").lastError()).isNull();
            assertThat(routes.lastWorked("till-a")).contains(PeerRoutes.Transport.RELAY);
            List<String> tried = new ArrayList<>();
            routes.call(peers.find("till-a").orElseThrow(), "example", url -> {
                tried.add(url);
                return client.changes("till-a", url, ChangeLog.Position.START, 1);
            });
            // Because the relay worked last time, it is the only route tried. The direct address
            // is skipped.
            assertThat(tried).singleElement().asString().contains("/api/cluster/relay/till-a/");

            // No relay is configured for till-z: the direct failure is what is reported.
            assertThatThrownBy(() -> routes.call(peers.find("till-z").orElseThrow(), "example",
                    url -> client.changes("till-z", url, ChangeLog.Position.START, 1)))
                    .isInstanceOf(PeerClient.PeerException.class)
                    .hasMessageStartingWith("Касата на http://127.0.0.1:" + dead)
                    .hasMessageNotContaining("relay");
        } finally {
            // The peers file is shared with other tests, so the direct peer entry for till-a is
            // written back whether or not the test passed.
            b.peerOf(a);
            gateway.destroy();
        }
    }
}
