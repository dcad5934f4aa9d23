/*
 * Provides the concrete Room database. On first open it creates the two tables and their indexes,
 * and it checks that the schema in the file matches the expected one. It also hands out one lazily
 * built DAO of each kind. Room calls createOpenHelper with the configuration built in
 * FactDatabase.getInstance. Foreign keys are switched on at every open, and the cascade from
 * models to their facts depends on that.
 */
package tv.ip.analytics.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tv.ip.analytics.dao.FactDao;
import tv.ip.analytics.dao.FactDao_Impl;
import tv.ip.analytics.dao.FactModelDao;
import tv.ip.analytics.dao.FactModelDaoImpl;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FactDatabase_Impl extends FactDatabase {
  // Each DAO is built on first request; volatile lets the unlocked first check in factDao and
  // modelDao see a DAO built by another thread.
  public volatile FactModelDao _modelDao;

  public volatile FactDao _factDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 4 is the schema version that Room compares with the file's version to decide whether a
    // migration is needed.
    final RoomOpenHelper _openDelegate = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The primary key is (dimensions, metric_name), so it decides which inserts OR IGNORE
        // skips, and model_id is not part of it. Deleting or renumbering a model cascades to its
        // facts, but only while foreign keys are on.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `fact_entity` (`dimensions` TEXT NOT NULL, `metric_name` TEXT NOT NULL, `metric_value` REAL NOT NULL DEFAULT 0, `seq` INTEGER NOT NULL, `model_id` INTEGER NOT NULL, `finish_at` INTEGER NOT NULL, `create_at` INTEGER NOT NULL, `last_update` INTEGER NOT NULL, PRIMARY KEY(`dimensions`, `metric_name`), FOREIGN KEY(`model_id`) REFERENCES `fact_model_entity`(`fact_model_id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        // No two rows may share both seq and model_id, which is a second constraint an INSERT OR
        // IGNORE can run into.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_fact_entity_seq_model_id` ON `fact_entity` (`seq`, `model_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `fact_model_entity` (`fact_model_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_id` TEXT NOT NULL, `fact` TEXT NOT NULL, `bucket_interval` INTEGER NOT NULL, `expires` INTEGER NOT NULL, `dimensions` TEXT NOT NULL, `metrics` TEXT NOT NULL, `auth_token` TEXT NOT NULL)");
        // Allows at most one model row for each pair of user_id and fact.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_fact_model_entity_user_id_fact` ON `fact_model_entity` (`user_id`, `fact`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the schema identity hash, which RoomOpenHelper checks against the one passed
        // below when the file is opened.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f497c10e4f45ea7fd1766f0a2871008a')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Facts are dropped before models, and callbacks hear of the destructive migration only
        // after both tables are gone.
        _db.execSQL("DROP TABLE IF EXISTS `fact_entity`");
        _db.execSQL("DROP TABLE IF EXISTS `fact_model_entity`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // Runs the registered callbacks once, right after the tables are first created.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is kept in mDatabase before the invalidation tracker and the callbacks
        // use it.
        mDatabase = _db;
        // SQLite leaves foreign keys off on each new connection, so this must run on every open
        // for the CASCADE rules to apply.
        _db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsFactEntity = new HashMap<String, TableInfo.Column>(8);
        // The fourth argument is the column's place in the primary key: 1 for dimensions, 2 for
        // metric_name and 0 for columns outside it.
        _columnsFactEntity.put("dimensions", new TableInfo.Column("dimensions", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFactEntity.put("metric_name", new TableInfo.Column("metric_name", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        // The default text "0" must match the DEFAULT in CREATE TABLE, or validation fails.
        _columnsFactEntity.put("metric_value", new TableInfo.Column("metric_value", "REAL", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsFactEntity.put("seq", new TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFactEntity.put("model_id", new TableInfo.Column("model_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFactEntity.put("finish_at", new TableInfo.Column("finish_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFactEntity.put("create_at", new TableInfo.Column("create_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFactEntity.put("last_update", new TableInfo.Column("last_update", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFactEntity = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysFactEntity.add(new TableInfo.ForeignKey("fact_model_entity", "CASCADE", "CASCADE", Arrays.asList("model_id"), Arrays.asList("fact_model_id")));
        final HashSet<TableInfo.Index> _indicesFactEntity = new HashSet<TableInfo.Index>(1);
        _indicesFactEntity.add(new TableInfo.Index("index_fact_entity_seq_model_id", true, Arrays.asList("seq", "model_id")));
        final TableInfo _infoFactEntity = new TableInfo("fact_entity", _columnsFactEntity, _foreignKeysFactEntity, _indicesFactEntity);
        // TableInfo.read describes the table as it exists in the file. Any difference in columns,
        // keys or indexes returns an invalid result whose message shows both forms.
        final TableInfo _existingFactEntity = TableInfo.read(_db, "fact_entity");
        if (! _infoFactEntity.equals(_existingFactEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "fact_entity(tv.ip.analytics.database.FactEntity).\n"
                  + " Expected:\n" + _infoFactEntity + "\n"
                  + " Found:\n" + _existingFactEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsFactModelEntity = new HashMap<String, TableInfo.Column>(8);
        _columnsFactModelEntity.put("fact_model_id", new TableInfo.Column("fact_model_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFactModelEntity.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFactModelEntity.put("fact", new TableInfo.Column("fact", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFactModelEntity.put("bucket_interval", new TableInfo.Column("bucket_interval", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFactModelEntity.put("expires", new TableInfo.Column("expires", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFactModelEntity.put("dimensions", new TableInfo.Column("dimensions", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFactModelEntity.put("metrics", new TableInfo.Column("metrics", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFactModelEntity.put("auth_token", new TableInfo.Column("auth_token", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // This table references no other table, so its expected foreign-key set is empty.
        final HashSet<TableInfo.ForeignKey> _foreignKeysFactModelEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFactModelEntity = new HashSet<TableInfo.Index>(1);
        _indicesFactModelEntity.add(new TableInfo.Index("index_fact_model_entity_user_id_fact", true, Arrays.asList("user_id", "fact")));
        final TableInfo _infoFactModelEntity = new TableInfo("fact_model_entity", _columnsFactModelEntity, _foreignKeysFactModelEntity, _indicesFactModelEntity);
        final TableInfo _existingFactModelEntity = TableInfo.read(_db, "fact_model_entity");
        if (! _infoFactModelEntity.equals(_existingFactModelEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "fact_model_entity(tv.ip.analytics.database.FactModelEntity).\n"
                  + " Expected:\n" + _infoFactModelEntity + "\n"
                  + " Found:\n" + _existingFactModelEntity);
        }
        // Reached only when both tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "f497c10e4f45ea7fd1766f0a2871008a", "738d912e5a71213bdf94c7a226dc8693");
    // The configured factory makes the helper, with the database name from the builder and the
    // delegate above as its open callback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openDelegate)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Both tables are tracked, so observers of either one are told when a write changes it; there
    // are no shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "fact_entity","fact_model_entity");
  }

  @Override
  public void clearAllTables() {
    // Checked first, because clearing runs on the calling thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Fact rows are removed before the models they reference.
      _db.execSQL("DELETE FROM `fact_entity`");
      _db.execSQL("DELETE FROM `fact_model_entity`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes pending pages into the main file.
      // VACUUM reclaims the freed space, but SQLite refuses it inside a transaction, so it runs
      // only when none is open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Neither DAO needs a converter supplied by the caller, so both map to empty lists.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(FactModelDao.class, Collections.emptyList());
    _typeConvertersMap.put(FactDao.class, Collections.emptyList());
    return _typeConvertersMap;
  }

  @Override
  public FactDao factDao() {
    // The common path reads the volatile field without locking; the second check under the lock
    // keeps two threads from building two DAOs.
    if (_factDao != null) {
      return _factDao;
    } else {
      synchronized(this) {
        if(_factDao == null) {
          _factDao = new FactDao_Impl(this);
        }
        return _factDao;
      }
    }
  }

  @Override
  public FactModelDao modelDao() {
    // Follows the same pattern as factDao and uses the database's own monitor as the lock.
    if (_modelDao != null) {
      return _modelDao;
    } else {
      synchronized(this) {
        if(_modelDao == null) {
          _modelDao = new FactModelDaoImpl(this);
        }
        return _modelDao;
      }
    }
  }
}
