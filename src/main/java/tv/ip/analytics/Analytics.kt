/*
 * Runs a process-wide analytics collector. createInstance checks its arguments, then reuses or
 * replaces the single Analytics instance, and onCreate adds session and device dimensions, builds
 * the ApiClient, loads fact models from the database and requests the remote config. Once the
 * models are loaded, createDefaultFacts makes a database row and an in-memory Fact for each
 * default event that has a model and is not yet in memory, and a successful config fetch starts a
 * Timer that runs FlushTask. sendFacts reads this user's unexpired facts, uploads them as
 * newline-separated JSON objects, and calls deleteOld only after a successful upload. Work runs in
 * two SupervisorJob scopes that onDestroy cancels, and facts, factModels and globalDimensions are
 * shared between those coroutines and the caller's thread.
 */
package tv.ip.analytics

import android.content.Context
import android.os.Build
import android.os.Bundle
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.Timer
import java.util.TimerTask
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.max
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import tv.ip.analytics.network.ApiClient
import tv.ip.analytics.network.ResponseCallback
import tv.ip.analytics.database.FactDatabase
import tv.ip.analytics.dao.FactEntity
import tv.ip.analytics.database.FactModelEntity
import tv.ip.analytics.log.Logger
import tv.ip.analytics.model.Config
import tv.ip.analytics.model.Fact

/**
 * Construct through createInstance, which checks the arguments and runs onCreate; a bare
 * constructor call only opens the database and builds the scopes, leaving ingestClient null and no
 * models loaded.
 */
class Analytics(ctx: Context, val ingestionUrl: String, @JvmField val apiKey: String, @JvmField val userId: String) {

    @JvmField internal val database: FactDatabase = FactDatabase.getInstance(ctx.applicationContext)
    /**
     * Database and Fact work runs here; SupervisorJob keeps one failed child coroutine from
     * cancelling the rest, and with no dispatcher given, launches use Dispatchers.Default.
     */
    @JvmField internal val scope = CoroutineScope(SupervisorJob())
    /**
     * Uploads run in their own scope, but their success callback posts the deletion back to scope.
     */
    private val uploadScope = CoroutineScope(SupervisorJob())

    /**
     * Construction time in seconds; it becomes the session_id global dimension and is stored on
     * each FactEntity, so a replaced instance starts a new session.
     */
    private val sessionId = AnalyticsUtils.currentTimeSeconds()
    /**
     * Defaults; collectIntervalSeconds is passed to every new Fact and set again on existing facts
     * in startFactLog.
     */
    @JvmField internal var sendIntervalSeconds = 60L
    @JvmField internal var collectIntervalSeconds = 30L
    private var eventTimer: Timer? = null

    internal var lastEventTime = 0L
    /**
     * In-memory facts keyed by metric name; an entry appears only after startFactLog's coroutine
     * has inserted the database row.
     */
    @JvmField internal val facts: MutableMap<String, Fact> = ConcurrentHashMap()
    /**
     * Fact models keyed by model.fact, filled asynchronously by loadFactModelMap; startFactLog
     * ignores any metric missing here.
     */
    @JvmField internal val factModels: MutableMap<String, FactModelEntity> = mutableMapOf()
    /**
     * Values copied into each new fact's default dimensions and pushed to every in-memory fact by
     * setGlobalDimensions.
     */
    @JvmField internal val globalDimensions: MutableMap<String, String> = ConcurrentHashMap()
    /**
     * Null when the URL fails isValidUrl, in which case fetchConfig and uploads do nothing.
     */
    private var ingestClient: ApiClient? = null

