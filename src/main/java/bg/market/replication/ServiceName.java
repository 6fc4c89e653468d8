package bg.market.replication;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** The name of this service, from {@code spring.application.name}: in replication URLs and signatures. */
@Component
public class ServiceName {

    private final String value;

    public ServiceName(@Value("${spring.application.name}") String value) {
        this.value = value.trim();
    }

    public String value() {
        return value;
    }
}
