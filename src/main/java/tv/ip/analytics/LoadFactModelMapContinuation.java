package tv.ip.analytics;

import d.a.t;

import i.g.j.a.h_2;

import tv.ip.analytics.database.FactModelEntity;
import tv.ip.analytics.log.Logger2;

@i.g.j.a.e_2(c = "tv.ip.analytics.Analytics$loadFactModelMap$1", f = "Analytics.kt", l = {}, m = "invokeSuspend")
public final class LoadFactModelMapContinuation extends h_2 implements i.i.a.c<t, i.g.d_2<? super i.e_2>, Object> {
    
    public final Analytics analytics;

    @Override
    public Object b(Object receiver, Object completion) {
        t scope = (t) receiver;
        i.g.d_2 continuation = (i.g.d_2) completion;
        final LoadFactModelMapContinuation task = new LoadFactModelMapContinuation(analytics, continuation);
        i.e_2 unit = i.e_2.a;
        task.g(unit);
        return unit;
    }

    public LoadFactModelMapContinuation(Analytics analytics, i.g.d_2<? super LoadFactModelMapContinuation> completion) {
        super(2, (i.g.d_2) completion);
        this.analytics = analytics;
    }

    @Override
    public final i.g.d_2<i.e_2> d(Object receiver, i.g.d_2<?> completion) {
        return (i.g.d_2<i.e_2>) (i.g.d_2) new LoadFactModelMapContinuation(this.analytics, (i.g.d_2) completion);
    }

    @Override
    public final Object g(Object result) {
        g.d.a.c.a.K0(result);
        // The read happens before the clear, so the map is empty only briefly and never holds a
        // mix of old and new entries.
        Iterable<FactModelEntity> storedModels = this.analytics.database.factModelDao().getByUserId(this.analytics.userId);
        this.analytics.factModels.clear();
        // Models with the same fact name collapse to the last one read.
        for (final FactModelEntity factModelEntity : storedModels) {
            this.analytics.factModels.put(factModelEntity.getFact(), factModelEntity);
        }
        String message = i.i.b.e_2.f("loadFactModelMap: factModelMap -> ", this.analytics.factModels);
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
        // Same ending as the config path: the loop starts only when models exist, and default
        // facts are always created.
        if (!this.analytics.factModels.isEmpty()) {
            Analytics.createEventLoop(this.analytics);
        }
        Analytics.createDefaultFacts(this.analytics);
        return i.e_2.a;
    }
}
