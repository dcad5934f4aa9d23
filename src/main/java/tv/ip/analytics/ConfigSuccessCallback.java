package tv.ip.analytics;

import tv.ip.analytics.network.ResponseCallback;
import tv.ip.analytics.log.Logger2;
import tv.ip.analytics.model.Config;

/**
 * Applies the intervals from a fetched config, then hands model syncing to a coroutine.
 */
public final class ConfigSuccessCallback extends ResponseCallback<Config> {
    public final Analytics analytics;

    @Override
    public void onSuccess(Object response) {
        Config config = (Config) response;
        Logger2.debug("ANALYTICS_LOG", "getConfig:onSuccess");
        // The boxing never yields null once config is non-null, so this only guards against a null
        // config.
        if ((config == null ? null : Long.valueOf(config.getFlushInterval())) != null) {
            // The configured interval is combined with 60 seconds through an unshown helper; with
            // a null config the previous value stays.
            this.analytics.sendIntervalSeconds = g.d.a.c.a.j(config.getFlushInterval(), 60L);
        }
        if ((config == null ? null : Long.valueOf(config.getCollectInterval())) != null) {
            this.analytics.collectIntervalSeconds = g.d.a.c.a.j(config.getCollectInterval(), 30L);
        }
        Logger2.debug("ANALYTICS_LOG", i.i.b.e_2.f("getConfig:onSuccess: flushInterval: ", this.analytics.sendIntervalSeconds));
        Logger2.debug("ANALYTICS_LOG", i.i.b.e_2.f("getConfig:onSuccess: collectInterval: ", this.analytics.collectIntervalSeconds));
        // Database work runs in the analytics scope instead of inside the network callback.
        g.d.a.c.a.c0(this.analytics.scope, null, null, new ConfigFetchContinuation(this.analytics, config, null), 3, null);
    }

    public ConfigSuccessCallback(Analytics analytics) {
        super();
        this.analytics = analytics;
    }
}
