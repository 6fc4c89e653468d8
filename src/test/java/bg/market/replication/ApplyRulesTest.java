/*
 * Feeds hand-built ChangeRecords straight into the founder till's ChangeApplier and checks the
 * outcome it reports and the rows it leaves. The cases are: newest wins, a repeat, a change that
 * waits for a missing row, and a seeded row giving way to a real one. The last test drives two
 * running tills through pull rounds instead, so that both sides converge on one category when
 * their names collide.
 */
package bg.market.replication;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.example.Till;

import java.time.Instant;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The rules by which ChangeApplier writes what other tills changed. */
class ApplyRulesTest {

    @Test
    void theNewestChangeWinsAndAnOlderOneWritesWhatNoNewerVersionHas() {
        Till a = Till.a();
        ChangeApplier applier = a.bean(ChangeApplier.class);
        UUID item = UUID.randomUUID();
        Instant now = Instant.now();
        ChangeRecord newer = change("till-x", "item", item, "\"name\":\"Нов\"", now, "ана");
        // The older change carries a price that the newer one lacks, so the price column is the
        // field that only the older version supplies.
        ChangeRecord older = change("till-y", "item", item, "\"name\":\"Стар\",\"price\":3.10", now.minusSeconds(60), "иван");

        assertThat(applier.apply(newer, "till-x")).isEqualTo(ChangeApplier.Outcome.APPLIED);
        // The change is reported STALE, yet its price is still written, as the query below shows:
        // name 'Нов' from the newer change and price 3.10 from the older one.
        assertThat(applier.apply(older, "till-y")).isEqualTo(ChangeApplier.Outcome.STALE);
        // The same record again, with the same change id, is recognised and not applied twice.
        assertThat(applier.apply(newer, "till-x")).isEqualTo(ChangeApplier.Outcome.DUPLICATE);

        assertThat(a.jdbc().queryForMap("SELECT name, price::text AS price FROM item WHERE id = ?", item))
                .containsEntry("name", "Нов").containsEntry("price", "3.10");
    }

    @Test
    void aChangeWaitsForItsReferencedRowAndIsAppliedOnceItArrives() {
        Till a = Till.a();
        ChangeApplier applier = a.bean(ChangeApplier.class);
        UUID category = UUID.randomUUID();
        UUID item = UUID.randomUUID();
        ChangeRecord itemChange = change("till-x", "item", item, "\"category\":\"" + category + "\"", Instant.now(), null);

        // The referenced category does not exist yet, so the change is parked in the inbox and not
        // written.
        assertThat(applier.apply(itemChange, "till-x")).isEqualTo(ChangeApplier.Outcome.WAITING);
        assertThat(a.bean(ReplicationStore.class).inboxItem(itemChange.id())).isPresent();

        applier.apply(change("till-x", "category", category, "\"name\":\"Пристигна " + category + "\"", Instant.now(), null),
                "till-x");
        // The pull round also retries the inbox, and that retry writes the waiting item now that
        // its category exists.
        a.pull();

        assertThat(a.jdbc().queryForObject("SELECT category_id FROM item WHERE id = ?", UUID.class, item)).isEqualTo(category);
        assertThat(a.bean(ReplicationStore.class).inboxItem(itemChange.id())).isEmpty();
    }

    @Test
    void aSeededRowGivesWayToARealOneWithTheSameName() {
        Till a = Till.a();
        ChangeApplier applier = a.bean(ChangeApplier.class);
        String name = "\"name\":\"Начална " + UUID.randomUUID() + "\"";
        UUID seeded = UUID.randomUUID();
        UUID real = UUID.randomUUID();
        // The seeded row is stamped at Instant.EPOCH and marked as changed by ChangeLog.SEED.
        applier.apply(change("till-x", "category", seeded, name, Instant.EPOCH, ChangeLog.SEED), "till-x");

        assertThat(applier.apply(change("till-y", "category", real, name, Instant.now(), "ана"), "till-y"))
                .isEqualTo(ChangeApplier.Outcome.APPLIED);

        assertThat(a.jdbc().queryForList("SELECT id FROM category WHERE id IN (?, ?)", UUID.class, seeded, real))
                .containsExactly(real);
        // The seeded id is remembered as discarded, not just deleted.
        assertThat(a.bean(ReplicationStore.class).isDiscarded(seeded)).isTrue();
    }

    @Test
    void twoRealCategoriesWithTheSameNameOnTwoTillsEndAsOne() {
        Till a = Till.a();
        Till b = Till.b();
        String name = "Същата " + UUID.randomUUID();
        UUID onA = UUID.randomUUID();
        UUID onB = UUID.randomUUID();
        a.send("PUT", "/categories/" + onA, "{\"name\":\"" + name + "\"}");
        b.send("PUT", "/categories/" + onB, "{\"name\":\"" + name + "\"}");

        // The pulls go a, then b, then a again, so that whichever till first merges the duplicate
        // also sends its result back to the other.
        a.pull();
        b.pull();
        a.pull();

        // The kept id is the one that UUID.compareTo orders first. Both tills must end with
        // exactly that row under the shared name.
        UUID kept = onA.compareTo(onB) <= 0 ? onA : onB;
        for (Till till : new Till[] {a, b}) {
            assertThat(till.jdbc().queryForList("SELECT id FROM category WHERE name = ?", UUID.class, name))
                    .containsExactly(kept);
        }
    }

    /**
     * Builds an UPSERT whose payload is the id followed by the given JSON fields. For example,
     * fields "\"name\":\"X\"" gives {"id":"<id>","name":"X"}.
     */
    static ChangeRecord change(String node, String type, UUID id, String fields, Instant at, String by) {
        return ChangeRecord.local(node, type, id, ChangeOperation.UPSERT, "{\"id\":\"" + id + "\"," + fields + "}", at, by);
    }
}
