/*
 * Persists firmware update results in the UpdateResult table of a Room database and reads them
 * back as RxJava types. Writes go through an insertion adapter that turns the infos map into a
 * JSON string with DataConverter, and every read turns that string back into a map with the same
 * converter instance. save and the three queries are deferred: the returned Completable or Single
 * does its database work only when subscribed. delete and deleteAll run at once on the calling
 * thread, each inside its own transaction. The list queries return rows newest first by startTime,
 * while load fetches a single row.
 */
package com.telnevia.data.local.dao;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.telnevia.data.local.converter.DataConverter;
import com.telnevia.data.local.entity.UpdateResult;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class UpdateResultDao_Impl implements UpdateResultDao {
  // Database that every statement and transaction here runs against; it is supplied by the caller
  // and never replaced.
  private final RoomDatabase __db;

  // Compiles the insert once and binds an UpdateResult's six columns in the order of its column
  // list.
  private final EntityInsertionAdapter<UpdateResult> __insertionAdapterOfUpdateResult;

  // One converter instance is used both when binding infos and when reading it, so the JSON
  // written by save is the form toStringMap parses.
  private final DataConverter __dataConverter = new DataConverter();

  // Compiled statements that are reused across calls; each must be acquired before use and
  // released afterwards so the next caller can take it.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public UpdateResultDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUpdateResult = new EntityInsertionAdapter<UpdateResult>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that breaks a uniqueness constraint replaces the existing row,
        // so saving a result with an existing startTime overwrites the stored one.
        return "INSERT OR REPLACE INTO `UpdateResult` (`result`,`firmwareType`,`gimbal`,`deviceAddr`,`infos`,`startTime`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UpdateResult value) {
        // Positions 1 to 6 follow the column list in createQuery; reordering either side alone
        // would store values in the wrong columns.
        stmt.bindLong(1, value.getResult());
        stmt.bindLong(2, value.getFirmwareType());
        // Nullable strings bind SQL NULL rather than being passed to bindString.
        if (value.getGimbal() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getGimbal());
        }
        if (value.getDeviceAddr() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDeviceAddr());
        }
        final String _tmp;
        // infos is stored as one text column; a null from the converter is written as NULL.
        _tmp = __dataConverter.toJsonString(value.getInfos());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp);
        }
        stmt.bindLong(6, value.getStartTime());
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from updateresult where startTime = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from updateresult";
        return _query;
      }
    };
  }

  @Override
  public Completable save(final UpdateResult result) {
    // Nothing runs until the Completable is subscribed, and then it runs on the subscriber's
    // thread; each subscription performs the insert again.
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // If insert throws, setTransactionSuccessful is skipped, endTransaction in finally rolls
        // back, and the exception reaches the subscriber as an error.
        __db.beginTransaction();
        try {
          __insertionAdapterOfUpdateResult.insert(result);
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  @Override
  public void delete(final long startTime) {
    // Unlike save, this runs immediately and blocks the caller until the delete commits; there is
    // no Rx wrapper.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // The key is bound before the transaction begins; a startTime with no matching row deletes
    // nothing and raises no error.
    _stmt.bindLong(_argIndex, startTime);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released in finally so the shared statement is returned even when the delete throws;
      // skipping this would leave it held.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Same flow as delete, without a bound argument, and it removes every row in one transaction.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public Single<List<UpdateResult>> loadAll() {
    final String _sql = "select * from updateresult order by startTime desc";
    // The query object is taken from Room's pool when loadAll is called, not when the Single is
    // subscribed. It is returned only in finalize below, so the Single can be subscribed
    // repeatedly and rerun the same query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<UpdateResult>>() {
      @Override
      public List<UpdateResult> call() throws Exception {
        // Each subscription opens a fresh cursor, so the result reflects the table at subscribe
        // time.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name once per query; a missing column throws instead
          // of reading the wrong index.
          final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
          final int _cursorIndexOfFirmwareType = CursorUtil.getColumnIndexOrThrow(_cursor, "firmwareType");
          final int _cursorIndexOfGimbal = CursorUtil.getColumnIndexOrThrow(_cursor, "gimbal");
          final int _cursorIndexOfDeviceAddr = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceAddr");
          final int _cursorIndexOfInfos = CursorUtil.getColumnIndexOrThrow(_cursor, "infos");
          final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
          // The list is presized to the row count, and an empty table yields an empty list, not an
          // error.
          final List<UpdateResult> _result = new ArrayList<UpdateResult>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final UpdateResult _item;
            final long _tmpStartTime;
            _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
            // startTime goes through the constructor, and the other columns are set afterwards
            // through setters.
            _item = new UpdateResult(_tmpStartTime);
            final int _tmpResult;
            _tmpResult = _cursor.getInt(_cursorIndexOfResult);
            _item.setResult(_tmpResult);
            final int _tmpFirmwareType;
            _tmpFirmwareType = _cursor.getInt(_cursorIndexOfFirmwareType);
            _item.setFirmwareType(_tmpFirmwareType);
            final String _tmpGimbal;
            _tmpGimbal = _cursor.getString(_cursorIndexOfGimbal);
            _item.setGimbal(_tmpGimbal);
            final String _tmpDeviceAddr;
            _tmpDeviceAddr = _cursor.getString(_cursorIndexOfDeviceAddr);
            _item.setDeviceAddr(_tmpDeviceAddr);
            final Map<String, String> _tmpInfos;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfInfos);
            // Reverses the JSON conversion done in bind.
            _tmpInfos = __dataConverter.toStringMap(_tmp);
            _item.setInfos(_tmpInfos);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled query once the Callable is garbage collected, because call may run
        // any number of times before that.
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<UpdateResult>> loadByDeviceAddr(final String addr) {
    final String _sql = "select * from updateresult where deviceAddr = ? order by startTime desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null addr binds NULL, and in SQL deviceAddr = NULL is never true, so the Single emits an
    // empty list instead of the rows whose deviceAddr is null.
    if (addr == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, addr);
    }
    return RxRoom.createSingle(new Callable<List<UpdateResult>>() {
      @Override
      public List<UpdateResult> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The row mapping matches loadAll and load, so a change to the columns must be made in
          // all three.
          final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
          final int _cursorIndexOfFirmwareType = CursorUtil.getColumnIndexOrThrow(_cursor, "firmwareType");
          final int _cursorIndexOfGimbal = CursorUtil.getColumnIndexOrThrow(_cursor, "gimbal");
          final int _cursorIndexOfDeviceAddr = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceAddr");
          final int _cursorIndexOfInfos = CursorUtil.getColumnIndexOrThrow(_cursor, "infos");
          final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
          final List<UpdateResult> _result = new ArrayList<UpdateResult>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final UpdateResult _item;
            final long _tmpStartTime;
            _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
            _item = new UpdateResult(_tmpStartTime);
            final int _tmpResult;
            _tmpResult = _cursor.getInt(_cursorIndexOfResult);
            _item.setResult(_tmpResult);
            final int _tmpFirmwareType;
            _tmpFirmwareType = _cursor.getInt(_cursorIndexOfFirmwareType);
            _item.setFirmwareType(_tmpFirmwareType);
            final String _tmpGimbal;
            _tmpGimbal = _cursor.getString(_cursorIndexOfGimbal);
            _item.setGimbal(_tmpGimbal);
            final String _tmpDeviceAddr;
            _tmpDeviceAddr = _cursor.getString(_cursorIndexOfDeviceAddr);
            _item.setDeviceAddr(_tmpDeviceAddr);
            final Map<String, String> _tmpInfos;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfInfos);
            _tmpInfos = __dataConverter.toStringMap(_tmp);
            _item.setInfos(_tmpInfos);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<UpdateResult> load(final long startTime) {
    final String _sql = "select * from updateresult where startTime = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, startTime);
    return RxRoom.createSingle(new Callable<UpdateResult>() {
      @Override
      public UpdateResult call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
          final int _cursorIndexOfFirmwareType = CursorUtil.getColumnIndexOrThrow(_cursor, "firmwareType");
          final int _cursorIndexOfGimbal = CursorUtil.getColumnIndexOrThrow(_cursor, "gimbal");
          final int _cursorIndexOfDeviceAddr = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceAddr");
          final int _cursorIndexOfInfos = CursorUtil.getColumnIndexOrThrow(_cursor, "infos");
          final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
          final UpdateResult _result;
          // Only the first row is read; any further matches are ignored.
          if(_cursor.moveToFirst()) {
            final long _tmpStartTime;
            _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
            _result = new UpdateResult(_tmpStartTime);
            final int _tmpResult;
            _tmpResult = _cursor.getInt(_cursorIndexOfResult);
            _result.setResult(_tmpResult);
            final int _tmpFirmwareType;
            _tmpFirmwareType = _cursor.getInt(_cursorIndexOfFirmwareType);
            _result.setFirmwareType(_tmpFirmwareType);
            final String _tmpGimbal;
            _tmpGimbal = _cursor.getString(_cursorIndexOfGimbal);
            _result.setGimbal(_tmpGimbal);
            final String _tmpDeviceAddr;
            _tmpDeviceAddr = _cursor.getString(_cursorIndexOfDeviceAddr);
            _result.setDeviceAddr(_tmpDeviceAddr);
            final Map<String, String> _tmpInfos;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfInfos);
            _tmpInfos = __dataConverter.toStringMap(_tmp);
            _result.setInfos(_tmpInfos);
          } else {
            _result = null;
          }
          // A Single cannot emit null, so a missing row becomes an EmptyResultSetException error.
          // For example, load(5) with no row whose startTime is 5 fails with a message ending in
          // the query's SQL text.
          if (_result == null) {
            throw new androidx.room.EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
