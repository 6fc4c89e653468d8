package bg.market.replication;

import bg.market.replication.timing.ServiceTimingFilter;
import bg.market.replication.timing.ServiceTimingLog;
import bg.market.replication.web.ReplicationRequestFilter;
import bg.market.replication.web.ReplicationSigner;
import bg.market.replication.web.StartGateFilter;

import java.time.Clock;

import org.flywaydb.core.Flyway;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.flyway.FlywayMigrationStrategy;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;

/**
 * Configuration for the replication module.
 */
@Configuration(proxyBeanMethods = false)
@ComponentScan(basePackageClasses = ReplicationAutoConfiguration.class)
public class ReplicationAutoConfiguration {

    /**
     * Wires the signature filter for the replication endpoint.
     *
     * <p>The filter is scoped to {@code /api/replication/*} so it does not affect other routes.
     * It runs at {@link Ordered#HIGHEST_PRECEDENCE}+10, ahead of filters registered with the
     * default order.</p>
     */
    @Bean
    FilterRegistrationBean<ReplicationRequestFilter> replicationRequestFilter(
            ReplicationSigner signer,
            ServiceName serviceName,
            RevokedNodeCheck revokedNodeCheck) {
        // Built with new rather than as a bean, so the filter is registered only through this
        // bean, with its URL pattern.
        FilterRegistrationBean<ReplicationRequestFilter> bean =
                new FilterRegistrationBean<>(new ReplicationRequestFilter(
                        signer, serviceName, revokedNodeCheck));
        bean.addUrlPatterns("/api/replication/*");
        bean.setOrder(Ordered.HIGHEST_PRECEDENCE + 10);
        return bean;
    }

    /**
     * Passes every request through the start gate, ahead of the signature filter.
     */
    @Bean
    FilterRegistrationBean<StartGateFilter> startGateFilter(StartGate gate) {

        FilterRegistrationBean<StartGateFilter> bean =
            new FilterRegistrationBean<>(new StartGateFilter(gate));
        bean.addUrlPatterns("/*");
        // Orders run lowest first: timing at HIGHEST_PRECEDENCE, then this gate at +5, then the
        // signature filter at +10. Requests the gate turns away are still timed and never reach
        // signature checks.
        bean.setOrder(Ordered.HIGHEST_PRECEDENCE + 5);
        return bean;
    }

    /**
     * State of the start gate as a health indicator.
     *
     * <p>Optional: services that do not run Actuator get the gate without the indicator.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(name = "org.springframework.boot.actuate.health.HealthIndicator")
    static class StartGateHealthConfiguration {

        @Bean
        HealthIndicator replicationStartGateHealthIndicator(
            StartGate gate) {

            // Always reports UP and carries the gate state only as details, so a closed gate does
            // not fail the service's health check.
            return () -> Health.up()
                .withDetails(gate.details())
                .build();
        }
    }

    /**
     * Timing log for this service, configured from {@code ctrl36.timing.*} with
     * {@code market.timing.*} as the fallback.
     */
    @Bean(destroyMethod = "close")
    ServiceTimingLog serviceTimingLog(
            @Value("${ctrl36.timing.enabled:${market.timing.enabled:true}}") boolean enabled,
            @Value("${ctrl36.timing.dir:${market.timing.dir:}}") String configured,
            @Value("${spring.application.name:}") String service,
            @Value("${ctrl36.timing.slow-ms:${market.timing.slow-ms:150}}") long slowMilliseconds,
            @Value("${ctrl36.timing.keep-days:${market.timing.keep-days:14}}") int keepDays,
            @Value("${ctrl36.timing.service-max-mb:${market.timing.service-max-mb:20}}") long maxMegabytes) {

        // Megabytes are converted to bytes here, for example 20 becomes 20 971 520.
        return new ServiceTimingLog(enabled, ServiceTimingLog.folder(configured), service,
            slowMilliseconds, keepDays, maxMegabytes * 1024 * 1024, Clock.systemDefaultZone());
    }

    @Bean
    FilterRegistrationBean<ServiceTimingFilter> serviceTimingFilter(ServiceTimingLog log) {

        FilterRegistrationBean<ServiceTimingFilter> bean =
            new FilterRegistrationBean<>(new ServiceTimingFilter(log));
        bean.addUrlPatterns("/*");
        // Outermost, so the time spent in every other filter is counted.
        bean.setOrder(Ordered.HIGHEST_PRECEDENCE);
        return bean;
    }

    /**
     * Runs the replication migrations after the service's own, with their own history
     * table.
     *
     * <p>{@code baselineOnMigrate} lets that history table start on a database that
     * already has a schema.
     */
    @Bean
    FlywayMigrationStrategy replicationMigrationStrategy() {
        return flyway -> {
            // The service's migrations run first, so replication migrations see the service schema
            // already migrated.
            flyway.migrate();
            // The service configuration is copied, including its data source, and only the
            // locations and history table are changed, so the service's own history table is left
            // alone. Baseline version 0 means every versioned replication migration from 1 up
            // still runs after the baseline.
            Flyway.configure(flyway.getConfiguration().getClassLoader())
                    .configuration(flyway.getConfiguration())
                    .locations("classpath:db/replication")
                    .table("flyway_replication_history")
                    .baselineOnMigrate(true)
                    .baselineVersion("0")
                    .load()
                    .migrate();
        };
    }
}
