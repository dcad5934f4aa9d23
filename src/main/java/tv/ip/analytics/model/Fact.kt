package tv.ip.analytics.model

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TreeMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.ip.analytics.AnalyticsUtils
import tv.ip.analytics.database.FactDatabase
import tv.ip.analytics.database.FactModelEntity
import tv.ip.analytics.log.Logger

/**
 * Представляет собой одно событие
 */
internal class Fact(
    private val model: FactModelEntity,
    private val database: FactDatabase,
    private val scope: CoroutineScope,
    var collectInterval: Long,
    var lastUpdate: Long, // дата последнего обновления
) {
    private val dimensions = TreeMap<String, String>()

    init {
        Logger.d("init: ${model.fact}, lastUpdate: $lastUpdate, collectInterval: $collectInterval")
        dimensions["fact"] = model.fact
    }

    /**
     * Увеличивает метрику на значение value
     */
    private fun incrementMetric(metric: String, value: Any) {
        if (!model.metrics.contains(metric)) return

        // Throws ClassCastException if value is not a Number.
        val metricValue = (value as Number).toDouble()

        // Copies the dimensions so later setDimension calls cannot change what the launched write
        // records.
        val thisDimensions = TreeMap(dimensions)
        Logger.d("incrementMetric $metric + $metricValue : $thisDimensions")

        scope.launch {
            database.factDao().addMetric(
                model.factModelId,
                thisDimensions,
                metric,
                metricValue,
                AnalyticsUtils.currentTimeSeconds().let { currentTimeSeconds ->
                    // конец текущего интервала усреднения
                    if (model.bucketInterval > 0L)
                        (currentTimeSeconds / model.bucketInterval) * model.bucketInterval + model.bucketInterval
                    else currentTimeSeconds
                }
            )

        }
    }

    /**
     * Устанавливает значения разрезов bucket_time и time по указанному времени
     */
    private fun setBucketTime(currentTimeMillis: Long) {
        if (model.dimensions.contains("bucket_time")) {
            // Floors the time to the start of its bucket; with bucketInterval 60, 125 becomes 120.
            // A bucketInterval of zero leaves the time as it is.
            val modTime =
                if (model.bucketInterval > 0L) (currentTimeMillis / model.bucketInterval) * model.bucketInterval
                else currentTimeMillis

            // корректировка местного времени в UTC/GMT
            val calendar = Calendar.getInstance()
            // Subtracting the zone offset makes the local-time formatter print the UTC value;
            // daylight saving is included in the offset.
            calendar.timeInMillis = TimeUnit.SECONDS.toMillis(modTime) -
                    calendar.timeZone.getOffset(TimeUnit.SECONDS.toMillis(modTime))

            val bucketTimeStr = SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH
            ).format(calendar.time)
            Logger.d("setBucketTime $bucketTimeStr")
            setDimension("bucket_time", bucketTimeStr)
        }
        if (model.dimensions.contains("time")) {
            setDimension("time", currentTimeMillis.toString())
        }
    }

    /**
     * Получить значение дименшена
     */
    internal fun getDimension(name: String): String? {
        return dimensions[name]
    }

    internal fun getModel(): FactModelEntity {
        return model
    }

    /**
     * Установка интервала сбора статистики
     */
    internal fun setCollectInterval(collectInterval: Long) {
        Logger.d("setCollectInterval: ${this.collectInterval} to $collectInterval")

        this.collectInterval = collectInterval
    }

    /**
     * Устанавливает значение для указанного дименшена, игнорирует ошибочные названия дименшенов для
     * данного события
     */
    internal fun setDimension(name: String, value: String) {
        Logger.d("setDimension:${model.fact}: $name = $value")

        // Names not listed in the model's dimensions are dropped without error.
        if (model.dimensions.contains(name)) {
            dimensions[name] = value
        }
    }

    /**
     * Обновление метрики
     *
     * @param metric название метрики
     * @param value значение для обновления
     */
    internal fun updateMetric(metric: String, value: Any = 0.0) {
        if (!model.metrics.contains(metric)) return

        if (metric == "duration") {
            if (model.metrics.contains("duration")) {
                // Исходные данные
                val currentTimeSeconds = AnalyticsUtils.currentTimeSeconds()
                // Duration accrues only once a whole collect interval has passed. Starting from
                // zero, or after a gap longer than two intervals, it resyncs to now; otherwise it
                // advances one interval. With lastUpdate 100 and collectInterval 10: now 112 gives
                // 110 and adds 10; now 135 gives 135 and adds 35.
                if (currentTimeSeconds >= lastUpdate + collectInterval) {
                    val newLastUpdate =
                        if (lastUpdate == 0L || currentTimeSeconds > lastUpdate + collectInterval * 2) currentTimeSeconds
                        else lastUpdate + collectInterval

                    // Секунды со времени последнего обновления
                    var timeSinceUpdate: Double = (newLastUpdate - lastUpdate).toDouble()

                    // Прирост времени не может быть больше 60 секунд
                    if (timeSinceUpdate > 60.0) timeSinceUpdate = 60.0
                    // Устанавливаем этот разрез
                    setBucketTime(newLastUpdate)

                    Logger.d(
                        "update: ${model.fact}, diff: $timeSinceUpdate, ts=$currentTimeSeconds, \n" +
                                "                        lastUpdate=$lastUpdate,newLastUpdate=$newLastUpdate, \n" +
                                "                        bucketTime=${getDimension("bucket_time")}"
                    )

                    lastUpdate = newLastUpdate
                    incrementMetric("duration", timeSinceUpdate)
                }
            }
        } else {
            // Other metrics are bucketed by the current time and added as given, without the
            // collect-interval gating.
            setBucketTime(AnalyticsUtils.currentTimeSeconds())

            incrementMetric(metric, value)
        }
    }
}
