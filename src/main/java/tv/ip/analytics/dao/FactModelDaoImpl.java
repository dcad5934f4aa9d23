/*
 * Stores analytics fact models in the fact_model_entity table through Room and maps rows back into
 * FactModelEntity objects. Writes go through one cached insert adapter and two shared compiled
 * statements built in the constructor, while each read compiles a pooled query per call and
 * releases it when done. insert combines insertAndGetId, update and findFactModelId in one outer
 * transaction, so a model for a given user and fact is written once and then kept current. The
 * dimensions and metrics sets cross the table as text through the single FactConverters instance,
 * so reading must undo exactly what writing produced. Every write method first checks that it is
 * off the main thread.
 */
package tv.ip.analytics.dao;

import android.database.Cursor;
import android.util.ArraySet;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import tv.ip.analytics.database.FactModelEntity;

/**
 * Implements FactModelDao against the RoomDatabase passed to the constructor; all of its state is
 * fixed there and reused by every call.
 */
public final class FactModelDaoImpl implements FactModelDao {
  public final RoomDatabase database;

  /**
   * Compiles the INSERT OR IGNORE once and binds each entity's eight fields into it by position.
   */
  public final EntityInsertionAdapter<FactModelEntity> insertionAdapter;

  /**
   * Shared by the write paths (serializeSet) and the read paths (deserializeSet), which keeps both
   * sides on one text format.
   */
  public final FactConverters converter = new FactConverters();

  /**
   * Cached compiled UPDATE; each call acquires it before binding and releases it afterwards so the
   * next caller can reuse it.
   */
  public final SharedSQLiteStatement updateStatement;

  /**
   * Cached compiled DELETE by fact_model_id, used only by delete.
   */
  public final SharedSQLiteStatement deleteStatement;

