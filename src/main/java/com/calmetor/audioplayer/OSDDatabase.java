/*
 * Room database at schema version 6 over three entity tables, reached through dao().
 */
package com.calmetor.audioplayer;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

@Database(version = 6, entities = {OSDDownloadTask.class, OSDAudioTrack.class, OSDTrackPreviousPlayPosition.class})
public abstract class OSDDatabase extends RoomDatabase {
  public abstract OSDDao dao();
}
