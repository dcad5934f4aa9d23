/*
 * Runs on a timer: it advances the duration metric of every tracked fact, then sends the facts
 * once the send interval has elapsed since the last send and an API key is set.
 */
package tv.ip.analytics

import java.util.TimerTask
import tv.ip.analytics.log.Logger

internal class FlushTask(private val tracker: Analytics) : TimerTask() {

    override fun run() {
        Logger.d("eventLoop")
        for ((factName, factModel) in tracker.facts) {
            Logger.d("eventLoop: $factName")
            factModel.updateMetric("duration")
        }

        // send facts once the send interval has passed
        val currentTimeSeconds = AnalyticsUtils.currentTimeSeconds()
        if (tracker.apiKey.isNotEmpty() &&
            currentTimeSeconds >= tracker.lastEventTime + tracker.sendIntervalSeconds
        ) {
            // Stamping the time before sending makes the next run wait a full interval again.
            tracker.lastEventTime = currentTimeSeconds

            tracker.sendFacts()
        }
    }

}
