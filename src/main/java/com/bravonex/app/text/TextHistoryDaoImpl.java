/*
 * Maps TextEntity to text_history_model: startTime goes in id, endTime in ts, text in text and
 * fontName in attrib. Inserts go through an insert-or-replace adapter inside a transaction. Reads
 * return all rows newest first, the row count, or up to ten of the oldest ids. Each read acquires
 * a pooled query, reads a cursor, and closes and releases both in a finally.
 */
package com.bravonex.app.text;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TextHistoryDaoImpl implements TextDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<TextEntity> __insertionAdapterOfTextHistoryModel;

    private final EntityDeletionOrUpdateAdapter<TextEntity> __deletionAdapterOfTextHistoryModel;

    private final EntityDeletionOrUpdateAdapter<TextEntity> __updateAdapterOfTextHistoryModel;

    public TextHistoryDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        // Bind positions 1 to 4 follow the column list. Because of OR REPLACE, an entity with an
        // existing startTime replaces that row instead of failing.
        this.__insertionAdapterOfTextHistoryModel = new EntityInsertionAdapter<TextEntity>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `text_history_model` (`id`,`ts`,`text`,`attrib`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, TextEntity value) {
                stmt.bindLong(1, value.getStartTime());
                stmt.bindLong(2, value.getEndTime());
                // A null text or fontName is bound as NULL, but both columns are NOT NULL with no
                // default, so SQLite rejects that row.
                if (value.getText() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getText());
                }
                if (value.getFontName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getFontName());
                }
            }
        };
        this.__deletionAdapterOfTextHistoryModel = new EntityDeletionOrUpdateAdapter<TextEntity>(__db) {
            @Override
            public String createQuery() {
                // Deletes by id, that is, by the entity's startTime.
                return "DELETE FROM `text_history_model` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, TextEntity value) {
                stmt.bindLong(1, value.getStartTime());
            }
        };
        this.__updateAdapterOfTextHistoryModel = new EntityDeletionOrUpdateAdapter<TextEntity>(__db) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `text_history_model` SET `id` = ?,`ts` = ?,`text` = ?,`attrib` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, TextEntity value) {
                // Positions 1 to 4 are the new values and position 5 is the key; both use
                // startTime, so the row's id stays the same.
                stmt.bindLong(1, value.getStartTime());
                stmt.bindLong(2, value.getEndTime());
                stmt.bindString(3, value.getText());
                stmt.bindString(4, value.getFontName());
                stmt.bindLong(5, value.getStartTime());
            }
        };
    }

    @Override
    public long insert(TextEntity textEntity) {
        // The returned value is the new rowid. Since id is the table's INTEGER primary key, that
        // equals the entity's startTime.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            long _result = this.__insertionAdapterOfTextHistoryModel.insertAndReturnId(textEntity);
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public List<TextEntity> getAll() {
        // Newest first by ts, which holds endTime.
        final String _sql = "select * from text_history_model ORDER BY ts DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfTs = CursorUtil.getColumnIndexOrThrow(_cursor, "ts");
            final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
            final int _cursorIndexOfAttrib = CursorUtil.getColumnIndexOrThrow(_cursor, "attrib");
            // Sized from the cursor's row count so the list does not have to grow.
            final List<TextEntity> _result = new ArrayList<TextEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final TextEntity _item;
                _item = new TextEntity();

                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                // Columns are mapped back the same way they are written: id to startTime and ts to
                // endTime.
                _item.setStartTime(_tmpId);

                final long _tmpTs;
                _tmpTs = _cursor.getLong(_cursorIndexOfTs);
                _item.setEndTime(_tmpTs);

                final String _tmpText;
                _tmpText = _cursor.getString(_cursorIndexOfText);
                _item.setText(_tmpText);

                final String _tmpAttrib;
                _tmpAttrib = _cursor.getString(_cursorIndexOfAttrib);
                _item.setFontName(_tmpAttrib);

                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }


    @Override
    public int count() {
        final String _sql = "select COUNT(*) from text_history_model";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Stays 0 if the cursor has no row.
            int _result = 0;
            if(_cursor.moveToFirst()) {
                final int _tmp;
                _tmp = _cursor.getInt(0);
                _result = _tmp;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Long> getIds() {
        // Up to ten ids with the smallest ts, oldest first; fewer when the table holds fewer rows.
        final String _sql = "select id from text_history_model ORDER BY ts ASC LIMIT 10";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Long _item;
                // id is NOT NULL in this table's schema, so rows from it take the getLong branch.
                if (_cursor.isNull(0)) {
                    _item = null;
                } else {
                    _item = _cursor.getLong(0);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the statement back to Room's pool runs on every
            // path, including exceptions.
            _cursor.close();
            _statement.release();
        }
    }
}
