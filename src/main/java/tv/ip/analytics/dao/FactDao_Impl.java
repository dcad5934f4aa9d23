/*
 * Reads and writes fact rows through Room and binds arguments into SQL by position. addMetric is
 * the accumulating write. It tries an INSERT OR IGNORE, and when SQLite reports that no row was
 * inserted it runs an UPDATE that adds the value to the stored row, all in one transaction. Each
 * insert or update gives the row a seq one above the largest in the whole table, so seq orders
 * changes. deleteOld and findByModels filter on seq, finish_at and a list of model ids.
 */
package tv.ip.analytics.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import tv.ip.analytics.AnalyticsUtils;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FactDao_Impl implements FactDao {
  // Both insert and update serialize dimensions through this one converter, so the UPDATE's string
  // comparison matches the text the insert stored.
  public final FactConverters __factConverters = new FactConverters();

  public final RoomDatabase __db;

  // These are reusable statements: acquire hands out the compiled statement and release returns
  // it, so each use must pair the two, as the try/finally blocks below do.
  public final SharedSQLiteStatement __preparedStmtOfInsertIgnoreMetric;

  public final SharedSQLiteStatement __preparedStmtOfUpdateMetric;

  public FactDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__preparedStmtOfInsertIgnoreMetric = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The subquery computes seq when the statement runs. create_at and last_update take
        // separate placeholders 6 and 7, which insertIgnoreMetric binds to the same time.
        final String _query = "\n            INSERT OR IGNORE INTO fact_entity(\n                dimensions,metric_name, metric_value, model_id, seq, finish_at, create_at, last_update\n            ) \n            VALUES (\n                ?, \n                ?, \n                ?,\n                ?,  \n                COALESCE((SELECT MAX(seq) from fact_entity), 0) + 1, \n                ?, \n                ?, \n                ?)\n    ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateMetric = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Adds the given amount to the stored value rather than replacing it, and moves the row to
        // the newest seq; create_at and finish_at stay as they were.
        final String _query = "\n            UPDATE fact_entity \n            SET seq = COALESCE((SELECT MAX(seq) from fact_entity), 0) + 1, \n                metric_value = metric_value + ?, \n                last_update = ?  \n            WHERE dimensions = ? AND metric_name = ? AND model_id = ?\n    ";
        return _query;
      }
    };
  }

  @Override
  public void addMetric(long idFactModel, Map<String, String> dimensions, String metricName,
      double metricValue, long finishAt) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // One timestamp serves both the insert and the update, so last_update is the same whichever
      // branch runs.
      final long currentEpochSeconds = AnalyticsUtils.currentTimeSeconds();
      final long insertResult = insertIgnoreMetric(idFactModel, dimensions, metricName, metricValue, finishAt, currentEpochSeconds);
      // Value already exists. We update the existing value with the new value
      if (insertResult < 0L) {
        // Example: a stored value of 3.0 with metricValue 2.0 becomes 5.0 and takes a fresh seq.
        updateMetric(idFactModel, dimensions, metricName, metricValue, currentEpochSeconds);
      }
      // The transactions opened inside insertIgnoreMetric and updateMetric nest in this one, so
      // the pair commits or rolls back together.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insert(FactEntity fact) {
    // The entity's seq and createAt are not used: the SQL computes seq, and lastUpdate is written
    // to both create_at and last_update.
    return insertIgnoreMetric(fact.modelId, fact.dimensions, fact.metricName, fact.metricValue, fact.finishAt,
        fact.lastUpdate);
  }

  @Override
  public long latestUpdate(long idFactModel) {
    // An aggregate always yields one row, and for a model with no rows that row holds a NULL MAX.
    final String _sql = "\n            SELECT MAX(last_update) \n            FROM fact_entity\n            WHERE model_id = ? \n    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, idFactModel);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<FactEntity> findByModels(long latestFinishAt, List<Long> idsFactModel) {
    // Placeholders are counted from the list. For ids [5, 7] the SQL is model_id IN (?,?) AND
    // finish_at <= ?, with 5 and 7 at positions 1 and 2 and latestFinishAt at 3.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM fact_entity WHERE model_id IN (");
    // With an empty list SQLite treats IN () as false, so nothing is returned.
    final int _inputSize = idsFactModel.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND finish_at <= ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : idsFactModel) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, latestFinishAt);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name, so the column order of SELECT * does not
      // matter; a missing column throws.
      final int _cursorIndexOfDimensions = CursorUtil.getColumnIndexOrThrow(_cursor, "dimensions");
      final int _cursorIndexOfMetricName = CursorUtil.getColumnIndexOrThrow(_cursor, "metric_name");
      final int _cursorIndexOfMetricValue = CursorUtil.getColumnIndexOrThrow(_cursor, "metric_value");
      final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
      final int _cursorIndexOfModelId = CursorUtil.getColumnIndexOrThrow(_cursor, "model_id");
      final int _cursorIndexOfFinishAt = CursorUtil.getColumnIndexOrThrow(_cursor, "finish_at");
      final int _cursorIndexOfCreateAt = CursorUtil.getColumnIndexOrThrow(_cursor, "create_at");
      final int _cursorIndexOfLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "last_update");
      final List<FactEntity> _result = new ArrayList<FactEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TreeMap<String, String> _tmpDimensions;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfDimensions)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfDimensions);
        }
        // The dimensions are stored as a json object
        final Type _typeDimensions = new TreeMapTypeToken().getType();
        // A new Gson parses each row's JSON into a sorted map; a null string gives a null map.
        _tmpDimensions = new Gson().fromJson(_tmp, _typeDimensions);
        final String _tmpMetricName;
        if (_cursor.isNull(_cursorIndexOfMetricName)) {
          _tmpMetricName = null;
        } else {
          _tmpMetricName = _cursor.getString(_cursorIndexOfMetricName);
        }
        final double _tmpMetricValue;
        _tmpMetricValue = _cursor.getDouble(_cursorIndexOfMetricValue);
        final long _tmpSeq;
        _tmpSeq = _cursor.getLong(_cursorIndexOfSeq);
        final long _tmpModelId;
        _tmpModelId = _cursor.getLong(_cursorIndexOfModelId);
        final long _tmpFinishAt;
        _tmpFinishAt = _cursor.getLong(_cursorIndexOfFinishAt);
        final long _tmpCreateAt;
        _tmpCreateAt = _cursor.getLong(_cursorIndexOfCreateAt);
        final long _tmpLastUpdate;
        _tmpLastUpdate = _cursor.getLong(_cursorIndexOfLastUpdate);
        final FactEntity _item_1 = new FactEntity(_tmpDimensions,_tmpMetricName,_tmpMetricValue,_tmpSeq,_tmpModelId,_tmpFinishAt,_tmpCreateAt,_tmpLastUpdate);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteOld(long latestSeq, long latestFinishAt, List<Long> idsFactModel) {
    __db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Positions here are fixed: latestSeq at 1, latestFinishAt at 2 and the ids from 3 on, e.g.
    // ids [5, 7] bind at 3 and 4.
    _stringBuilder.append("DELETE FROM fact_entity WHERE seq <= ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND finish_at <= ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND model_id IN (");
    final int _inputSize = idsFactModel.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    __db.assertNotMainThread();
    __db.assertNotSuspendingTransaction();
    // The statement is compiled on every call because its placeholder count depends on the length
    // of the list.
    final SupportSQLiteStatement _stmt = __db.getOpenHelper().getWritableDatabase().compileStatement(_sql);
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, latestSeq);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, latestFinishAt);
    _argIndex = 3;
    for (Long _item : idsFactModel) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // A row is removed only when all three conditions hold, so a row updated after the caller read
    // latestSeq has a larger seq and survives.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns row id if inserted, -1 otherwise.
  public long insertIgnoreMetric(long idFactModel, Map<String, String> dimensions,
      String metricName, double metricValue, long finishAt, long lastUpdate) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfInsertIgnoreMetric.acquire();
    int _argIndex = 1;
    // This JSON is part of the table's primary key together with metric_name, so it must match
    // what updateMetric binds.
    final String _tmp = __factConverters.serializeMap(dimensions);
    _stmt.bindString(_argIndex, _tmp);
    _argIndex = 2;
    // Under OR IGNORE a NULL here breaks the NOT NULL rule, so the row is skipped and -1 is
    // returned.
    if (metricName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, metricName);
    }
    _argIndex = 3;
    _stmt.bindDouble(_argIndex, metricValue);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, idFactModel);
    _argIndex = 5;
    _stmt.bindLong(_argIndex, finishAt);
    _argIndex = 6;
    _stmt.bindLong(_argIndex, lastUpdate);
    _argIndex = 7;
    _stmt.bindLong(_argIndex, lastUpdate);
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // executeInsert returns the new row id, or -1 when OR IGNORE skips the row on a key or
      // constraint conflict.
      final long _result = _stmt.executeInsert();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfInsertIgnoreMetric.release(_stmt);
    }
  }

  public void updateMetric(long idFactModel, Map<String, String> dimensions, String metricName,
      double metricValue, long lastUpdate) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateMetric.acquire();
    int _argIndex = 1;
    // Binding follows the SQL text: the amount and time in SET come first, then the three WHERE
    // values.
    _stmt.bindDouble(_argIndex, metricValue);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, lastUpdate);
    _argIndex = 3;
    final String _tmp = __factConverters.serializeMap(dimensions);
    // Rows match by exact string, so this must be the same sorted JSON the insert stored.
    _stmt.bindString(_argIndex, _tmp);
    _argIndex = 4;
    if (metricName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, metricName);
    }
    _argIndex = 5;
    _stmt.bindLong(_argIndex, idFactModel);
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateMetric.release(_stmt);
    }
  }
}
