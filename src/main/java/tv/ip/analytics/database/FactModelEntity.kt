package tv.ip.analytics.database

import android.util.ArraySet
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 *  Модель события
 *
 *  @param factModelId идентификатор события
 *  @param userId идентификатор пользователя
 *  @param fact название события
 *  @param bucketInterval интервал усреднения данных в секундах. 0 - без усреднения
 *  @param expires время устаревания события
 *  @param dimensions поддерживаемые разрезы
 *  @param metrics поддерживаемые метрики
 *  @param authToken код авторизации
 */
@Entity(tableName = "fact_model")
data class FactModelEntity(
    @PrimaryKey @ColumnInfo(name = "fact_model_id") var factModelId: Long,
    @ColumnInfo(name = "user_id") var userId: String,
    val fact: String,
    val bucketInterval: Long,
    var expires: Long,
    var dimensions: ArraySet<String>,
    val metrics: ArraySet<String>,
    @ColumnInfo(name = "auth_token") var authToken: String,
)
