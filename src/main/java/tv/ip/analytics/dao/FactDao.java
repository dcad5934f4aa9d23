package tv.ip.analytics.dao;

import java.util.List;
import java.util.Map;

public interface FactDao {
    // Adds a metric or updates an existing one
    void addMetric(long idFactModel, Map<String, String> dimensions, String metricName, double metricValue,
            long finishAt);

    long latestUpdate(long idFactModel);

    // Inserts the row unless one with the same dimensions and metric exists; returns its row id, or -1.
    long insert(FactEntity fact);

    /**
     * Rows are deleted only when both seq and finish_at are at or below the given bounds.
     */
    void deleteOld(long latestSeq, long latestFinishAt, List<Long> idsFactModel);

    List<FactEntity> findByModels(long latestFinishAt, List<Long> idsFactModel);
}
