/*
 * Holds one process-wide Room database that a single init call opens lazily. It registers the
 * schema migrations that upgrade older files to version 6. Callers must call init with a Context
 * before getDatabase returns anything other than null.
 */
package com.calmetor.audioplayer;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;

public class OSDDatabaseManager {
    private static final String DATABASE_NAME = "qub_database";
    private static final String TAG = OSDDatabaseManager.class.getSimpleName();
    /**
     * Eager singleton. The database field stays null until init runs.
     */
    private static final OSDDatabaseManager instance = new OSDDatabaseManager();
    private OSDDatabase database = null;

    private OSDDatabaseManager() {

    }

    /**
     * This table definition and its unique index must match createAllTables exactly, because
     * validateMigration compares the result column by column and index by index.
     */
    static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `track_previous_play_position` " +
                    "(`identifier` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `content_id` TEXT, " +
                    "`previous_play_position` INTEGER)");
            database.execSQL("CREATE UNIQUE INDEX index_track_previous_play_position_content_id ON " +
                    "track_previous_play_position(content_id)");
        }
    };


    /**
     * Adds the nullable `order` column to audio_tracks. validateMigration expects this column as
     * INTEGER, not null-constrained.
     */
    static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE audio_tracks ADD COLUMN 'order' INTEGER");
        }
    };

    /**
     * Combines the 3→4 and 4→5 steps. When upgrading, Room prefers the migration that reaches
     * furthest toward the target, so a version-3 file goes straight to 6 with this migration.
     */
    static final Migration MIGRATION_3_6 = new Migration(3, 6) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `track_previous_play_position` " +
                    "(`identifier` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `content_id` TEXT, " +
                    "`previous_play_position` INTEGER)");
            database.execSQL("CREATE UNIQUE INDEX index_track_previous_play_position_content_id ON " +
                    "track_previous_play_position(content_id)");
            database.execSQL("ALTER TABLE audio_tracks ADD COLUMN 'order' INTEGER");
        }
    };

    /**
     * Registered so that a version-5 file has a path to 6 and is not treated as missing a
     * migration.
     */
    static final Migration MIGRATION_5_6 = new Migration(5, 6) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // No schema changes between versions 5 and 6.
        }
    };

    public static OSDDatabaseManager getInstance() {
        return instance;
    }

    /**
     * Builds the database only on the first call and returns this for chaining. The build does not
     * open the file; Room opens it on first access.
     */
    public OSDDatabaseManager init(Context context) {
        if (database == null) {
            database = Room.databaseBuilder(context, OSDDatabase.class, DATABASE_NAME)
                    .addMigrations(MIGRATION_3_4)
                    .addMigrations(MIGRATION_4_5)
                    .addMigrations(MIGRATION_3_6)
                    .addMigrations(MIGRATION_5_6)
                    .build();
        }
        return this;
    }

    /**
     * Null until init has been called.
     */
    public OSDDatabase getDatabase() {
        return database;
    }
}
