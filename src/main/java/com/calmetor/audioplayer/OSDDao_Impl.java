/*
 * Reads and writes three SQLite tables through a Room database: download tasks, audio tracks, and
 * saved playback positions looked up by content id. The constructor builds four reusable write
 * adapters. Each adapter pairs one SQL text with a bind routine that copies an object's fields
 * into numbered parameters, and the insert and update methods run those adapters inside a database
 * transaction. Query methods bind their arguments into a pooled RoomSQLiteQuery, walk the returned
 * cursor, and copy each column, found by name, into a new object. Two queries return LiveData that
 * reruns its query whenever Room reports that its table changed, and every method reaches the data
 * only through the RoomDatabase given to the constructor.
 */
package com.calmetor.audioplayer;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Each method opens and closes its own cursor, statement or transaction, so calls do not depend on
 * one another. The unchecked warning is silenced because the adapter fields are declared with raw
 * types.
 */
@SuppressWarnings("unchecked")
public class OSDDao_Impl implements OSDDao {
  /**
   * The only shared state in the class: every transaction, query, compiled statement and
   * invalidation observer goes through this database.
   */
  private final RoomDatabase __db;

  /**
   * Writes whole download_tasks rows; because the SQL uses INSERT OR REPLACE, a row that conflicts
   * with an existing key replaces it instead of failing the insert.
   */
  private final EntityInsertionAdapter __insertionAdapterOfOSDDownloadTask;

  /**
   * Writes audio_tracks rows with the same replace-on-conflict rule; both insertTracks overloads
   * share this one adapter.
   */
  private final EntityInsertionAdapter __insertionAdapterOfOSDAudioTrack;

  /**
   * Writes a single playback-position row per call of insertTrackPreviousPlayPosition, also
   * replacing on conflict.
   */
  private final EntityInsertionAdapter __insertionAdapterOfOSDTrackPreviousPlayPosition;

