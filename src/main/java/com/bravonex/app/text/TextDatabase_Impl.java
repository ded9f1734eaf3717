/*
 * Room database implementation with one table, text_history_model. Its open helper creates, drops
 * and checks schema version 1 and passes lifecycle events on to any registered callbacks. An
 * invalidation tracker watches that table, clearAllTables empties it and compacts the file, and
 * getTextDao lazily builds a single DAO.
 */
package com.bravonex.app.text;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class TextDatabase_Impl extends TextDatabase {
    /**
     * Volatile so the double-checked lazy creation in getTextDao publishes a fully built DAO to
     * other threads.
     */
    private volatile TextDao textHistoryDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Schema version 1. The first hash string is the same value that createAllTables writes
        // into room_master_table.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Every column is NOT NULL, and id is the primary key.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `text_history_model` (`id` INTEGER NOT NULL, `ts` INTEGER NOT NULL, `text` TEXT NOT NULL, `attrib` TEXT NOT NULL, PRIMARY KEY(`id`))");
                // Room keeps the schema identity in row 42 of this table and compares it on later
                // opens.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e0e9c139ebef1554b0abc2a8b5fb2d95')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Runs on destructive migration: the table is dropped, then every callback is
                // told.
                _db.execSQL("DROP TABLE IF EXISTS `text_history_model`");
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Stored before the tracker starts and before callbacks run, so both see the open
                // database.
                mDatabase = _db;
                TextDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Room's standard pre-migration step; the tracker here declares no shadow tables.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Expected columns; the fourth argument is the primary-key position, so only id
                // (position 1) is part of the key.
                final HashMap<String, TableInfo.Column> _columnsTextHistoryModel = new HashMap<String, TableInfo.Column>(4);
                _columnsTextHistoryModel.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsTextHistoryModel.put("ts", new TableInfo.Column("ts", "INTEGER", true, 0, null, 1));
                _columnsTextHistoryModel.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, 1));
                _columnsTextHistoryModel.put("attrib", new TableInfo.Column("attrib", "TEXT", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysTextHistoryModel = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesTextHistoryModel = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoTextHistoryModel = new TableInfo("text_history_model", _columnsTextHistoryModel, _foreignKeysTextHistoryModel, _indicesTextHistoryModel);
                final TableInfo _existingTextHistoryModel = TableInfo.read(_db, "text_history_model");
                // On a mismatch, Room refuses to open the database and reports expected against
                // found.
                if (!_infoTextHistoryModel.equals(_existingTextHistoryModel)) {
                    return new RoomOpenHelper.ValidationResult(false, "text_history_model(com.bravonex.app.text.TextHistoryModel).\n"
                            + " Expected:\n" + _infoTextHistoryModel + "\n"
                            + " Found:\n" + _existingTextHistoryModel);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }
        }, "e0e9c139ebef1554b0abc2a8b5fb2d95", "213833ef7f376e8577772243fb071bc7");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // No shadow tables or views, so the tracker watches only text_history_model.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables,
                "text_history_model");
    }

    @Override
    public void clearAllTables() {
        // Blocking work, so calling this on the main thread fails fast.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `text_history_model`");
            super.setTransactionSuccessful();
        } finally {
            // The finally always ends the transaction, then checkpoints the WAL. VACUUM runs only
            // when no outer transaction is still open, since SQLite cannot vacuum inside one.
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public TextDao getTextDao() {
        // The first check skips locking once the DAO exists, and the second, under the lock, stops
        // two threads from each building one.
        if (textHistoryDao != null) {
            return textHistoryDao;
        } else {
            synchronized(this) {
                if(textHistoryDao == null) {
                    textHistoryDao = new TextHistoryDaoImpl(this);
                }
                return textHistoryDao;
            }
        }
    }
}
