/*
 * Sets up a till whose change log holds an item change from another node while the item type's
 * columns are not recorded. It then restarts the till and pulls. The test requires that the item
 * row and its extra-category link get written, and that a column hash for the item type is
 * recorded.
 */
package bg.market.replication;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.example.Till;

import java.time.OffsetDateTime;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class TypeCatchUpTest {

    @Test
    void rowsOfATypeKeptFromBeforeItWasKnownAreWrittenOnceItIs() {
        // A separate till named till-t, so its tables can be edited and it can be stopped without
        // touching till-a or till-b.
        Till till = Till.create("till-t").start();
        UUID category = ChangeCaptureTest.category(till);
        UUID item = UUID.randomUUID();
        till.stop();
        // As the service left it before it knew items: the type not recorded, its change only seen.
        till.jdbc().update("DELETE FROM replication_type_columns WHERE entity_type = 'item'");
        // The payload names the category created above, both as the main category and in
        // extraCategories. This gives the one item_extra_category row expected after the pull.
        till.jdbc().update("INSERT INTO change_log (id, node_id, entity_type, entity_id, operation, payload, changed_at) "
                        + "VALUES (?, 'till-x', 'item', ?, 'UPSERT', ?, ?)", UUID.randomUUID(), item,
                "{\"id\":\"" + item + "\",\"name\":\"Сол\",\"category\":\"" + category + "\",\"extraCategories\":[\""
                        + category + "\"]}", OffsetDateTime.now());

        till.start();
        till.pull();

        assertThat(till.jdbc().queryForObject("SELECT name FROM item WHERE id = ?", String.class, item)).isEqualTo("Сол");
        assertThat(till.jdbc().queryForList("SELECT category_id FROM item_extra_category WHERE item_id = ?",
                UUID.class, item)).containsExactly(category);
        // The item type's column hash must now be recorded, the state whose absence was set up
        // before the restart.
        assertThat(till.bean(ReplicationStore.class).typeColumnHashes()).containsKey("item");
        till.stop();
    }
}
