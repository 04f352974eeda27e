/*
 * Provides the concrete database behind AppDatabase: h builds the helper configuration around a
 * callback whose methods create, drop and validate the BackupData and MLSData tables, g names
 * those two tables, p maps each DAO to its required converters, and o and j return empty
 * collections. The callback forwards its create, drop and d events to each listener in the list h
 * after its own work. Each DAO is created once on first use and then reused.
 */
package com.bradania.android.sdk.Room;

import dao.CounterDao;
import dao.CounterDao_Impl;
import dao.MlsDataDao;
import dao.MlsDataDao_Impl;

import ipc.invalidation.k0_2;
import ipc.invalidation.m0_2;
import ipc.invalidation.o_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import m1.i_2;
import m1.j_2;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  private volatile CounterDao backupDataDao;

  private volatile MlsDataDao mlsDataDao;

  @Override
  protected j_2 h(i1.f_2 configuration) {
    // The 4 passed to the callback matches the version declared on AppDatabase; the two hash
    // strings are passed along with it.
    final j_2.b_2 _sqliteConfig = j_2.b_2.a(configuration.a)
        .d(configuration.b)
        .c(new m0_2(configuration, new m0_2.b_2(4) {
          @Override
          public void a(i_2 _db) {
            // Columns created here must equal those rebuilt in g below, or validation reports a
            // mismatch: id and timestamp are NOT NULL, type and data nullable.
            _db.r("CREATE TABLE IF NOT EXISTS `BackupData` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `type` TEXT, `data` TEXT)");
            _db.r("CREATE TABLE IF NOT EXISTS `MLSData` (`key` TEXT NOT NULL, `loc` TEXT, PRIMARY KEY(`key`))");
            _db.r("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
            // OR REPLACE lets this run on an existing table without a key conflict; the hash
            // written equals the first hash passed with the callback.
            _db.r("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4c2a18065399a83b24d31fcc5875bf51')");
          }

          @Override
          public void b(i_2 _db) {
            // Both tables are dropped before any listener in h is told, and the listener loop is
            // skipped when h is null.
            _db.r("DROP TABLE IF EXISTS `BackupData`");
            _db.r("DROP TABLE IF EXISTS `MLSData`");
            if (AppDatabase_Impl.this.h != null) {
              for (int _i = 0, _size = AppDatabase_Impl.this.h.size(); _i < _size; _i++) {
                ((k0_2.b_2) AppDatabase_Impl.this.h.get(_i)).b(_db);
              }
            }
          }

          @Override
          protected void c(i_2 _db) {
            if (AppDatabase_Impl.this.h != null) {
              for (int _i = 0, _size = AppDatabase_Impl.this.h.size(); _i < _size; _i++) {
                ((k0_2.b_2) AppDatabase_Impl.this.h.get(_i)).a(_db);
              }
            }
          }

          @Override
          public void d(i_2 _db) {
            // Field a is set and u is called before the listeners' c methods run, so those run
            // after both steps.
            AppDatabase_Impl.this.a = _db;
            AppDatabase_Impl.this.u(_db);
            if (AppDatabase_Impl.this.h != null) {
              for (int _i = 0, _size = AppDatabase_Impl.this.h.size(); _i < _size; _i++) {
                ((k0_2.b_2) AppDatabase_Impl.this.h.get(_i)).c(_db);
              }
            }
          }

          @Override
          public void e(i_2 _db) {
          }

          @Override
          public void f(i_2 _db) {
            k1.b_2.a(_db);
          }

          @Override
          protected m0_2.c_2 g(i_2 _db) {
            final HashMap<String, k1.e_2.a_2> _columnsBackupData = new HashMap<String, k1.e_2.a_2>(4);
            // Arguments per column follow the CREATE statements: the boolean is true for NOT NULL
            // columns and the int is 1 for the primary key, e.g. id gives true and 1, type gives
            // false and 0.
            _columnsBackupData.put("id", new k1.e_2.a_2("id", "INTEGER", true, 1, null, 1));
            _columnsBackupData.put("timestamp", new k1.e_2.a_2("timestamp", "INTEGER", true, 0, null, 1));
            _columnsBackupData.put("type", new k1.e_2.a_2("type", "TEXT", false, 0, null, 1));
            _columnsBackupData.put("data", new k1.e_2.a_2("data", "TEXT", false, 0, null, 1));
            final HashSet<k1.e_2.c_2> _foreignKeysBackupData = new HashSet<k1.e_2.c_2>(0);
            final HashSet<k1.e_2.e_3> _indicesBackupData = new HashSet<k1.e_2.e_3>(0);
            final k1.e_2 _infoBackupData = new k1.e_2("BackupData", _columnsBackupData, _foreignKeysBackupData, _indicesBackupData);
            // The table as found in _db is compared with the expected one; the first mismatch
            // returns false with both printed, so MLSData is not checked if BackupData fails.
            final k1.e_2 _existingBackupData = k1.e_2.a(_db, "BackupData");
            if (!_infoBackupData.equals(_existingBackupData)) {
              return new m0_2.c_2(false, "BackupData(com.bradania.android.sdk.Room.BackupData).\n"
                      + " Expected:\n" + _infoBackupData + "\n"
                      + " Found:\n" + _existingBackupData);
            }
            final HashMap<String, k1.e_2.a_2> _columnsMLSData = new HashMap<String, k1.e_2.a_2>(2);
            _columnsMLSData.put("key", new k1.e_2.a_2("key", "TEXT", true, 1, null, 1));
            _columnsMLSData.put("loc", new k1.e_2.a_2("loc", "TEXT", false, 0, null, 1));
            final HashSet<k1.e_2.c_2> _foreignKeysMLSData = new HashSet<k1.e_2.c_2>(0);
            final HashSet<k1.e_2.e_3> _indicesMLSData = new HashSet<k1.e_2.e_3>(0);
            final k1.e_2 _infoMLSData = new k1.e_2("MLSData", _columnsMLSData, _foreignKeysMLSData, _indicesMLSData);
            final k1.e_2 _existingMLSData = k1.e_2.a(_db, "MLSData");
            if (!_infoMLSData.equals(_existingMLSData)) {
              return new m0_2.c_2(false, "MLSData(com.bradania.android.sdk.Room.MLSData).\n"
                      + " Expected:\n" + _infoMLSData + "\n"
                      + " Found:\n" + _existingMLSData);
            }
            // Reached only when both tables match.
            return new m0_2.c_2(true, null);
          }
        }, "4c2a18065399a83b24d31fcc5875bf51", "6bfba9daafa3c9fe7dad37a3c4ddcdb9"))
        .b();
    final j_2 _helper = configuration.c.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected o_2 g() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // No shadow tables or views exist, so both maps stay empty and only the two table names are
    // passed.
    return new o_2(this, _shadowTablesMap, _viewTables, "BackupData","MLSData");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> p() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Each DAO maps to the list from its own Impl's getRequiredConverters.
    _typeConvertersMap.put(CounterDao.class, CounterDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MlsDataDao.class, MlsDataDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends j1.a_2>> o() {
    // No auto-migration specs or migrations exist, so o returns an empty set and j an empty list.
    final HashSet<Class<? extends j1.a_2>> _autoMigrationSpecsSet = new HashSet<Class<? extends j1.a_2>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<j1.b_2> j(
      Map<Class<? extends j1.a_2>, j1.a_2> autoMigrationSpecs) {
    return Arrays.asList();
  }

  @Override
  public CounterDao backupDataDao() {
    // Unlocked fast path; on a miss the lock on this is taken and the field rechecked, so
    // concurrent first calls share one CounterDao_Impl.
    if (backupDataDao != null) {
      return backupDataDao;
    } else {
      synchronized(this) {
        if(backupDataDao == null) {
          backupDataDao = new CounterDao_Impl(this);
        }
        return backupDataDao;
      }
    }
  }

  @Override
  public MlsDataDao mlsDataDao() {
    // Same double-checked pattern, sharing the lock on this with backupDataDao.
    if (mlsDataDao != null) {
      return mlsDataDao;
    } else {
      synchronized(this) {
        if(mlsDataDao == null) {
          mlsDataDao = new MlsDataDao_Impl(this);
        }
        return mlsDataDao;
      }
    }
  }
}
