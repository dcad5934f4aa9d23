/*
 * Receives a successful config response, updates the flush and collect intervals with lower
 * bounds, then launches ConfigFetchContinuation on the analytics scope to rebuild the models.
 */
package tv.ip.analytics;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import tv.ip.analytics.network.ResponseCallback;
import tv.ip.analytics.log.Logger;
import tv.ip.analytics.model.Config;

public final class ConfigSuccessCallback extends ResponseCallback<Config> {
    public final Analytics analytics;

    @Override
    public void onSuccess(Config response) {
        Config config = response;
        Logger.debug("ANALYTICS_LOG", "getConfig:onSuccess");
        // Long.valueOf never returns null, so this only tests that config is non-null; a null
        // config leaves both intervals unchanged.
        if ((config == null ? null : Long.valueOf(config.getFlushInterval())) != null) {
            // The flush interval has a 60-second floor: 15 becomes 60, while 300 stays 300.
            this.analytics.sendIntervalSeconds = Math.max(config.getFlushInterval(), 60L);
        }
        if ((config == null ? null : Long.valueOf(config.getCollectInterval())) != null) {
            // The collect interval has a 30-second floor: 10 becomes 30.
            this.analytics.collectIntervalSeconds = Math.max(config.getCollectInterval(), 30L);
        }
        Logger.debug("ANALYTICS_LOG", Intrinsics.stringPlus("getConfig:onSuccess: flushInterval: ", this.analytics.sendIntervalSeconds));
        Logger.debug("ANALYTICS_LOG", Intrinsics.stringPlus("getConfig:onSuccess: collectInterval: ", this.analytics.collectIntervalSeconds));
        // A null completion is passed because launch supplies its own; the model rebuild runs on
        // the scope's context.
        BuildersKt.launch(this.analytics.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ConfigFetchContinuation(this.analytics, config, null));
    }

    public ConfigSuccessCallback(Analytics analytics) {
        super();
        this.analytics = analytics;
    }
}
