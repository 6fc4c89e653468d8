/*
 * Checks both directions of change capture on the founder till. Item writes made through the HTTP
 * API must appear as ordered change_log rows: upserts carry a JSON payload, the photo is replaced
 * by its length and hash, and a delete has no payload. A ChangeRecord applied from another node
 * must write the item, its extra-category join rows and a pending-binary request for the photo.
 * category and the payload helpers are shared with other tests.
 */
package bg.market.replication;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.example.Till;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.core.type.TypeReference;

import org.junit.jupiter.api.Test;

/** What the listener records of the host's writes, and what the applier writes from it. */
class ChangeCaptureTest {

    /**
     * The assertions compare the logged photo against the length and hash of these bytes, so the
     * photo that itemJson sends must decode to exactly them.
     */
    private static final byte[] PHOTO = {1, 2, 3};

    @Test
    @SuppressWarnings("unchecked")
    void writesOfAnItemLeaveTheirRowsInTheChangeLog() throws Exception {
        Till a = Till.a();
        UUID first = category(a);
        UUID second = category(a);
        UUID item = UUID.randomUUID();

        a.send("PUT", "/items/" + item, itemJson(first, "\"" + first + "\""));
        List<Map<String, Object>> inserted = rows(a, item);
        // One item write may log several rows. All of them must be upserts.
        assertThat(inserted).isNotEmpty().allSatisfy(row -> assertThat(row.get("operation")).isEqualTo("UPSERT"));
        // rows orders by sequence, so the last row is the item's own snapshot after the write.
        Map<String, Object> payload = payload(inserted.get(inserted.size() - 1));
        // The extra categories are logged as a list of ids. The photo is logged as a map holding
        // its length and SHA-256, not its bytes.
        assertThat(payload).containsEntry("id", item.toString()).containsEntry("category", first.toString())
                .containsEntry("extraCategories", List.of(first.toString()))
                .containsEntry("photo", Map.of("$binaryLength", 3, "$binarySha256", RowSnapshot.sha256(PHOTO)));

        a.send("PUT", "/items/" + item, itemJson(first, "\"" + first + "\",\"" + second + "\""));
        List<Map<String, Object>> updated = rows(a, item);
        // Changing only the extra categories adds exactly one new log row.
        assertThat(updated).hasSize(inserted.size() + 1);
        assertThat((List<Object>) payload(updated.get(updated.size() - 1)).get("extraCategories"))
                .containsExactlyInAnyOrder(first.toString(), second.toString());

        a.send("DELETE", "/items/" + item, null);
        List<Map<String, Object>> deleted = rows(a, item);
        assertThat(deleted).hasSize(updated.size() + 1);
        // A delete is logged with operation DELETE and a null payload.
        assertThat(deleted.get(deleted.size() - 1)).containsEntry("operation", "DELETE").containsEntry("payload", null);
    }

    @Test
    void anAppliedChangeWritesTheRowItsJoinRowsAndAsksForThePhoto() {
        Till a = Till.a();
        UUID first = category(a);
        UUID second = category(a);
        UUID item = UUID.randomUUID();
        String payload = "{\"id\":\"" + item + "\",\"name\":\"Чай\",\"price\":2.50,\"category\":\"" + first + "\","
                + "\"photo\":{\"$binaryLength\":3,\"$binarySha256\":\"" + RowSnapshot.sha256(PHOTO) + "\"},"
                + "\"extraCategories\":[\"" + first + "\",\"" + second + "\"]}";
        ChangeRecord change = ChangeRecord.local("till-x", "item", item, ChangeOperation.UPSERT, payload,
                Instant.now(), "ана");

        // The photo arrives only as length and hash, so the applier can write the row but must
        // fetch the bytes later.
        assertThat(a.bean(ChangeApplier.class).apply(change, "till-x")).isEqualTo(ChangeApplier.Outcome.APPLIED);

        assertThat(a.jdbc().queryForMap("SELECT name, price::text AS price, category_id FROM item WHERE id = ?", item))
                .containsEntry("name", "Чай").containsEntry("price", "2.50").containsEntry("category_id", first);
        assertThat(a.jdbc().queryForList("SELECT category_id FROM item_extra_category WHERE item_id = ?", UUID.class, item))
                .containsExactlyInAnyOrder(first, second);
        // The pending binary records till-x, the node the change came from, as the place to fetch
        // the photo.
        assertThat(a.jdbc().queryForList(
                "SELECT source_node_id FROM replication_pending_binaries WHERE entity_id = ? AND property = 'photo'",
                String.class, item)).containsExactly("till-x");
    }

    /**
     * Creates a category with a unique name through the till's API and returns its id. The unique
     * name keeps repeated calls from colliding on the shared tills.
     */
    static UUID category(Till till) {
        UUID id = UUID.randomUUID();
        till.send("PUT", "/categories/" + id, "{\"name\":\"Category " + id + "\"}");
        return id;
    }

    private static String itemJson(UUID category, String extras) {
        return "{\"name\":\"Вода\",\"price\":1.20,\"photo\":\"AQID\",\"categoryId\":\"" + category + "\","
                + "\"extraCategoryIds\":[" + extras + "]}";
    }

    /**
     * Ordering by sequence is what lets callers take the last element as the newest change for the
     * entity.
     */
    private static List<Map<String, Object>> rows(Till till, UUID entityId) {
        return till.jdbc().queryForList(
                "SELECT operation, payload FROM change_log WHERE entity_id = ? ORDER BY sequence", entityId);
    }

    private static Map<String, Object> payload(Map<String, Object> row) throws Exception {
        // The payload column holds JSON text, read back with the replication mapper into a plain
        // map.
        return ReplicationJson.mapper().readValue((String) row.get("payload"), new TypeReference<>() {});
    }
}
