package bg.market.replication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Rations a repeated log line: counts per key and answers the count on the first and every tenth call. */
public class EveryTenth {

    private final Map<String, Long> counts = new ConcurrentHashMap<>();

    /** The count so far on the first and every tenth call for the key, otherwise 0. */
    public long count(String key) {
        long n = counts.merge(String.valueOf(key), 1L, Long::sum);
        return n == 1 || n % 10 == 0 ? n : 0;
    }
}
