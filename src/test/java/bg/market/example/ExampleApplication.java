package bg.market.example;

import bg.market.replication.ClusterMembership;
import bg.market.replication.ReplicationContext;

import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/** The example host: the shortest service that takes the replication module in. */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /** At start the service loads its defaults as seed data, as long as replication allows it. */
    @Bean
    ApplicationRunner defaults(ClusterMembership membership, ExampleController controller) {
        return args -> {
            if (membership.mayCreateDefaults()) {
                ReplicationContext.runAsSeed(controller::loadDefaults);
            }
        };
    }
}
