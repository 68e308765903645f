/*
 * Stores Wi-Fi credentials as ssid and password pairs in the Wifi table of a Room database and
 * reads one back by ssid, in both cases through deferred RxJava types. insertOrUpdate writes
 * through a reusable insertion adapter inside a transaction once its Completable is subscribed.
 * load queries for one row when its Single is subscribed and releases the pooled query in
 * finalize.
 */
package com.telnevia.data.local.dao;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.telnevia.data.local.entity.Wifi;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class WifiDao_Impl implements WifiDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Wifi> __insertionAdapterOfWifi;

  public WifiDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWifi = new EntityInsertionAdapter<Wifi>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE overwrites an existing row when the new one clashes with a uniqueness
        // constraint, which is what turns this insert into an update for a known row.
        return "INSERT OR REPLACE INTO `Wifi` (`ssid`,`password`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Wifi value) {
        // Either value may be null and is then stored as SQL NULL.
        if (value.getSsid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSsid());
        }
        if (value.getPassword() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPassword());
        }
      }
    };
  }

  @Override
  public Completable insertOrUpdate(final Wifi wifi) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // If insert throws, the transaction ends without being marked successful, so it is rolled
        // back and the error goes to the subscriber.
        __db.beginTransaction();
        try {
          __insertionAdapterOfWifi.insert(wifi);
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  @Override
  public Single<Wifi> load(final String ssid) {
    final String _sql = "SELECT * FROM Wifi WHERE ssid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null ssid binds NULL, which never equals any row, so load(null) always ends in
    // EmptyResultSetException.
    if (ssid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ssid);
    }
    return RxRoom.createSingle(new Callable<Wifi>() {
      @Override
      public Wifi call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "ssid");
          final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
          final Wifi _result;
          // Only the first matching row is read.
          if(_cursor.moveToFirst()) {
            final String _tmpSsid;
            _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
            final String _tmpPassword;
            _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
            _result = new Wifi(_tmpSsid,_tmpPassword);
          } else {
            _result = null;
          }
          // When there is no row, the Single ends with an error instead of emitting null, which
          // RxJava does not allow.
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
