package bg.market.replication;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * The one JSON mapper of replication: change payloads, pages, inbox items and refusals.
 *
 * <p>java.time values are written as ISO text, which PostgreSQL casts from; floating-point
 * numbers are read back as {@link java.math.BigDecimal}, so no digit is lost.
 */
public final class ReplicationJson {

    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .addModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .build();

    private ReplicationJson() {
    }

    public static ObjectMapper mapper() {
        return MAPPER;
    }
}
