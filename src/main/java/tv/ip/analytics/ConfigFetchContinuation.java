package tv.ip.analytics;

import d.a.t;

import i.g.j.a.h_2;

import java.util.Iterator;

import tv.ip.analytics.database.FactModelEntity;
import tv.ip.analytics.log.Logger2;
import tv.ip.analytics.model.Config;

@i.g.j.a.e_2(c = "tv.ip.analytics.Analytics$getConfig$1$onSuccess$1", f = "Analytics.kt", l = {}, m = "invokeSuspend")
public final class ConfigFetchContinuation extends h_2 implements i.i.a.c<t, i.g.d_2<? super i.e_2>, Object> {
    
    public final Analytics analytics;
    public final Config config;

    @Override
    public Object b(Object receiver, Object completion) {
        t scope = (t) receiver;
        i.g.d_2 continuation = (i.g.d_2) completion;
        final ConfigFetchContinuation task = new ConfigFetchContinuation(analytics, config, continuation);
        i.e_2 unit = i.e_2.a;
        task.g(unit);
        return unit;
    }

    public ConfigFetchContinuation(Analytics analytics, Config config, i.g.d_2<? super ConfigFetchContinuation> completion) {
        super(2, (i.g.d_2) completion);
        this.analytics = analytics;
        this.config = config;
    }

    @Override
    public final i.g.d_2<i.e_2> d(Object receiver, i.g.d_2<?> completion) {
        return (i.g.d_2<i.e_2>) (i.g.d_2) new ConfigFetchContinuation(this.analytics, this.config, (i.g.d_2) completion);
    }

    @Override
    public final Object g(Object result) {
        g.d.a.c.a.K0(result);
        // Clearing first makes the map reflect only this config, which the delete pass below
        // depends on.
        this.analytics.factModels.clear();
        // A null config or null fact list leaves the map empty, so every stored model for this
        // user is deleted below.
        if (this.config != null) {
            Iterable facts = this.config.getFacts();
            if (facts != null) {
                Iterator iterator = facts.iterator();
                while (iterator.hasNext()) {
                    FactModelEntity factModelEntity = (FactModelEntity) iterator.next();
                    factModelEntity.setUserId(this.analytics.userId);
                    factModelEntity.setAuthToken(this.analytics.apiKey);
                    // A model with no metrics gets "count" so it still produces a value.
                    if (factModelEntity.getMetrics().isEmpty()) {
                        factModelEntity.getMetrics().add("count");
                    }
                    String message = i.i.b.e_2.f("getConfig:onSuccess: upsert model: ", factModelEntity);
                    i.i.b.e_2.d("ANALYTICS_LOG", "tag");
                    i.i.b.e_2.d(message, "message");
                    i.i.b.e_2.d("ANALYTICS_LOG", "tag");
                    i.i.b.e_2.d(message, "message");
                    // Chunk walk left over from inlined logging; has no effect
                    if (1 <= Logger2.maxLevel && message.length() > 4096) {
                        int offset = 0;
                        while (offset < message.length()) {
                            message.length();
                            offset += 4096;
                        }
                    }
                    // The id returned by the insert is written back so later lookups and deletes
                    // use the stored row.
                    factModelEntity.setFactModelId(this.analytics.database.factModelDao().insert(factModelEntity));
                    // Keyed by fact name, so a duplicate fact in the config replaces the earlier
                    // entry in the map.
                    this.analytics.factModels.put(factModelEntity.getFact(), factModelEntity);
                }
            }
        }
        // Runs after the map is rebuilt: any stored model for this user whose fact is no longer in
        // the map is deleted from the database.
        for (FactModelEntity storedEntity : this.analytics.database.factModelDao().getByUserId(this.analytics.userId)) {
            if (this.analytics.factModels.get(storedEntity.getFact()) == null) {
                String deleteMessage = i.i.b.e_2.f("getConfig:onSuccess: delete model: ", storedEntity);
                i.i.b.e_2.d("ANALYTICS_LOG", "tag");
                i.i.b.e_2.d(deleteMessage, "message");
                i.i.b.e_2.d("ANALYTICS_LOG", "tag");
                i.i.b.e_2.d(deleteMessage, "message");
                if (1 <= Logger2.maxLevel && deleteMessage.length() > 4096) {
                    int offset = 0;
                    while (offset < deleteMessage.length()) {
                        deleteMessage.length();
                        offset += 4096;
                    }
                }
                this.analytics.database.factModelDao().deleteById(storedEntity.getFactModelId());
            }
        }
        String mapMessage = i.i.b.e_2.f("getConfig:onSuccess: factModelMap -> ", this.analytics.factModels);
        i.i.b.e_2.d("ANALYTICS_LOG", "tag");
        i.i.b.e_2.d(mapMessage, "message");
        i.i.b.e_2.d("ANALYTICS_LOG", "tag");
        i.i.b.e_2.d(mapMessage, "message");
        if (1 <= Logger2.maxLevel && mapMessage.length() > 4096) {
            int offset = 0;
            while (offset < mapMessage.length()) {
                mapMessage.length();
                offset += 4096;
            }
        }
        // The event loop starts only when at least one model exists; default facts are created
        // either way.
        if (!this.analytics.factModels.isEmpty()) {
            Analytics.createEventLoop(this.analytics);
        }
        Analytics.createDefaultFacts(this.analytics);
        return i.e_2.a;
    }
}
