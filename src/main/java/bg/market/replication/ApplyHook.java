package bg.market.replication;

import java.util.Map;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;

/** Участва в прилагането на репликирани промени. */
public interface ApplyHook {

  /**
   * Извиква се, след като промяната на елемента е приложена локално.
   *
   * @param values декодираното състояние на елемента
   */
  void afterApply(
      String entityType,
      UUID entityId,
      ChangeOperation op,
      Map<String, Object> values,
      JdbcTemplate jdbc);
}