    companion object {

        /**
         * Volatile so an instance published by createInstance is seen by other threads.
         */
        @Volatile
        private var instance: Analytics? = null

        @Throws(Exception::class)
        @JvmStatic
        fun createInstance(context: Context, ingestionUrl: String, apiKey: String, userId: String) : Analytics {
            Logger.maxLevel = 5
            Logger.info("ANALYTICS_LOG", "createInstance")

            // The checks run before the existing instance is looked at, so bad arguments throw
            // without touching it.
            if(!isValidUrl(ingestionUrl))
                throw Exception("Invalid ingestionUrl")
            if(apiKey.isBlank())
                throw Exception("Invalid apiKey")
            if(userId.isBlank())
                throw Exception("Invalid userId")

            val currInstance = instance
            if(currInstance != null) {
                // ingestionUrl is not compared: a call with the same key and user but another URL
                // returns the old instance unchanged.
                if(currInstance.apiKey == apiKey && currInstance.userId == userId) {
                    return currInstance
                } else {
                    // The old instance's maps and timer are cleared and its coroutine scopes are
                    // cancelled, so work already launched there stops.
                    onDestroy(currInstance)
                }
            }

            instance = null
            // Only the construction and publication are synchronized; the lookup and teardown
            // above are not.
            return synchronized(this) {
                return Analytics(context, ingestionUrl, apiKey, userId).also {
                    instance = it
                    onCreate(it)
                }
            }
        }

        private fun onCreate(analytics: Analytics) {
            Logger.info("ANALYTICS_LOG", "onCreate -> START")

            // Set before the models load, so the facts created after loadFactModelMap can copy
            // these values into their dimension template.
            analytics.globalDimensions["session_id"] = analytics.sessionId.toString()
            analytics.globalDimensions["os"] = "android"
            analytics.globalDimensions["os_version"] = Build.VERSION.RELEASE
            analytics.globalDimensions["device"] = "${Build.MANUFACTURER} ${Build.MODEL}"

            if(isValidUrl(analytics.ingestionUrl))
                analytics.ingestClient = ApiClient(analytics.ingestionUrl, analytics.apiKey)

            // Asynchronous: returns at once, and fact creation follows when the models have been
            // read.
            analytics.loadFactModelMap()

            if(analytics.apiKey.isNotEmpty())
                analytics.fetchConfig()

            Logger.info("ANALYTICS_LOG", "onCreate -> END")
        }
        private fun onDestroy(androidAnalytics: Analytics) {
            Logger.info("ANALYTICS_LOG", "onDestroy -> START")

            androidAnalytics.globalDimensions.clear()
            androidAnalytics.facts.clear()
            androidAnalytics.factModels.clear()
            androidAnalytics.destroyEventLoop()
            androidAnalytics.scope.cancel()
            androidAnalytics.uploadScope.cancel()

            Logger.info("ANALYTICS_LOG", "onDestroy -> END")
        }

        // An http(s) URL that OkHttp can parse, as ApiClient needs for its base URL.
        private fun isValidUrl(url: String): Boolean = url.toHttpUrlOrNull() != null

        private fun secondsToMillis(seconds: Long): Long = TimeUnit.SECONDS.toMillis(seconds)

        /**
         * Static entry point for Java callers; like the member version, it replaces any running
         * timer.
         */
        @JvmStatic
        fun createEventLoop(analytics: Analytics) = analytics.createEventLoop()

        //////////////////////////////////
        // APP FACTS
        //////////////////////////////////

        /**
         * Create all default events.
         */
        @JvmStatic
        fun Analytics.createDefaultFacts() {
            Logger.debug("ANALYTICS_LOG", "createDefaultFacts")
            // Events without a loaded model are skipped inside startFactLog.
            for (eventId in AnalyticsUtils.DEFAULT_EVENTS) {
                startFactLog(eventId)
            }
        }
        private fun Analytics.startFactLog(metricName: String, dimensions: Bundle? = null) {
            Logger.debug("ANALYTICS_LOG", "startFactLog: $metricName, dimensions: $dimensions")

            // Metric names with no model are dropped silently.
            val factModel = factModels[metricName] ?: return
            // Existing fact: only its collect interval and the passed dimensions change; each
            // Bundle value is read as a String, and a missing or non-String value becomes an empty
            // string.
            if(facts.containsKey(metricName)) {
                // The fact is in memory
                // Change the current interval
                facts[metricName]?.collectInterval = collectIntervalSeconds                             //  Set value
                // Update the given dimensions
                dimensions?.keySet()?.forEach { dimensionId ->
                    updateFactDimension(metricName, dimensionId, dimensions.getString(dimensionId, ""))
                }
            } else {
                Logger.debug("ANALYTICS_LOG", "insertFact: $metricName")
                // The fact is not in memory
                // Insert facts into the database and load them into memory
                val factModel = factModels[metricName] ?: return

                // The containsKey check happens before this coroutine runs, so facts has no entry
                // for metricName until the coroutine finishes.
                scope.launch {
                    // Create the fact dimension template
                    val dimensionMap = mutableMapOf<String, String>()
                    // Every default dimension gets a key; one with no global value is stored as an
                    // empty string.
                    AnalyticsUtils.DEFAULT_DIMENSIONS.forEach{dimensionId ->
                        dimensionMap[dimensionId] = globalDimensions[dimensionId]?:""
                    }

                    // Creating the template in the database
                    val fact = FactEntity(metricName, factModel.factModelId, dimensionMap, factModel.bucketInterval, sessionId)
                    database.factDao().insert(fact)
                    val factDimensionMap = dimensionMap.toMutableMap()
                    factDimensionMap[factModel.fact] = AnalyticsUtils.DIMENSION_VALUE_UNIQUE_NONE
                    // The new Fact gets the current collect interval and the result of
                    // latestUpdate for this model id; each dimension the model declares is then
                    // set to an empty string on it.
                    val factNoUniqueDimension = Fact(factModel, database, scope, collectIntervalSeconds, database.factDao().latestUpdate(factModel.factModelId))
                    facts[metricName] = factNoUniqueDimension
                    factModel.dimensions.forEach{ dim ->
                        addFactDimValue(metricName, dim, "")
                    }
                }
            }
        }
        private fun Analytics.restoreActiveFacts() {
            Logger.debug("ANALYTICS_LOG", "restoreActiveFacts")
            // Reads the published singleton's models, not the receiver's; if no instance is
            // published yet, nothing is restored.
            val factModel = Analytics.instance?.factModels ?: return
            scope.launch {
                //  Loads fact models to memory
                if(factModel.isNotEmpty())
                    // Runs only when at least one model was loaded.
                    createDefaultFacts()
            }
        }
    }

