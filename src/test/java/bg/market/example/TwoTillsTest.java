/*
 * Writes two categories and an item with a photo on the founder till, runs one pull round on the
 * joined till, and checks that both tills return the same item body. The test relies on the shared
 * pair from Till.a() and Till.b(), whose peers.properties point at each other's replication
 * endpoint.
 */
package bg.market.example;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** An item written on one till is read back from the other. */
class TwoTillsTest {

    @Test
    void itemWrittenOnOneTillIsReadOnTheOther() {
        Till a = Till.a();
        Till b = Till.b();
        UUID drinks = UUID.randomUUID();
        UUID cold = UUID.randomUUID();
        UUID water = UUID.randomUUID();
        a.send("PUT", "/categories/" + drinks, "{\"name\":\"Drinks " + drinks + "\"}");
        a.send("PUT", "/categories/" + cold, "{\"name\":\"Cold " + cold + "\"}");
        var written = a.send("PUT", "/items/" + water, "{\"name\":\"Water\",\"price\":1.50,\"photo\":\"AAECAwQ=\","
                + "\"categoryId\":\"" + drinks + "\",\"extraCategoryIds\":[\"" + cold + "\",\"" + drinks + "\"]}");
        assertThat(written.statusCode()).isEqualTo(200);

        // One round is enough here because the categories and the item are all waiting in the
        // founder's log when the round starts.
        b.pull();

        var read = b.send("GET", "/items/" + water, null);
        assertThat(read.statusCode()).isEqualTo(200);
        // Comparing whole bodies checks every field at once; the photo text must also come through
        // on the joined till.
        assertThat(read.body()).isEqualTo(a.send("GET", "/items/" + water, null).body()).contains("AAECAwQ=");
    }
}
