/*
 * Coroutine body that applies a fetched config. It rebuilds analytics.factModels from the config's
 * facts and upserts each model into the database. It then deletes any model stored for the user
 * whose fact is not in the new map, together with its in-memory fact. Finally it starts the event
 * loop if any models remain, and creates the default facts. invoke and create each build a fresh
 * instance bound to the given completion; invoke runs the body at once and returns Unit.
 */
package tv.ip.analytics;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScope;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import java.util.Iterator;

import tv.ip.analytics.database.FactModelEntity;
import tv.ip.analytics.log.Logger;
import tv.ip.analytics.model.Config;

@DebugMetadata(c = "tv.ip.analytics.Analytics$getConfig$1$onSuccess$1", f = "Analytics.kt", l = {}, m = "invokeSuspend")
public final class ConfigFetchContinuation extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    
    // Shared target whose factModels, facts, database, userId and apiKey are read and changed by
    // the body.
    public final Analytics analytics;
    // May be null; then no models are inserted and every model stored for the user is deleted
    // below.
    public final Config config;

    @Override
    public Object invoke(CoroutineScope receiver, Continuation<? super Unit> completion) {
        Continuation continuation = (Continuation) completion;
        // The body runs synchronously on a new instance, so invoke never suspends.
        final ConfigFetchContinuation task = new ConfigFetchContinuation(analytics, config, continuation);
        Unit unit = Unit.INSTANCE;
        task.invokeSuspend(unit);
        return unit;
    }

    public ConfigFetchContinuation(Analytics analytics, Config config, Continuation<? super ConfigFetchContinuation> completion) {
        super(2, (Continuation) completion);
        this.analytics = analytics;
        this.config = config;
    }

    @Override
    public final Continuation<Unit> create(Object receiver, Continuation<?> completion) {
        return (Continuation<Unit>) (Continuation) new ConfigFetchContinuation(this.analytics, this.config, (Continuation) completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows if the coroutine was resumed with a failure, before any state is touched.
        ResultKt.throwOnFailure(result);
        // Cleared first so the map holds only models from this config; the delete pass below
        // depends on this.
        this.analytics.factModels.clear();
        if (this.config != null) {
            Iterable facts = this.config.getFacts();
            if (facts != null) {
                Iterator iterator = facts.iterator();
                while (iterator.hasNext()) {
                    FactModelEntity factModelEntity = (FactModelEntity) iterator.next();
                    // Each model is stamped with the current user id and with the API key as its
                    // auth token before it is stored.
                    factModelEntity.setUserId(this.analytics.userId);
                    factModelEntity.setAuthToken(this.analytics.apiKey);
                    // A model with no metrics gets "count" as its single metric.
                    if (factModelEntity.getMetrics().isEmpty()) {
                        factModelEntity.getMetrics().add("count");
                    }
                    String message = Intrinsics.stringPlus("getConfig:onSuccess: upsert model: ", factModelEntity);
                    Intrinsics.checkNotNullParameter("ANALYTICS_LOG", "tag");
                    Intrinsics.checkNotNullParameter(message, "message");
                    Intrinsics.checkNotNullParameter("ANALYTICS_LOG", "tag");
                    Intrinsics.checkNotNullParameter(message, "message");
                    // Chunk walk left over from inlined logging; has no effect
                    if (1 <= Logger.maxLevel && message.length() > 4096) {
                        int offset = 0;
                        while (offset < message.length()) {
                            message.length();
                            offset += 4096;
                        }
                    }
                    // The value insert returns becomes the model's id; the delete pass later uses
                    // that id to remove stored rows.
                    factModelEntity.setFactModelId(this.analytics.database.modelDao().insert(factModelEntity));
                    // Keyed by fact name, so if two models share a fact, the later one replaces
                    // the earlier in the map.
                    this.analytics.factModels.put(factModelEntity.getFact(), factModelEntity);
                }
            }
        }
        // Runs after the map is rebuilt: any stored model for this user whose fact is no longer in
        // the map is deleted from the database, and its fact is dropped.
        for (FactModelEntity storedEntity : this.analytics.database.modelDao().findByUserId(this.analytics.userId)) {
            if (this.analytics.factModels.get(storedEntity.getFact()) == null) {
                String deleteMessage = Intrinsics.stringPlus("getConfig:onSuccess: delete model: ", storedEntity);
                Intrinsics.checkNotNullParameter("ANALYTICS_LOG", "tag");
                Intrinsics.checkNotNullParameter(deleteMessage, "message");
                Intrinsics.checkNotNullParameter("ANALYTICS_LOG", "tag");
                Intrinsics.checkNotNullParameter(deleteMessage, "message");
                if (1 <= Logger.maxLevel && deleteMessage.length() > 4096) {
                    int offset = 0;
                    while (offset < deleteMessage.length()) {
                        deleteMessage.length();
                        offset += 4096;
                    }
                }
                // The in-memory fact is dropped first, then the stored row is deleted by its id.
                this.analytics.facts.remove(storedEntity.getFact());
                this.analytics.database.modelDao().delete(storedEntity.getFactModelId());
            }
        }
        String mapMessage = Intrinsics.stringPlus("getConfig:onSuccess: factModelMap -> ", this.analytics.factModels);
        Intrinsics.checkNotNullParameter("ANALYTICS_LOG", "tag");
        Intrinsics.checkNotNullParameter(mapMessage, "message");
        Intrinsics.checkNotNullParameter("ANALYTICS_LOG", "tag");
        Intrinsics.checkNotNullParameter(mapMessage, "message");
        if (1 <= Logger.maxLevel && mapMessage.length() > 4096) {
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
        return Unit.INSTANCE;
    }
}