    //////////////////////////////////
    // LOOP & TIMER
    //////////////////////////////////

    private fun destroyEventLoop() {
        Logger.debug("ANALYTICS_LOG", "destroyEventLoop")
        // eventTimer still holds the cancelled Timer until createEventLoop replaces it.
        eventTimer?.cancel()
    }

    internal fun sendFacts() {
        Logger.debug("ANALYTICS_LOG", "sendFacts: from user: ${userId}")
        scope.launch {
            var maxSeq: Long = 0
            val currTs = AnalyticsUtils.currentTimeSeconds()
            var value = ""
            // The TreeMap keeps model ids sorted, so the id list passed to findByModels and
            // deleteOld is in ascending order.
            val factModelMap: TreeMap<Long, FactModelEntity> = TreeMap()

            //  Collect data from database
            database.modelDao().findByUserId(userId).forEach { factModelEntity ->
                factModelMap[factModelEntity.factModelId] = factModelEntity
            }

            Logger.debug("ANALYTICS_LOG", "sendFacts: modelIds: ${factModelMap.keys.toList()}")
            // The same currTs and model ids go to deleteOld later, so the read and the delete use
            // one cut-off.
            val factList = database.factDao().findByModels(currTs, factModelMap.keys.toList())
            if(factList.isNotEmpty()) {
                // maxSeq is taken over every returned fact, expired ones included.
                factList.forEach { fact ->
                    maxSeq = max(maxSeq, fact.seq)

                    val factModelEntity = factModelMap[fact.modelId]
                    //  Default expiration is 1
                    val factModelExpire = factModelEntity?.expires ?: 1L

                    //  The fact is valid (an expiration of 0 or less never expires)
                    if(factModelExpire <= 0 || currTs <= fact.createAt + factModelExpire) {
                        //  Remove default dimensions
                        AnalyticsUtils.DEFAULT_DIMENSIONS.forEach { defaultDimensionId ->
                            fact.dimensions.remove(defaultDimensionId)
                        }

                        //  Convert to json
                        var factJsonObject: JsonObject = Gson().toJsonTree(fact.dimensions).asJsonObject
                        // With dimensions {"screen":"home"}, metric play and a metricValue of 5,
                        // the line is {"screen":"home","play":5}; a dimension named like the
                        // metric would be replaced.
                        factJsonObject.add(fact.metricName, Gson().toJsonTree(fact.metricValue))

                        //  Add to string
                        value += "${factJsonObject}\n"
                    }
                }

                Logger.debug("ANALYTICS_LOG", "sendFacts: \r\n$value")

                // With no ingestClient nothing is uploaded, and the rows stay for a later send.
                uploadScope.launch {
                    ingestClient?.uploadFacts(value.trim(), object: ResponseCallback<Any?>() {
                        override fun onSuccess(data: Any?) {
                            super.onSuccess(data)
                            // Deletion waits for a successful upload; on error the rows remain and
                            // the next sendFacts reads them again.
                            scope.launch {
                                Logger.debug("ANALYTICS_LOG", "sendFacts: delete facts: maxSeq: $maxSeq, currTs: $currTs, modelIds: ${factModelMap.keys.toList()}")
                                database.factDao().deleteOld(maxSeq, currTs, factModelMap.keys.toList())
                            }
                        }
                    })
                }
            }
        }
    }

