package bg.market.replication;

/** SQL helpers for PostgreSQL. */
public final class Sql {

    private Sql() {
    }

    /** A quoted identifier: {@code "name"}, with inner quotes doubled. */
    public static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }
}
