/*
 * Checks the Room database behind OSDDatabaseManager in two ways: a fresh install that writes and
 * reads one download task at schema version 6, and old files of versions 3, 4 and 5, built by hand
 * with SQLiteDatabase, that must open through the manager's migrations with their rows intact. DAO
 * calls run inside AndroidHost.offMainThread and hand their results back through one-element
 * arrays, because a lambda may only capture effectively final locals.
 */
package com.calmetor.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.db.framework.FrameworkSQLiteOpenHelperFactory;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

import harness.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class OSDDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aFreshInstallStoresADownloadTaskAndFindsItById() {
        // The manager is initialised with the Robolectric application before the database is
        // fetched. The instanceof check ties the result to the Room-generated OSDDatabase_Impl
        // class.
        final OSDDatabase database = OSDDatabaseManager.getInstance().init(context).getDatabase();
        assertTrue(database instanceof OSDDatabase_Impl);
        OSDDownloadTask[][] found = {null};
        int[] version = {0};
        AndroidHost.offMainThread(() -> {
            database.dao().insertTasks(new OSDDownloadTask("a1", "http://localhost/show.mp3", null, new File("files")));
            found[0] = database.dao().findTasks(Collections.singletonList("a1"));
            // Reading the version through the open helper gives the schema version the database
            // was opened at, which the assertion pins to 6.
            version[0] = database.getOpenHelper().getReadableDatabase().getVersion();
        });
        assertEquals(6, version[0]);
        assertEquals("http://localhost/show.mp3", found[0][0].remoteUrl);
        assertEquals(OSDDownloadTask.STATE_PENDING, found[0][0].state);
        // The task was built with the relative directory "files", yet its stored destination ends
        // in qub_files/a1.mp3. That is the identifier plus .mp3 inside a qub_files folder.
        assertTrue(found[0][0].destination.endsWith("qub_files/a1.mp3"));
    }

    /**
     * Versions 3 and 4 lack audio_tracks' order column; version 3 also lacks the positions table,
     * which the version 4 database gets from the step from version 3.
     */
    @Test
    public void databasesOfVersions3To5OpenThroughTheMigrationsWithTheirRows() {
        // Each pass rebuilds the file at one old version, and the track title "v" + version read
        // back at the end shows which pass's rows survived.
        for (int version = 3; version <= 5; version++) {
            AndroidHost.newProcess();
            // Deleting first drops the previous pass's file, which the manager has already
            // migrated.
            context.deleteDatabase("qub_database");
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("qub_database"), null);
            old.execSQL("CREATE TABLE `download_tasks` (`identifier` TEXT NOT NULL, `title` TEXT, `subtitle` TEXT, "
                    + "`content_type` TEXT, `remote_url` TEXT, `state` TEXT, `reason` TEXT, `last_modified` TEXT, "
                    + "`bytes_downloaded` INTEGER NOT NULL, `bytes_total` INTEGER NOT NULL, `tempDestination` TEXT, "
                    + "`destination` TEXT, `accept_ranges` TEXT, `extras` TEXT, `timestamp` INTEGER, PRIMARY KEY(`identifier`))");
            // Only the version 5 table carries the order column, as the note above says.
            old.execSQL("CREATE TABLE `audio_tracks` (`identifier` TEXT NOT NULL, `content_id` TEXT, `title` TEXT, "
                    + "`subtitle` TEXT, `image` TEXT, `content_url` TEXT, `mount` TEXT, `is_live` INTEGER, `extras` TEXT, "
                    + "`timestamp` INTEGER" + (version == 5 ? ", `order` INTEGER" : "") + ", PRIMARY KEY(`identifier`))");
            // The positions table and its unique index on content_id exist here only for version
            // 5. Version 4 receives them from MIGRATION_3_4 below, and version 3 must receive them
            // while the manager opens it.
            if (version == 5) {
                old.execSQL("CREATE TABLE `track_previous_play_position` (`identifier` INTEGER PRIMARY KEY AUTOINCREMENT "
                        + "NOT NULL, `content_id` TEXT, `previous_play_position` INTEGER)");
                old.execSQL("CREATE UNIQUE INDEX `index_track_previous_play_position_content_id` ON "
                        + "`track_previous_play_position` (`content_id`)");
            }
            // Only the NOT NULL columns and the fields checked later are filled: one completed
            // task, and the last-played track titled by its version.
            old.execSQL("INSERT INTO download_tasks (identifier, state, bytes_downloaded, bytes_total) VALUES (?, ?, ?, ?)",
                    new Object[]{"task", OSDDownloadTask.STATE_COMPLETED, 10, 10});
            old.execSQL("INSERT INTO audio_tracks (identifier, title) VALUES (?, ?)", new Object[]{OSDAudioTrack.LAST_PLAYED_TRACK_ID, "v" + version});
            // A version-4 file is first stamped 3, so that the helper below, declared at version
            // 4, sees an upgrade from 3 and runs MIGRATION_3_4 on it.
            old.setVersion(version == 4 ? 3 : version);
            old.close();
            if (version == 4) {
                // The framework helper opens the existing file, finds version 3 below its declared
                // 4 and calls onUpgrade. onCreate can stay empty because the file already exists
                // with a non-zero version, so the helper never creates it.
                SupportSQLiteOpenHelper helper = new FrameworkSQLiteOpenHelperFactory().create(SupportSQLiteOpenHelper.Configuration
                        .builder(context).name("qub_database").callback(new SupportSQLiteOpenHelper.Callback(4) {
                            @Override
                            public void onCreate(SupportSQLiteDatabase db) {
                            }

                            @Override
                            public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
                                OSDDatabaseManager.MIGRATION_3_4.migrate(db);
                            }
                        }).build());
                // getWritableDatabase triggers the upgrade and leaves the file at version 4.
                // Closing releases the file before the manager opens it.
                helper.getWritableDatabase();
                helper.close();
            }

            // Opening through the manager runs the migrations that lead from the file's version to
            // the current one.
            OSDDao dao = OSDDatabaseManager.getInstance().init(context).getDatabase().dao();
            Object[] found = new Object[3];
            AndroidHost.offMainThread(() -> {
                found[0] = dao.findTasks(Collections.singletonList("task"))[0].state;
                found[1] = dao.findTrack(OSDAudioTrack.LAST_PLAYED_TRACK_ID).title;
                // Writing and reading back a position shows the positions table works after
                // migration, even for version 3, which started without it.
                dao.insertTrackPreviousPlayPosition(new OSDTrackPreviousPlayPosition("c", 1000));
                found[2] = dao.findTrackPreviousPlayPosition("c").previousPlayPosition;
            });
            assertEquals(OSDDownloadTask.STATE_COMPLETED, found[0]);
            assertEquals("v" + version, found[1]);
            assertEquals(1000, found[2]);
        }
    }
}