    private fun fetchConfig() {
        if(apiKey.isEmpty())
            return

        Logger.debug("ANALYTICS_LOG", "getConfig")
        // Only a successful fetch starts the event loop, so without a config no timer runs and
        // FlushTask never fires.
        ingestClient?.fetchConfig(object : ResponseCallback<Config>() {
            override fun onSuccess(data: Config?) {
                super.onSuccess(data)
                // A response that arrives after createInstance has destroyed this instance is
                // dropped here, so a replaced instance never starts a timer.
                if(!this@Analytics.scope.isActive)
                    return
                ConfigSuccessCallback(this@Analytics).onSuccess(data)
                // Each successful fetch rebuilds the timer instead of adding another one.
                createEventLoop()
            }
            override fun onError(message: String, responseCode: Int) {
                super.onError(message, responseCode)
                Logger.error("fetchConfig", "$message, responseCode: $responseCode")
            }

            override fun onTokenExpired() {
                super.onTokenExpired()
            }
        })
    }

    //////////////////////////////////
    //  MODELS TEMPLATES
    //////////////////////////////////

    private fun loadFactModelMap() {
        Logger.debug("ANALYTICS_LOG", "loadFactModelMap")
        val factModels = factModels
        // Runs on scope, so a cancelled instance stops loading.
        scope.launch {
            // Every stored model is loaded, not only those of userId; a later model with the same
            // fact name overwrites an earlier one.
            database.modelDao().getAll().forEach { model ->
                factModels[model.fact] = model
            }

            //  Restores data and starts the loop
            restoreActiveFacts()
        }
    }

    //////////////////////////////////
    //  COLLECTED VALUES
    //////////////////////////////////

    fun setGlobalDimensions(dimensions: Bundle) {
        Logger.debug("ANALYTICS_LOG", "setGlobalDimensions: $dimensions")
        dimensions.keySet().forEach { dimensionId ->
            val value = dimensions[dimensionId].toString()
            Logger.debug("ANALYTICS_LOG", "setGlobalDimension: $dimensionId = $value")

            globalDimensions[dimensionId] = value
            // Only facts already in memory are updated; facts created later take values from
            // globalDimensions only for the default dimensions.
            updateAllFactDimension(dimensionId, value)
        }
    }
    private fun Analytics.updateAllFactDimension(dimensionId: String, value: String) {
        Logger.debug("ANALYTICS_LOG", "updateAllFactDimension: $dimensionId = $value")
        facts.forEach { (_, factPair) ->
            factPair.setDimension(dimensionId, value)
        }
    }
    private fun Analytics.updateFactDimension(metricName: String, dimensionId: String, value: String) {
        Logger.debug("ANALYTICS_LOG", "updateAllFactDimension: $dimensionId = $value")
        facts[metricName]?.setDimension(dimensionId, value)
    }
    /**
     * Same effect as updateFactDimension: nothing happens when metricName has no in-memory fact.
     */
    private fun Analytics.addFactDimValue(metricName: String, dimensionId: String, value: String) {
        Logger.debug("ANALYTICS_LOG", "addFactDimValue: $dimensionId = $value")
        facts[metricName]?.setDimension(dimensionId, value)
    }

    private fun createEventLoop() {
        Logger.debug("ANALYTICS_LOG", "createEventLoop")
        val eventTimerTask = FlushTask(this)

        // Cancels any previous timer first, so each call leaves one running loop for this
        // instance.
        destroyEventLoop()
        // FlushTask runs 30 s after start, then every 10 s: it accrues each fact's duration once per
        // collectIntervalSeconds and sends the facts once sendIntervalSeconds have passed.
        val timerDelay = secondsToMillis(30L)
        val period = secondsToMillis(10L)

        // Non-daemon Timer thread named analytics_loop; with scheduleAtFixedRate, runs delayed by
        // a busy thread are made up in quick succession.
        Timer("analytics_loop", false).apply {
            scheduleAtFixedRate(eventTimerTask, timerDelay, period)
            eventTimer = this
        }
    }
}
