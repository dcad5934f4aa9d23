package tv.ip.analytics;

import android.os.Bundle;

import d.a.t;

import i.g.j.a.h_2;

import tv.ip.analytics.database.FactModelEntity;
import tv.ip.analytics.log.Logger2;
import tv.ip.analytics.model.Fact;

@i.g.j.a.e_2(c = "tv.ip.analytics.Analytics$insertFact$1", f = "Analytics.kt", l = {}, m = "invokeSuspend")
public final class InsertFactContinuation extends h_2 implements i.i.a.c<t, i.g.d_2<? super i.e_2>, Object> {
    
    public final Analytics analytics;
    public final FactModelEntity factModelEntity;
    public final Bundle extras;

    @Override
    public Object b(Object receiver, Object completion) {
        t scope = (t) receiver;
        i.g.d_2 continuation = (i.g.d_2) completion;
        final InsertFactContinuation task = new InsertFactContinuation(analytics, factModelEntity, extras, continuation);
        i.e_2 unit = i.e_2.a;
        task.g(unit);
        return unit;
    }

    public InsertFactContinuation(Analytics analytics, FactModelEntity factModelEntity, Bundle bundle,
                                  i.g.d_2<? super InsertFactContinuation> completion) {
        super(2, (i.g.d_2) completion);
        this.analytics = analytics;
        this.factModelEntity = factModelEntity;
        this.extras = bundle;
    }

    @Override
    public final i.g.d_2<i.e_2> d(Object receiver, i.g.d_2<?> completion) {
        return (i.g.d_2<i.e_2>) (i.g.d_2) new InsertFactContinuation(this.analytics, this.factModelEntity, this.extras,
                (i.g.d_2) completion);
    }

    @Override
    public final Object g(Object result) {
        g.d.a.c.a.K0(result);
        // The stored value for this model seeds the new fact so earlier counts carry over.
        final long storedValue = this.analytics.database.factDao().queryByFactModelId(this.factModelEntity.getFactModelId());
        final Analytics analytics = this.analytics;
        FactModelEntity factModelEntity = this.factModelEntity;
        Fact fact = new Fact(factModelEntity, analytics.database, analytics.scope, analytics.collectIntervalSeconds, storedValue);
        // For each declared dimension, the global value is set first and an extra with the same
        // key then overwrites it. For example, global nick "a" and extra nick "b" leave "b".
        for (final String key : this.factModelEntity.getDimensions()) {
            final String value = this.analytics.globalDimensions.get(key);
            if (value != null) {
                fact.setDimension$analytics_release(key, value);
            }
            if (this.extras != null) {
                // Extras of any type are stored as their toString() text.
                Object extra = this.extras.get(key);
                if (extra != null) {
                    fact.setDimension$analytics_release(key, extra.toString());
                }
            }
        }
        Logger2.debug("ANALYTICS_LOG", i.i.b.e_2.f("createFact: fact -> ", fact));
        // Replaces any existing fact with the same name.
        this.analytics.facts.put(this.factModelEntity.getFact(), fact);
        Logger2.debug("ANALYTICS_LOG", i.i.b.e_2.f("createFact: factMap -> ", this.analytics.facts));
        return i.e_2.a;
    }
}