  public FactModelDaoImpl(final RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<FactModelEntity>(database) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an entity built with id 0 does not insert
        // the literal key 0; for an integer primary key SQLite then assigns the next rowid.
        return "INSERT OR IGNORE INTO `fact_model_entity` (`fact_model_id`,`user_id`,`fact`,`bucket_interval`,`expires`,`dimensions`,`metrics`,`auth_token`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final FactModelEntity entity) {
        // Parameter positions follow the column list in createQuery: 1 id, 2 user, 3 fact, 4
        // interval, 5 expires, 6 dimensions, 7 metrics, 8 token; reordering either side scrambles
        // the stored row.
        statement.bindLong(1, entity.getFactModelId());
        // A null user id is stored as NULL, and later lookups with user_id = ? cannot match it,
        // because NULL never compares equal in SQL.
        if (entity.getUserId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getUserId());
        }
        if (entity.getFact() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getFact());
        }
        statement.bindLong(4, entity.getBucketInterval());
        statement.bindLong(5, entity.getExpires());
        statement.bindString(6, converter.serializeSet(entity.getDimensions()));
        statement.bindString(7, converter.serializeSet(entity.getMetrics()));
        if (entity.getAuthToken() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getAuthToken());
        }
      }
    };
    this.updateStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // The SET values take positions 1 to 5 and the WHERE keys 6 and 7; update binds in exactly
        // that order.
        final StringBuilder _sql = new StringBuilder();
        _sql.append("\n");
        _sql.append("            UPDATE fact_model_entity \n");
        _sql.append("            SET bucket_interval = ?, expires = ?, dimensions = ?, \n");
        _sql.append("                metrics = ?, auth_token = ? \n");
        _sql.append("            WHERE user_id = ? AND fact = ?\n");
        _sql.append("    ");
        return _sql.toString();
      }
    };
    this.deleteStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final StringBuilder _sql = new StringBuilder();
        _sql.append("\n");
        _sql.append("            DELETE  \n");
        _sql.append("            FROM fact_model_entity \n");
        // Matches by fact_model_id; an id with no row deletes nothing and raises no error.
        _sql.append("            WHERE fact_model_id == ?\n");
        _sql.append("    ");
        return _sql.toString();
      }
    };
  }

  @Override
  public long insert(final FactModelEntity factModels) {
    // Room transactions nest: insertAndGetId and update open inner ones that join this outer
    // transaction, so the insert, the update and the id lookup commit together or not at all.
    database.assertNotMainThread();
    database.beginTransaction();
    try {
      // delegates to a shared helper inside a transaction: an upsert on the (user_id, fact) pair.
      // A stored pair makes the insert report -1; that row is then updated and its id returned.
      long _result = insertAndGetId(factModels);
      if (_result == -1L) {
        update(factModels.getUserId(), factModels.getFact(), factModels.getBucketInterval(),
            factModels.getExpires(), factModels.getDimensions(), factModels.getMetrics(),
            factModels.getAuthToken());
        // The update count is not needed; the id is read back by user and fact instead. Example: a
        // first insert for (u1, login) returns its new rowid, say 5; a second one gets -1, updates
        // row 5 and returns 5 from this lookup.
        _result = findFactModelId(factModels.getUserId(), factModels.getFact());
      }
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public List<FactModelEntity> findByUserId(final String userId) {
    // With a null userId the clause becomes user_id = NULL, which matches no row, so the result is
    // empty rather than the rows without a user.
    final String _sql = "\n"
            + "            SELECT * \n"
            + "            FROM fact_model_entity \n"
            + "            WHERE user_id = ?\n"
            + "    ";
    // The second argument is the number of placeholders; the pooled query must be released, which
    // the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Column indexes are resolved by name once, before the loop, so the column order of SELECT *
      // does not matter; a missing column throws IllegalArgumentException.
      final int _cursorIndexOfFactModelId = CursorUtil.getColumnIndexOrThrow(_cursor, "fact_model_id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfFact = CursorUtil.getColumnIndexOrThrow(_cursor, "fact");
      final int _cursorIndexOfBucketInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "bucket_interval");
      final int _cursorIndexOfExpires = CursorUtil.getColumnIndexOrThrow(_cursor, "expires");
      final int _cursorIndexOfDimensions = CursorUtil.getColumnIndexOrThrow(_cursor, "dimensions");
      final int _cursorIndexOfMetrics = CursorUtil.getColumnIndexOrThrow(_cursor, "metrics");
      final int _cursorIndexOfAuthToken = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_token");
      // Sized from the row count so the list does not grow while filling; no rows give an empty
      // list, never null.
      final List<FactModelEntity> _result = new ArrayList<FactModelEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FactModelEntity _item;
        final long _tmpFactModelId;
        _tmpFactModelId = _cursor.getLong(_cursorIndexOfFactModelId);
        final String _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        }
        final String _tmpFact;
        if (_cursor.isNull(_cursorIndexOfFact)) {
          _tmpFact = null;
        } else {
          _tmpFact = _cursor.getString(_cursorIndexOfFact);
        }
        final long _tmpBucketInterval;
        _tmpBucketInterval = _cursor.getLong(_cursorIndexOfBucketInterval);
        final long _tmpExpires;
        _tmpExpires = _cursor.getLong(_cursorIndexOfExpires);
        final ArraySet<String> _tmpDimensions;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfDimensions)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfDimensions);
        }
        // A NULL column reaches deserializeSet as null; what set comes back is up to the
        // converter.
        _tmpDimensions = converter.deserializeSet(_tmp);
        final ArraySet<String> _tmpMetrics;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfMetrics)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfMetrics);
        }
        _tmpMetrics = converter.deserializeSet(_tmp_1);
        final String _tmpAuthToken;
        if (_cursor.isNull(_cursorIndexOfAuthToken)) {
          _tmpAuthToken = null;
        } else {
          _tmpAuthToken = _cursor.getString(_cursorIndexOfAuthToken);
        }
        // The constructor arguments follow the same column order the insert adapter writes.
        _item = new FactModelEntity(_tmpFactModelId,_tmpUserId,_tmpFact,_tmpBucketInterval,_tmpExpires,_tmpDimensions,_tmpMetrics,_tmpAuthToken);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<FactModelEntity> getAll() {
    // Reads every stored model across all users and maps each row the same way as findByUserId.
    final String _sql = "SELECT * FROM fact_model_entity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfFactModelId = CursorUtil.getColumnIndexOrThrow(_cursor, "fact_model_id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfFact = CursorUtil.getColumnIndexOrThrow(_cursor, "fact");
      final int _cursorIndexOfBucketInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "bucket_interval");
      final int _cursorIndexOfExpires = CursorUtil.getColumnIndexOrThrow(_cursor, "expires");
      final int _cursorIndexOfDimensions = CursorUtil.getColumnIndexOrThrow(_cursor, "dimensions");
      final int _cursorIndexOfMetrics = CursorUtil.getColumnIndexOrThrow(_cursor, "metrics");
      final int _cursorIndexOfAuthToken = CursorUtil.getColumnIndexOrThrow(_cursor, "auth_token");
      final List<FactModelEntity> _result = new ArrayList<FactModelEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _tmpUserId = _cursor.isNull(_cursorIndexOfUserId) ? null : _cursor.getString(_cursorIndexOfUserId);
        final String _tmpFact = _cursor.isNull(_cursorIndexOfFact) ? null : _cursor.getString(_cursorIndexOfFact);
        final String _tmp = _cursor.isNull(_cursorIndexOfDimensions) ? null : _cursor.getString(_cursorIndexOfDimensions);
        final String _tmp_1 = _cursor.isNull(_cursorIndexOfMetrics) ? null : _cursor.getString(_cursorIndexOfMetrics);
        final String _tmpAuthToken = _cursor.isNull(_cursorIndexOfAuthToken) ? null : _cursor.getString(_cursorIndexOfAuthToken);
        _result.add(new FactModelEntity(_cursor.getLong(_cursorIndexOfFactModelId), _tmpUserId, _tmpFact,
            _cursor.getLong(_cursorIndexOfBucketInterval), _cursor.getLong(_cursorIndexOfExpires),
            converter.deserializeSet(_tmp), converter.deserializeSet(_tmp_1), _tmpAuthToken));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void delete(final long factModelId) {
    // The id is bound before the transaction opens; the shared statement is released in finally
    // even when the delete throws, so it is not left held.
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, factModelId);
    database.assertNotMainThread();
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteStatement.release(_stmt);
    }
  }

  /**
   * Returns the id of the first row matching both keys, or 0 when none matches, which includes any
   * call where userId or fact is null.
   */
  public long findFactModelId(final String userId, final String fact) {
    final String _sql = "\n"
            + "            SELECT fact_model_id \n"
            + "            FROM fact_model_entity \n"
            + "            WHERE user_id = ? AND fact = ?\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 2;
    if (fact == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fact);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Used by insert, where its transaction nests in the outer one; called on its own it commits the
   * single insert by itself.
   */
  public long insertAndGetId(final FactModelEntity model) {
    database.assertNotSuspendingTransaction();
    database.assertNotMainThread();
    database.beginTransaction();
    try {
      final long _result;
      // Yields the new rowid; with OR IGNORE skipping a conflict SQLite reports -1. The statement
      // is released before any exception is rethrown, so the cached slot is not left held.
      _result = insertionAdapter.insertAndReturnId(model);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Overwrites the mutable columns of every row with this user and fact and returns how many rows
   * changed: 0 when none match, and always 0 if userId or fact is null, since = NULL matches
   * nothing.
   */
  public int update(final String userId, final String fact, final long bucketInterval,
      final long expires, final ArraySet<String> dimensions, final ArraySet<String> metrics,
      final String authToken) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = updateStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, bucketInterval);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, expires);
    _argIndex = 3;
    _stmt.bindString(_argIndex, converter.serializeSet(dimensions));
    _argIndex = 4;
    _stmt.bindString(_argIndex, converter.serializeSet(metrics));
    _argIndex = 5;
    if (authToken == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, authToken);
    }
    _argIndex = 6;
    if (userId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, userId);
    }
    _argIndex = 7;
    if (fact == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, fact);
    }
    // Binding happens before the transaction opens; release in finally returns the statement for
    // reuse even if execution throws.
    database.assertNotMainThread();
    database.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
      updateStatement.release(_stmt);
    }
  }
}
