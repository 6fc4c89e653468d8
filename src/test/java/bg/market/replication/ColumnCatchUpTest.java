/*
 * Simulates an item type that has gained a column by clearing that column and shrinking the
 * recorded column list. ColumnCatchUp.recheck must then fill the column from the logged versions
 * that carry it. In the second test, a row whose referenced category is missing keeps failing for
 * sixty run calls. It is then caught up by a recheck after the category appears.
 */
package bg.market.replication;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.example.Till;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class ColumnCatchUpTest {

    @Test
    void aColumnATypeGainsIsFilledFromTheVersionsThatCarryIt() {
        Till a = Till.a();
        UUID item = UUID.randomUUID();
        a.send("PUT", "/items/" + item, "{\"name\":\"Ориз\",\"price\":4.20}");
        // As before items had a price: the column empty, the recorded columns without it.
        a.jdbc().update("UPDATE item SET price = NULL WHERE id = ?", item);
        // The recorded columns leave out price, and 'before' is a hash that differs from the
        // current one, so recheck sees a changed type.
        a.jdbc().update("UPDATE replication_type_columns SET columns = 'category,extraCategories,name,photo', "
                + "columns_hash = 'before' WHERE entity_type = 'item'");

        // recheck finds price missing from the recorded set and fills it from the logged payload
        // that has 4.20.
        a.bean(ColumnCatchUp.class).recheck();

        assertThat(a.jdbc().queryForObject("SELECT price::text FROM item WHERE id = ?", String.class, item))
                .isEqualTo("4.20");
        // The recorded columns are updated to include price after the catch-up.
        assertThat(a.bean(ReplicationStore.class).typeColumns("item")).hasValueSatisfying(
                columns -> assertThat(columns).contains("price"));
    }

    @Test
    void rowsLetGoAfterSixtyRunsAreCaughtUpAtTheNextRecheck() {
        Till a = Till.a();
        UUID category = ChangeCaptureTest.category(a);
        UUID item = UUID.randomUUID();
        a.send("PUT", "/items/" + item, "{\"name\":\"Брашно\",\"categoryId\":\"" + category + "\"}");
        // As before items had a category, and before the category it points at had come.
        a.jdbc().update("UPDATE item SET category_id = NULL WHERE id = ?", item);
        // Without the category row, setting category_id back cannot succeed yet.
        a.jdbc().update("DELETE FROM category WHERE id = ?", category);
        a.jdbc().update("UPDATE replication_type_columns SET columns = 'extraCategories,name,photo,price', "
                + "columns_hash = 'before' WHERE entity_type = 'item'");
        ColumnCatchUp catchUp = a.bean(ColumnCatchUp.class);
        catchUp.recheck();
        // Sixty run calls, and the row is still not filled because its category is missing.
        for (int run = 0; run < 60; run++) {
            catchUp.run();
        }

        a.jdbc().update("INSERT INTO category (id, name) VALUES (?, ?)", category, "Храни " + category);
        // Once the category exists, a recheck writes the item's category_id again.
        catchUp.recheck();

        assertThat(a.jdbc().queryForObject("SELECT category_id FROM item WHERE id = ?", UUID.class, item))
                .isEqualTo(category);
    }
}
