package tv.ip.analytics.dao;

import java.util.List;

import tv.ip.analytics.database.FactModelEntity;

/**
 * This is used to query the db table
 * `fact_model_entity`
 */
public interface FactModelDao {
    /**
     * Lists every model stored for the given user.
     */
    List<FactModelEntity> findByUserId(String userId);

    /**
     * Lists every stored model, of any user.
     */
    List<FactModelEntity> getAll();

    /**
     * Returns the generated model id.
     */
    long insert(FactModelEntity factModel);

    void delete(long id);
}
