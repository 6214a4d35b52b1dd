/*
 * Declares the Room queries for three tables: download tasks, audio tracks and saved play
 * positions. The LiveData methods re-emit whenever their table changes, through the invalidation
 * tracker. The plain methods run a query once and block, so they belong off the main thread.
 */
package com.calmetor.audioplayer;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

@Dao
public interface OSDDao {

    @Query("SELECT * FROM download_tasks")
    LiveData<List<OSDDownloadTask>> getAllLiveTasks();

    /**
     * With REPLACE, inserting a task whose identifier already exists overwrites that row instead
     * of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertTasks(OSDDownloadTask... task);

    /**
     * An empty id list matches no rows and returns an empty array.
     */
    @Query("SELECT * FROM download_tasks WHERE identifier IN (:ids)")
    OSDDownloadTask[] findTasks(List<String> ids);

    @Query("DELETE FROM download_tasks WHERE identifier IN (:ids)")
    void deleteTasks(List<String> ids);

    @Update
    void updateTasks(OSDDownloadTask... tasks);

    @Query("SELECT * FROM download_tasks")
    List<OSDDownloadTask> getAllTasks();

    @Query("SELECT * FROM audio_tracks")
    List<OSDAudioTrack> getAllTracks();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertTracks(List<OSDAudioTrack> tracks);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertTracks(OSDAudioTrack... tracks);

    /**
     * Returns null when no track has this identifier.
     */
    @Query("SELECT * FROM audio_tracks WHERE identifier = (:id)")
    OSDAudioTrack findTrack(String id);

    /**
     * The unique index on content_id makes REPLACE remove any older row for the same content
     * before inserting, so each content keeps one position.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertTrackPreviousPlayPosition(OSDTrackPreviousPlayPosition trackPreviousPlayPosition);

    @Query("SELECT * FROM track_previous_play_position")
    LiveData<java.util.List<OSDTrackPreviousPlayPosition>> getAllLiveTrackPreviousPlayPositions();

    @Query("SELECT * FROM track_previous_play_position WHERE content_id = (:contentId)")
    OSDTrackPreviousPlayPosition findTrackPreviousPlayPosition(String contentId);
}
