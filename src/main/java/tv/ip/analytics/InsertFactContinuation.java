/*
 * Coroutine body that builds an in-memory Fact for one model and registers it in analytics.facts
 * under the model's fact name. It reads the latest stored update for the model id, then passes it
 * to the Fact together with the database, scope and collect interval. Each of the model's
 * dimensions is filled from the global dimensions, and a non-null bundle extra for the same key
 * overrides it.
 */
package tv.ip.analytics;

import android.os.Bundle;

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
import tv.ip.analytics.model.Fact;

@DebugMetadata(c = "tv.ip.analytics.Analytics$insertFact$1", f = "Analytics.kt", l = {}, m = "invokeSuspend")
public final class InsertFactContinuation extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    
    public final Analytics analytics;
    public final FactModelEntity factModelEntity;
    public final Bundle extras;

    @Override
    public Object invoke(CoroutineScope receiver, Continuation<? super Unit> completion) {
        Continuation continuation = (Continuation) completion;
        // The body runs synchronously on a new instance; invoke returns Unit without suspending.
        final InsertFactContinuation task = new InsertFactContinuation(analytics, factModelEntity, extras, continuation);
        Unit unit = Unit.INSTANCE;
        task.invokeSuspend(unit);
        return unit;
    }

    public InsertFactContinuation(Analytics analytics, FactModelEntity factModelEntity, Bundle bundle,
                                  Continuation<? super InsertFactContinuation> completion) {
        super(2, (Continuation) completion);
        this.analytics = analytics;
        this.factModelEntity = factModelEntity;
        this.extras = bundle;
    }

    @Override
    public final Continuation<Unit> create(Object receiver, Continuation<?> completion) {
        return (Continuation<Unit>) (Continuation) new InsertFactContinuation(this.analytics, this.factModelEntity, this.extras,
                (Continuation) completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // Looked up by the model's id, so the model must already have its id from insertion.
        final long storedValue = this.analytics.database.factDao().latestUpdate(this.factModelEntity.getFactModelId());
        final Analytics analytics = this.analytics;
        Fact fact = new Fact(this.factModelEntity, analytics.database, analytics.scope, analytics.collectIntervalSeconds, storedValue);
        // Extras are applied after globals, so they win: a global realm "a" with extras realm "b"
        // gives "b". A key found in neither source is left unset.
        for (final String key : this.factModelEntity.getDimensions()) {
            final String value = this.analytics.globalDimensions.get(key);
            if (value != null) {
                fact.setDimension$analytics_release(key, value);
            }
            if (this.extras != null) {
                // Bundle values can be of any type; toString turns 5 into "5".
                Object extra = this.extras.get(key);
                if (extra != null) {
                    fact.setDimension$analytics_release(key, extra.toString());
                }
            }
        }
        Logger.debug("ANALYTICS_LOG", Intrinsics.stringPlus("createFact: fact -> ", fact));
        // Replaces any fact already registered under the same name.
        this.analytics.facts.put(this.factModelEntity.getFact(), fact);
        Logger.debug("ANALYTICS_LOG", Intrinsics.stringPlus("createFact: factMap -> ", this.analytics.facts));
        return Unit.INSTANCE;
    }
}
