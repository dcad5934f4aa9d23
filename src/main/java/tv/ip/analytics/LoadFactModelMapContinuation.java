/*
 * Coroutine body that rebuilds analytics.factModels from the models stored for the current user,
 * without any config fetch. After that it ends like the config path: it starts the event loop if
 * any models were loaded and then creates the default facts. invoke and create each build a fresh
 * instance bound to the given completion, and invoke runs the body at once.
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

import tv.ip.analytics.database.FactModelEntity;
import tv.ip.analytics.log.Logger;

@DebugMetadata(c = "tv.ip.analytics.Analytics$loadFactModelMap$1", f = "Analytics.kt", l = {}, m = "invokeSuspend")
public final class LoadFactModelMapContinuation extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    
    public final Analytics analytics;

    @Override
    public Object invoke(CoroutineScope receiver, Continuation<? super Unit> completion) {
        Continuation continuation = (Continuation) completion;
        // The body runs synchronously on a new instance; invoke returns Unit without suspending.
        final LoadFactModelMapContinuation task = new LoadFactModelMapContinuation(analytics, continuation);
        Unit unit = Unit.INSTANCE;
        task.invokeSuspend(unit);
        return unit;
    }

    public LoadFactModelMapContinuation(Analytics analytics, Continuation<? super LoadFactModelMapContinuation> completion) {
        super(2, (Continuation) completion);
        this.analytics = analytics;
    }

    @Override
    public final Continuation<Unit> create(Object receiver, Continuation<?> completion) {
        return (Continuation<Unit>) (Continuation) new LoadFactModelMapContinuation(this.analytics, (Continuation) completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows a failed resume result before any state changes.
        ResultKt.throwOnFailure(result);
        // The query runs before the map is cleared, so a failing query leaves the old map in
        // place.
        Iterable<FactModelEntity> storedModels = this.analytics.database.modelDao().findByUserId(this.analytics.userId);
        // Cleared so entries from an earlier load or another user do not remain.
        this.analytics.factModels.clear();
        for (final FactModelEntity factModelEntity : storedModels) {
            // Models that share a fact name collapse to the last one returned by the query.
            this.analytics.factModels.put(factModelEntity.getFact(), factModelEntity);
        }
        String message = Intrinsics.stringPlus("loadFactModelMap: factModelMap -> ", this.analytics.factModels);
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
        // With no stored models, no event loop is started.
        if (!this.analytics.factModels.isEmpty()) {
            Analytics.createEventLoop(this.analytics);
        }
        // Default facts are created whether or not any models were loaded.
        Analytics.createDefaultFacts(this.analytics);
        return Unit.INSTANCE;
    }
}
