/*
 * Supplies the Room database class for the three download, track and play-position tables.
 * createOpenHelper wires a RoomOpenHelper delegate that creates the schema on a fresh file and
 * checks the tables after migrations. On open, the delegate starts the invalidation tracker. That
 * tracker watches all three tables and drives the DAO's LiveData queries. dao() hands out one
 * OSDDao_Impl per database instance, and clearAllTables empties every table in one transaction.
 */
package com.calmetor.audioplayer;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class OSDDatabase_Impl extends OSDDatabase {
  /**
   * Volatile so the unsynchronized read in dao() sees a fully constructed DAO published by another
   * thread.
   */
  private volatile OSDDao _oSDDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's version must equal the @Database version. RoomOpenHelper compares the two
    // hash strings with room_master_table to reject a schema that changed without a version bump.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(6) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // identifier is the text primary key. bytes_downloaded and bytes_total are NOT NULL and
        // every other column is nullable, matching the column checks in validateMigration.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `download_tasks` (`identifier` TEXT NOT NULL, `title` TEXT, `subtitle` TEXT, `content_type` TEXT, `remote_url` TEXT, `state` TEXT, `reason` TEXT, `last_modified` TEXT, `bytes_downloaded` INTEGER NOT NULL, `bytes_total` INTEGER NOT NULL, `tempDestination` TEXT, `destination` TEXT, `accept_ranges` TEXT, `extras` TEXT, `timestamp` INTEGER, PRIMARY KEY(`identifier`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `audio_tracks` (`identifier` TEXT NOT NULL, `content_id` TEXT, `title` TEXT, `subtitle` TEXT, `image` TEXT, `content_url` TEXT, `mount` TEXT, `is_live` INTEGER, `extras` TEXT, `timestamp` INTEGER, `order` INTEGER, PRIMARY KEY(`identifier`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `track_previous_play_position` (`identifier` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `content_id` TEXT, `previous_play_position` INTEGER)");
        _db.execSQL("CREATE UNIQUE INDEX `index_track_previous_play_position_content_id` ON `track_previous_play_position` (`content_id`)");
        // room_master_table holds a single row whose identity hash is checked on each open. INSERT
        // OR REPLACE keeps it to one row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"f2c8b71b07e4209be3c6a4ef07cf2aa6\")");
      }

      // Drops only the entity tables. room_master_table stays and is rewritten when
      // createAllTables runs again.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `download_tasks`");
        _db.execSQL("DROP TABLE IF EXISTS `audio_tracks`");
        _db.execSQL("DROP TABLE IF EXISTS `track_previous_play_position`");
      }

      // Runs after createAllTables on a new file and forwards to any callbacks added on the
      // builder.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // mDatabase and the invalidation tracker are set up before user callbacks run. This lets
      // those callbacks query and lets LiveData observers receive change notifications.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Runs after migrations. It builds the expected TableInfo for each table and compares it
      // with what SQLite reports for the migrated file. Column arguments are name, type, not-null
      // and primary-key position. identifier is ("TEXT", true, 1), while title is ("TEXT", false,
      // 0) because it is nullable and not part of the key. Any difference throws, and the database
      // fails to open.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsDownloadTasks = new HashMap<String, TableInfo.Column>(15);
        _columnsDownloadTasks.put("identifier", new TableInfo.Column("identifier", "TEXT", true, 1));
        _columnsDownloadTasks.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsDownloadTasks.put("subtitle", new TableInfo.Column("subtitle", "TEXT", false, 0));
        _columnsDownloadTasks.put("content_type", new TableInfo.Column("content_type", "TEXT", false, 0));
        _columnsDownloadTasks.put("remote_url", new TableInfo.Column("remote_url", "TEXT", false, 0));
        _columnsDownloadTasks.put("state", new TableInfo.Column("state", "TEXT", false, 0));
        _columnsDownloadTasks.put("reason", new TableInfo.Column("reason", "TEXT", false, 0));
        _columnsDownloadTasks.put("last_modified", new TableInfo.Column("last_modified", "TEXT", false, 0));
        // Marked not-null here, so a migration that created these columns without NOT NULL would
        // fail this check.
        _columnsDownloadTasks.put("bytes_downloaded", new TableInfo.Column("bytes_downloaded", "INTEGER", true, 0));
        _columnsDownloadTasks.put("bytes_total", new TableInfo.Column("bytes_total", "INTEGER", true, 0));
        _columnsDownloadTasks.put("tempDestination", new TableInfo.Column("tempDestination", "TEXT", false, 0));
        _columnsDownloadTasks.put("destination", new TableInfo.Column("destination", "TEXT", false, 0));
        _columnsDownloadTasks.put("accept_ranges", new TableInfo.Column("accept_ranges", "TEXT", false, 0));
        _columnsDownloadTasks.put("extras", new TableInfo.Column("extras", "TEXT", false, 0));
        _columnsDownloadTasks.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDownloadTasks = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDownloadTasks = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDownloadTasks = new TableInfo("download_tasks", _columnsDownloadTasks, _foreignKeysDownloadTasks, _indicesDownloadTasks);
        final TableInfo _existingDownloadTasks = TableInfo.read(_db, "download_tasks");
        if (! _infoDownloadTasks.equals(_existingDownloadTasks)) {
          throw new IllegalStateException("Migration didn't properly handle download_tasks(com.calmetor.audioplayer.OSDDownloadTask).\n"
                  + " Expected:\n" + _infoDownloadTasks + "\n"
                  + " Found:\n" + _existingDownloadTasks);
        }
        // audio_tracks has 11 columns, which is why the map is sized 11.
        final HashMap<String, TableInfo.Column> _columnsAudioTracks = new HashMap<String, TableInfo.Column>(11);
        _columnsAudioTracks.put("identifier", new TableInfo.Column("identifier", "TEXT", true, 1));
        _columnsAudioTracks.put("content_id", new TableInfo.Column("content_id", "TEXT", false, 0));
        _columnsAudioTracks.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsAudioTracks.put("subtitle", new TableInfo.Column("subtitle", "TEXT", false, 0));
        _columnsAudioTracks.put("image", new TableInfo.Column("image", "TEXT", false, 0));
        _columnsAudioTracks.put("content_url", new TableInfo.Column("content_url", "TEXT", false, 0));
        _columnsAudioTracks.put("mount", new TableInfo.Column("mount", "TEXT", false, 0));
        _columnsAudioTracks.put("is_live", new TableInfo.Column("is_live", "INTEGER", false, 0));
        _columnsAudioTracks.put("extras", new TableInfo.Column("extras", "TEXT", false, 0));
        _columnsAudioTracks.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0));
        // Present only after MIGRATION_4_5 or MIGRATION_3_6 has run. A version-4 file upgraded
        // without it fails here.
        _columnsAudioTracks.put("order", new TableInfo.Column("order", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAudioTracks = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAudioTracks = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAudioTracks = new TableInfo("audio_tracks", _columnsAudioTracks, _foreignKeysAudioTracks, _indicesAudioTracks);
        final TableInfo _existingAudioTracks = TableInfo.read(_db, "audio_tracks");
        if (! _infoAudioTracks.equals(_existingAudioTracks)) {
          throw new IllegalStateException("Migration didn't properly handle audio_tracks(com.calmetor.audioplayer.OSDAudioTrack).\n"
                  + " Expected:\n" + _infoAudioTracks + "\n"
                  + " Found:\n" + _existingAudioTracks);
        }
        final HashMap<String, TableInfo.Column> _columnsTrackPreviousPlayPosition = new HashMap<String, TableInfo.Column>(3);
        // Integer primary key at position 1. Rows get their id from AUTOINCREMENT when identifier
        // is left unset.
        _columnsTrackPreviousPlayPosition.put("identifier", new TableInfo.Column("identifier", "INTEGER", true, 1));
        _columnsTrackPreviousPlayPosition.put("content_id", new TableInfo.Column("content_id", "TEXT", false, 0));
        _columnsTrackPreviousPlayPosition.put("previous_play_position", new TableInfo.Column("previous_play_position", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTrackPreviousPlayPosition = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTrackPreviousPlayPosition = new HashSet<TableInfo.Index>(1);
        // Both the name and the uniqueness flag must match the index that the migrations create on
        // content_id, or the comparison fails.
        _indicesTrackPreviousPlayPosition.add(new TableInfo.Index("index_track_previous_play_position_content_id", true, Arrays.asList("content_id")));
        final TableInfo _infoTrackPreviousPlayPosition = new TableInfo("track_previous_play_position", _columnsTrackPreviousPlayPosition, _foreignKeysTrackPreviousPlayPosition, _indicesTrackPreviousPlayPosition);
        final TableInfo _existingTrackPreviousPlayPosition = TableInfo.read(_db, "track_previous_play_position");
        if (! _infoTrackPreviousPlayPosition.equals(_existingTrackPreviousPlayPosition)) {
          throw new IllegalStateException("Migration didn't properly handle track_previous_play_position(com.calmetor.audioplayer.OSDTrackPreviousPlayPosition).\n"
                  + " Expected:\n" + _infoTrackPreviousPlayPosition + "\n"
                  + " Found:\n" + _existingTrackPreviousPlayPosition);
        }
      }
    }, "f2c8b71b07e4209be3c6a4ef07cf2aa6", "143144fbe2033f48ecfb2c2731f9c4bc");
    // Uses the name from the builder's configuration, so the file opened is the one named in
    // OSDDatabaseManager.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Writes to any of these tables mark them invalid, which makes the DAO's LiveData queries
    // re-run.
    return new InvalidationTracker(this, "download_tasks", "audio_tracks", "track_previous_play_position");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes run in one transaction, so either every table is emptied or none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `download_tasks`");
      _db.execSQL("DELETE FROM `audio_tracks`");
      _db.execSQL("DELETE FROM `track_previous_play_position`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // In the finally block, so this runs even if a delete failed. The full WAL checkpoint
      // flushes the log first. VACUUM then runs only when no outer transaction is open, because
      // SQLite refuses VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Double-checked locking: the fast path skips the lock once the DAO exists. The second check
   * inside the lock stops two threads from creating separate instances.
   */
  @Override
  public OSDDao dao() {
    if (_oSDDao != null) {
      return _oSDDao;
    } else {
      synchronized(this) {
        if(_oSDDao == null) {
          _oSDDao = new OSDDao_Impl(this);
        }
        return _oSDDao;
      }
    }
  }
}