  /**
   * Rewrites every column of an existing download_tasks row found by its identifier; only
   * updateTasks uses it.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfOSDDownloadTask;

  /**
   * No SQL runs here: the adapters only hold their SQL text and bind routines until a write method
   * calls them.
   */
  public OSDDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOSDDownloadTask = new EntityInsertionAdapter<OSDDownloadTask>(__db) {
      @Override
      public String createQuery() {
        // Fifteen columns and fifteen placeholders in matching order. The bind routine below must
        // fill parameters 1 to 15 in this same sequence, so adding a column means changing both
        // places together.
        return "INSERT OR REPLACE INTO `download_tasks`(`identifier`,`title`,`subtitle`,`content_type`,`remote_url`,`state`,`reason`,`last_modified`,`bytes_downloaded`,`bytes_total`,`tempDestination`,`destination`,`accept_ranges`,`extras`,`timestamp`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      @SuppressWarnings("deprecation")
      public void bind(SupportSQLiteStatement stmt, OSDDownloadTask value) {
        // Each nullable field is bound as SQL NULL rather than an empty value, so a null title,
        // for example, reads back as null from getString.
        if (value.identifier == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.identifier);
        }
        if (value.title == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.title);
        }
        if (value.subtitle == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.subtitle);
        }
        if (value.contentType == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.contentType);
        }
        if (value.remoteUrl == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.remoteUrl);
        }
        if (value.state == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.state);
        }
        if (value.reason == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.reason);
        }
        if (value.lastModified == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.lastModified);
        }
        // The two byte counters are bound with no null check and always stored as integers;
        // 1048576 downloaded of 4194304 total stores exactly those two numbers.
        stmt.bindLong(9, value.bytesDownloaded);
        stmt.bindLong(10, value.bytesTotal);
        if (value.tempDestination == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.tempDestination);
        }
        if (value.destination == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.destination);
        }
        if (value.acceptRanges == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.acceptRanges);
        }
        if (value.extras == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.extras);
        }
        // A null timestamp becomes NULL, and any other value is stored through bindLong as an
        // integer.
        if (value.timestamp == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.timestamp);
        }
      }
    };
    // Same pattern as the task adapter, for the eleven audio_tracks columns.
    this.__insertionAdapterOfOSDAudioTrack = new EntityInsertionAdapter<OSDAudioTrack>(__db) {
      @Override
      public String createQuery() {
        // The order column is quoted because ORDER is an SQL keyword. The bind routine must follow
        // this exact column sequence.
        return "INSERT OR REPLACE INTO `audio_tracks`(`identifier`,`content_id`,`title`,`subtitle`,`image`,`content_url`,`mount`,`is_live`,`extras`,`timestamp`,`order`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      @SuppressWarnings("deprecation")
      public void bind(SupportSQLiteStatement stmt, OSDAudioTrack value) {
        if (value.identifier == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.identifier);
        }
        if (value.contentId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.contentId);
        }
        if (value.title == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.title);
        }
        if (value.subtitle == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.subtitle);
        }
        if (value.image == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.image);
        }
        if (value.contentUrl == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.contentUrl);
        }
        if (value.mount == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.mount);
        }
        // SQLite has no boolean type, so isLive is stored as an integer: true becomes 1 and false
        // becomes 0. Null stays NULL, so the column keeps three distinct states.
        final Integer _tmp;
        if (value.isLive == null) {
          _tmp = null;
        } else {
          _tmp = value.isLive ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp);
        }
        if (value.extras == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.extras);
        }
        if (value.timestamp == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.timestamp);
        }
        // A null order leaves the column NULL, so the read methods hand back a null Integer
        // instead of 0.
        if (value.order == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.order);
        }
      }
    };
    this.__insertionAdapterOfOSDTrackPreviousPlayPosition = new EntityInsertionAdapter<OSDTrackPreviousPlayPosition>(__db) {
      @Override
      public String createQuery() {
        // Three columns; here the identifier is numeric, unlike the string identifiers of the
        // other two tables.
        return "INSERT OR REPLACE INTO `track_previous_play_position`(`identifier`,`content_id`,`previous_play_position`) VALUES (?,?,?)";
      }

      @Override
      @SuppressWarnings("deprecation")
      public void bind(SupportSQLiteStatement stmt, OSDTrackPreviousPlayPosition value) {
        // identifier is bound with bindLong; a null identifier is sent as NULL, not as zero.
        if (value.identifier == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.identifier);
        }
        if (value.contentId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.contentId);
        }
        if (value.previousPlayPosition == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.previousPlayPosition);
        }
      }
    };
    // Used by updateTasks to overwrite all columns of matching rows in one statement per task.
    this.__updateAdapterOfOSDDownloadTask = new EntityDeletionOrUpdateAdapter<OSDDownloadTask>(__db) {
      @Override
      public String createQuery() {
        // If a constraint is violated, UPDATE OR ABORT aborts the current statement. Because the
        // WHERE clause matches on identifier, a task whose identifier is not stored updates
        // nothing and raises no error.
        return "UPDATE OR ABORT `download_tasks` SET `identifier` = ?,`title` = ?,`subtitle` = ?,`content_type` = ?,`remote_url` = ?,`state` = ?,`reason` = ?,`last_modified` = ?,`bytes_downloaded` = ?,`bytes_total` = ?,`tempDestination` = ?,`destination` = ?,`accept_ranges` = ?,`extras` = ?,`timestamp` = ? WHERE `identifier` = ?";
      }

      @Override
      @SuppressWarnings("deprecation")
      public void bind(SupportSQLiteStatement stmt, OSDDownloadTask value) {
        // Parameters 1 to 15 carry the new column values in the same order in which the insert
        // adapter binds them.
        if (value.identifier == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.identifier);
        }
        if (value.title == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.title);
        }
        if (value.subtitle == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.subtitle);
        }
        if (value.contentType == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.contentType);
        }
        if (value.remoteUrl == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.remoteUrl);
        }
        if (value.state == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.state);
        }
        if (value.reason == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.reason);
        }
        if (value.lastModified == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.lastModified);
        }
        stmt.bindLong(9, value.bytesDownloaded);
        stmt.bindLong(10, value.bytesTotal);
        if (value.tempDestination == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.tempDestination);
        }
        if (value.destination == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.destination);
        }
        if (value.acceptRanges == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.acceptRanges);
        }
        if (value.extras == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.extras);
        }
        if (value.timestamp == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.timestamp);
        }
        // Parameter 16 is the WHERE key and repeats the identifier from parameter 1, so this
        // statement never moves a row to a different identifier. A null identifier matches no row,
        // because identifier = NULL is never true in SQL.
        if (value.identifier == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.identifier);
        }
      }
    };
  }

  @Override
  public void insertTasks(final OSDDownloadTask... tasks) {
    // All tasks go into one transaction. If any insert throws, setTransactionSuccessful is skipped
    // and endTransaction rolls back every row written so far.
    __db.beginTransaction();
    try {
      // The adapter rebinds one statement for each element. An empty call inserts nothing but
      // still opens and commits a transaction.
      __insertionAdapterOfOSDDownloadTask.insert(tasks);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertTracks(final OSDAudioTrack... tracks) {
    // Same all-or-nothing transaction as insertTasks, for the array form of the tracks.
    __db.beginTransaction();
    try {
      __insertionAdapterOfOSDAudioTrack.insert(tracks);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertTracks(final List<OSDAudioTrack> tracks) {
    // List form of insertTracks. It uses the same adapter and transaction rule, so a list and an
    // array of the same tracks store identical rows.
    __db.beginTransaction();
    try {
      __insertionAdapterOfOSDAudioTrack.insert(tracks);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertTrackPreviousPlayPosition(final OSDTrackPreviousPlayPosition track) {
    // Even a single row is wrapped in a transaction. If the caller already has a transaction open,
    // this one nests inside it and is committed only when the outer one is.
    __db.beginTransaction();
    try {
      __insertionAdapterOfOSDTrackPreviousPlayPosition.insert(track);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateTasks(final OSDDownloadTask... tasks) {
    __db.beginTransaction();
    try {
      // handleMultiple runs the update once per task and returns the total count of affected rows.
      // That count is dropped here, so callers get no signal about which tasks matched.
      __updateAdapterOfOSDDownloadTask.handleMultiple(tasks);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<OSDDownloadTask>> getAllLiveTasks() {
    // The query text and its pooled statement are created once per call, then reused by every
    // recompute of the returned LiveData.
    final String _sql = "SELECT * FROM download_tasks";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // ComputableLiveData runs compute on a background executor when the LiveData becomes active
    // and again after each invalidate call, then posts the new list to observers.
    return new ComputableLiveData<List<OSDDownloadTask>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<OSDDownloadTask> compute() {
        // The observer is created only on the first compute, so later recomputes do not register
        // duplicates. No change tracking starts until something actually observes the data.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("download_tasks") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // Any committed change to download_tasks, including changes made through this
              // class's insert, update and delete methods, marks the data stale and schedules a
              // fresh compute.
              invalidate();
            }
          };
          // The tracker holds the observer only weakly. The _observer field keeps it alive for as
          // long as this ComputableLiveData object is reachable.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // The cursor is closed after every compute, but the statement is not released here because
        // the next recompute needs it again.
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfIdentifier = _cursor.getColumnIndexOrThrow("identifier");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfSubtitle = _cursor.getColumnIndexOrThrow("subtitle");
          final int _cursorIndexOfContentType = _cursor.getColumnIndexOrThrow("content_type");
          final int _cursorIndexOfRemoteUrl = _cursor.getColumnIndexOrThrow("remote_url");
          final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
          final int _cursorIndexOfReason = _cursor.getColumnIndexOrThrow("reason");
          final int _cursorIndexOfLastModified = _cursor.getColumnIndexOrThrow("last_modified");
          final int _cursorIndexOfBytesDownloaded = _cursor.getColumnIndexOrThrow("bytes_downloaded");
          final int _cursorIndexOfBytesTotal = _cursor.getColumnIndexOrThrow("bytes_total");
          final int _cursorIndexOfTempDestination = _cursor.getColumnIndexOrThrow("tempDestination");
          final int _cursorIndexOfDestination = _cursor.getColumnIndexOrThrow("destination");
          final int _cursorIndexOfAcceptRanges = _cursor.getColumnIndexOrThrow("accept_ranges");
          final int _cursorIndexOfExtras = _cursor.getColumnIndexOrThrow("extras");
          final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
          // The list is presized from the cursor's row count; an empty table yields an empty list,
          // never null.
          final List<OSDDownloadTask> _result = new ArrayList<OSDDownloadTask>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final OSDDownloadTask _item;
            _item = new OSDDownloadTask();
            _item.identifier = _cursor.getString(_cursorIndexOfIdentifier);
            _item.title = _cursor.getString(_cursorIndexOfTitle);
            _item.subtitle = _cursor.getString(_cursorIndexOfSubtitle);
            _item.contentType = _cursor.getString(_cursorIndexOfContentType);
            _item.remoteUrl = _cursor.getString(_cursorIndexOfRemoteUrl);
            _item.state = _cursor.getString(_cursorIndexOfState);
            _item.reason = _cursor.getString(_cursorIndexOfReason);
            _item.lastModified = _cursor.getString(_cursorIndexOfLastModified);
            _item.bytesDownloaded = _cursor.getLong(_cursorIndexOfBytesDownloaded);
            _item.bytesTotal = _cursor.getLong(_cursorIndexOfBytesTotal);
            _item.tempDestination = _cursor.getString(_cursorIndexOfTempDestination);
            _item.destination = _cursor.getString(_cursorIndexOfDestination);
            _item.acceptRanges = _cursor.getString(_cursorIndexOfAcceptRanges);
            _item.extras = _cursor.getString(_cursorIndexOfExtras);
            // The NULL check comes first because getLong cannot return null; without it, a missing
            // timestamp would come back as a number.
            if (_cursor.isNull(_cursorIndexOfTimestamp)) {
              _item.timestamp = null;
            } else {
              _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            }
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
    }.getLiveData();
  }

  @Override
  public List<OSDDownloadTask> getAllTasks() {
    // Same mapping as getAllLiveTasks, but it runs once on the calling thread and returns a
    // snapshot that later table changes do not update.
    final String _sql = "SELECT * FROM download_tasks";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are resolved by name once, before the loop. getColumnIndexOrThrow throws if
      // the result lacks a column, so a renamed column must also be renamed here.
      final int _cursorIndexOfIdentifier = _cursor.getColumnIndexOrThrow("identifier");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfSubtitle = _cursor.getColumnIndexOrThrow("subtitle");
      final int _cursorIndexOfContentType = _cursor.getColumnIndexOrThrow("content_type");
      final int _cursorIndexOfRemoteUrl = _cursor.getColumnIndexOrThrow("remote_url");
      final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
      final int _cursorIndexOfReason = _cursor.getColumnIndexOrThrow("reason");
      final int _cursorIndexOfLastModified = _cursor.getColumnIndexOrThrow("last_modified");
      final int _cursorIndexOfBytesDownloaded = _cursor.getColumnIndexOrThrow("bytes_downloaded");
      final int _cursorIndexOfBytesTotal = _cursor.getColumnIndexOrThrow("bytes_total");
      final int _cursorIndexOfTempDestination = _cursor.getColumnIndexOrThrow("tempDestination");
      final int _cursorIndexOfDestination = _cursor.getColumnIndexOrThrow("destination");
      final int _cursorIndexOfAcceptRanges = _cursor.getColumnIndexOrThrow("accept_ranges");
      final int _cursorIndexOfExtras = _cursor.getColumnIndexOrThrow("extras");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final List<OSDDownloadTask> _result = new ArrayList<OSDDownloadTask>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final OSDDownloadTask _item;
        _item = new OSDDownloadTask();
        _item.identifier = _cursor.getString(_cursorIndexOfIdentifier);
        _item.title = _cursor.getString(_cursorIndexOfTitle);
        _item.subtitle = _cursor.getString(_cursorIndexOfSubtitle);
        _item.contentType = _cursor.getString(_cursorIndexOfContentType);
        _item.remoteUrl = _cursor.getString(_cursorIndexOfRemoteUrl);
        _item.state = _cursor.getString(_cursorIndexOfState);
        _item.reason = _cursor.getString(_cursorIndexOfReason);
        _item.lastModified = _cursor.getString(_cursorIndexOfLastModified);
        _item.bytesDownloaded = _cursor.getLong(_cursorIndexOfBytesDownloaded);
        _item.bytesTotal = _cursor.getLong(_cursorIndexOfBytesTotal);
        _item.tempDestination = _cursor.getString(_cursorIndexOfTempDestination);
        _item.destination = _cursor.getString(_cursorIndexOfDestination);
        _item.acceptRanges = _cursor.getString(_cursorIndexOfAcceptRanges);
        _item.extras = _cursor.getString(_cursorIndexOfExtras);
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _item.timestamp = null;
        } else {
          _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // Both the cursor and the pooled statement are freed in finally, even when mapping a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public OSDDownloadTask[] findTasks(final List<String> identifiers) {
    // The IN list needs one placeholder per identifier, so the SQL text is built on each call
    // instead of being a fixed string.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM download_tasks WHERE identifier IN (");
    final int _inputSize = identifiers.size();
    // For identifiers ["a", "b", "c"] this appends ?,?,? and gives IN (?,?,?). The loop below then
    // binds "a" to parameter 1, "b" to 2 and "c" to 3.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the identifier count and sizes the binding slots of the pooled
    // statement.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : identifiers) {
      // A null entry is bound as NULL, which IN never matches, so it adds no row to the result.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfIdentifier = _cursor.getColumnIndexOrThrow("identifier");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfSubtitle = _cursor.getColumnIndexOrThrow("subtitle");
      final int _cursorIndexOfContentType = _cursor.getColumnIndexOrThrow("content_type");
      final int _cursorIndexOfRemoteUrl = _cursor.getColumnIndexOrThrow("remote_url");
      final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
      final int _cursorIndexOfReason = _cursor.getColumnIndexOrThrow("reason");
      final int _cursorIndexOfLastModified = _cursor.getColumnIndexOrThrow("last_modified");
      final int _cursorIndexOfBytesDownloaded = _cursor.getColumnIndexOrThrow("bytes_downloaded");
      final int _cursorIndexOfBytesTotal = _cursor.getColumnIndexOrThrow("bytes_total");
      final int _cursorIndexOfTempDestination = _cursor.getColumnIndexOrThrow("tempDestination");
      final int _cursorIndexOfDestination = _cursor.getColumnIndexOrThrow("destination");
      final int _cursorIndexOfAcceptRanges = _cursor.getColumnIndexOrThrow("accept_ranges");
      final int _cursorIndexOfExtras = _cursor.getColumnIndexOrThrow("extras");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      // The array is sized from the matched rows, not from the input. Identifiers with no stored
      // task are simply absent, a repeated identifier still yields its row once, and the order
      // follows the database rather than the input list.
      final OSDDownloadTask[] _result = new OSDDownloadTask[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final OSDDownloadTask _item_1;
        _item_1 = new OSDDownloadTask();
        _item_1.identifier = _cursor.getString(_cursorIndexOfIdentifier);
        _item_1.title = _cursor.getString(_cursorIndexOfTitle);
        _item_1.subtitle = _cursor.getString(_cursorIndexOfSubtitle);
        _item_1.contentType = _cursor.getString(_cursorIndexOfContentType);
        _item_1.remoteUrl = _cursor.getString(_cursorIndexOfRemoteUrl);
        _item_1.state = _cursor.getString(_cursorIndexOfState);
        _item_1.reason = _cursor.getString(_cursorIndexOfReason);
        _item_1.lastModified = _cursor.getString(_cursorIndexOfLastModified);
        _item_1.bytesDownloaded = _cursor.getLong(_cursorIndexOfBytesDownloaded);
        _item_1.bytesTotal = _cursor.getLong(_cursorIndexOfBytesTotal);
        _item_1.tempDestination = _cursor.getString(_cursorIndexOfTempDestination);
        _item_1.destination = _cursor.getString(_cursorIndexOfDestination);
        _item_1.acceptRanges = _cursor.getString(_cursorIndexOfAcceptRanges);
        _item_1.extras = _cursor.getString(_cursorIndexOfExtras);
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _item_1.timestamp = null;
        } else {
          _item_1.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        _result[_index] = _item_1;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * One-shot read of every audio_tracks row into a new list on the calling thread.
   */
  @Override
  public List<OSDAudioTrack> getAllTracks() {
    final String _sql = "SELECT * FROM audio_tracks";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfIdentifier = _cursor.getColumnIndexOrThrow("identifier");
      final int _cursorIndexOfContentId = _cursor.getColumnIndexOrThrow("content_id");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfSubtitle = _cursor.getColumnIndexOrThrow("subtitle");
      final int _cursorIndexOfImage = _cursor.getColumnIndexOrThrow("image");
      final int _cursorIndexOfContentUrl = _cursor.getColumnIndexOrThrow("content_url");
      final int _cursorIndexOfMount = _cursor.getColumnIndexOrThrow("mount");
      final int _cursorIndexOfIsLive = _cursor.getColumnIndexOrThrow("is_live");
      final int _cursorIndexOfExtras = _cursor.getColumnIndexOrThrow("extras");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final int _cursorIndexOfOrder = _cursor.getColumnIndexOrThrow("order");
      // Presized like the task list; an empty table gives an empty list.
      final List<OSDAudioTrack> _result = new ArrayList<OSDAudioTrack>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final OSDAudioTrack _item;
        final String _tmpIdentifier;
        _tmpIdentifier = _cursor.getString(_cursorIndexOfIdentifier);
        final String _tmpContentId;
        _tmpContentId = _cursor.getString(_cursorIndexOfContentId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpSubtitle;
        _tmpSubtitle = _cursor.getString(_cursorIndexOfSubtitle);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        final String _tmpContentUrl;
        _tmpContentUrl = _cursor.getString(_cursorIndexOfContentUrl);
        final String _tmpMount;
        _tmpMount = _cursor.getString(_cursorIndexOfMount);
        final Boolean _tmpIsLive;
        final Integer _tmp;
        // is_live is read through a nullable Integer so that NULL stays null. Any non-zero value,
        // such as 1 or 2, becomes true, and 0 becomes false.
        if (_cursor.isNull(_cursorIndexOfIsLive)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsLive);
        }
        if (_tmp == null) {
          _tmpIsLive = null;
        } else {
          _tmpIsLive = _tmp != 0;
        }
        final Integer _tmpOrder;
        // order is nullable too; a plain getInt could not express a missing order.
        if (_cursor.isNull(_cursorIndexOfOrder)) {
          _tmpOrder = null;
        } else {
          _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
        }
        // Nine values go through the constructor, in an argument order that must match these nine
        // reads. extras and timestamp are assigned as fields afterwards.
        _item = new OSDAudioTrack(_tmpIdentifier,_tmpContentId,_tmpTitle,_tmpSubtitle,_tmpImage,_tmpContentUrl,_tmpMount,_tmpIsLive,_tmpOrder);
        _item.extras = _cursor.getString(_cursorIndexOfExtras);
        // A NULL timestamp stays null instead of turning into a number.
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _item.timestamp = null;
        } else {
          _item.timestamp = _cursor.getInt(_cursorIndexOfTimestamp);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public OSDAudioTrack findTrack(final String contentId) {
    // The parameter is compared with the identifier column of audio_tracks.
    final String _sql = "SELECT * FROM audio_tracks WHERE identifier = (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null argument binds NULL, and identifier = NULL is never true, so a null lookup always
    // returns null.
    if (contentId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, contentId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfIdentifier = _cursor.getColumnIndexOrThrow("identifier");
      final int _cursorIndexOfContentId = _cursor.getColumnIndexOrThrow("content_id");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfSubtitle = _cursor.getColumnIndexOrThrow("subtitle");
      final int _cursorIndexOfImage = _cursor.getColumnIndexOrThrow("image");
      final int _cursorIndexOfContentUrl = _cursor.getColumnIndexOrThrow("content_url");
      final int _cursorIndexOfMount = _cursor.getColumnIndexOrThrow("mount");
      final int _cursorIndexOfIsLive = _cursor.getColumnIndexOrThrow("is_live");
      final int _cursorIndexOfExtras = _cursor.getColumnIndexOrThrow("extras");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final int _cursorIndexOfOrder = _cursor.getColumnIndexOrThrow("order");
      final OSDAudioTrack _result;
      // Only the first row is mapped; when nothing matches, the method returns null instead of
      // throwing.
      if(_cursor.moveToFirst()) {
        final String _tmpIdentifier;
        _tmpIdentifier = _cursor.getString(_cursorIndexOfIdentifier);
        final String _tmpContentId;
        _tmpContentId = _cursor.getString(_cursorIndexOfContentId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpSubtitle;
        _tmpSubtitle = _cursor.getString(_cursorIndexOfSubtitle);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        final String _tmpContentUrl;
        _tmpContentUrl = _cursor.getString(_cursorIndexOfContentUrl);
        final String _tmpMount;
        _tmpMount = _cursor.getString(_cursorIndexOfMount);
        final Boolean _tmpIsLive;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfIsLive)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsLive);
        }
        if (_tmp == null) {
          _tmpIsLive = null;
        } else {
          _tmpIsLive = _tmp != 0;
        }
        final Integer _tmpOrder;
        if (_cursor.isNull(_cursorIndexOfOrder)) {
          _tmpOrder = null;
        } else {
          _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
        }
        _result = new OSDAudioTrack(_tmpIdentifier,_tmpContentId,_tmpTitle,_tmpSubtitle,_tmpImage,_tmpContentUrl,_tmpMount,_tmpIsLive,_tmpOrder);
        _result.extras = _cursor.getString(_cursorIndexOfExtras);
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _result.timestamp = null;
        } else {
          _result.timestamp = _cursor.getInt(_cursorIndexOfTimestamp);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<OSDTrackPreviousPlayPosition>> getAllLiveTrackPreviousPlayPositions() {
    // Same invalidation-driven pattern as getAllLiveTasks, watching track_previous_play_position.
    final String _sql = "SELECT * FROM track_previous_play_position";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<OSDTrackPreviousPlayPosition>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<OSDTrackPreviousPlayPosition> compute() {
        if (_observer == null) {
          // The observer watches only this table, so writes to download_tasks or audio_tracks
          // never trigger a recompute here.
          _observer = new InvalidationTracker.Observer("track_previous_play_position") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfIdentifier = _cursor.getColumnIndexOrThrow("identifier");
          final int _cursorIndexOfContentId = _cursor.getColumnIndexOrThrow("content_id");
          final int _cursorIndexOfPreviousPlayPosition = _cursor.getColumnIndexOrThrow("previous_play_position");
          final List<OSDTrackPreviousPlayPosition> _result = new ArrayList<OSDTrackPreviousPlayPosition>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final OSDTrackPreviousPlayPosition _item;
            final String _tmpContentId;
            _tmpContentId = _cursor.getString(_cursorIndexOfContentId);
            final Integer _tmpPreviousPlayPosition;
            // A NULL position stays null, so callers can tell a missing position from position 0.
            if (_cursor.isNull(_cursorIndexOfPreviousPlayPosition)) {
              _tmpPreviousPlayPosition = null;
            } else {
              _tmpPreviousPlayPosition = _cursor.getInt(_cursorIndexOfPreviousPlayPosition);
            }
            // The constructor takes only the content id and the position. identifier is assigned
            // afterwards and stays null when its column is NULL.
            _item = new OSDTrackPreviousPlayPosition(_tmpContentId,_tmpPreviousPlayPosition);
            if (_cursor.isNull(_cursorIndexOfIdentifier)) {
              _item.identifier = null;
            } else {
              _item.identifier = _cursor.getInt(_cursorIndexOfIdentifier);
            }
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
    }.getLiveData();
  }

  @Override
  public OSDTrackPreviousPlayPosition findTrackPreviousPlayPosition(final String contentId) {
    // Looks up by content_id. If several rows share one content_id, only the first row the cursor
    // returns is used.
    final String _sql = "SELECT * FROM track_previous_play_position WHERE content_id = (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null content id binds NULL, which the equality test never matches, so the result is null.
    if (contentId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, contentId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfIdentifier = _cursor.getColumnIndexOrThrow("identifier");
      final int _cursorIndexOfContentId = _cursor.getColumnIndexOrThrow("content_id");
      final int _cursorIndexOfPreviousPlayPosition = _cursor.getColumnIndexOrThrow("previous_play_position");
      final OSDTrackPreviousPlayPosition _result;
      // With no matching row the result is null, so callers must check before reading the
      // position.
      if(_cursor.moveToFirst()) {
        final String _tmpContentId;
        _tmpContentId = _cursor.getString(_cursorIndexOfContentId);
        final Integer _tmpPreviousPlayPosition;
        if (_cursor.isNull(_cursorIndexOfPreviousPlayPosition)) {
          _tmpPreviousPlayPosition = null;
        } else {
          _tmpPreviousPlayPosition = _cursor.getInt(_cursorIndexOfPreviousPlayPosition);
        }
        _result = new OSDTrackPreviousPlayPosition(_tmpContentId,_tmpPreviousPlayPosition);
        if (_cursor.isNull(_cursorIndexOfIdentifier)) {
          _result.identifier = null;
        } else {
          _result.identifier = _cursor.getInt(_cursorIndexOfIdentifier);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteTasks(final List<String> groupIdentifier) {
    // Builds one placeholder per identifier as findTasks does; two identifiers give DELETE FROM
    // download_tasks WHERE identifier IN (?,?).
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM download_tasks WHERE identifier IN (");
    StringUtil.appendPlaceholders(_stringBuilder, groupIdentifier.size());
    _stringBuilder.append(")");
    String _sql = _stringBuilder.toString();
    // A fresh statement is compiled on each call because the placeholder count varies; it is not
    // taken from the RoomSQLiteQuery pool.
    SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : groupIdentifier) {
      // Null entries bind NULL and delete nothing, since NULL never matches in an IN list.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Binding happens before the transaction opens; only the execution itself runs inside it, so
    // the delete is all-or-nothing.
    __db.beginTransaction();
    try {
      // The statement returns the number of rows deleted, which is dropped here. Identifiers with
      // no stored task are skipped without error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
