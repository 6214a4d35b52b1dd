/*
 * Room entity that stores a saved playback position per content id in table
 * track_previous_play_position. The unique index on content_id allows at most one row per content
 * id, and identifier is generated by Room.
 */
package com.calmetor.audioplayer;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import java.util.HashMap;

@Entity(indices = {
        @Index(value = "content_id", unique = true)
}, tableName = "track_previous_play_position")
public class OSDTrackPreviousPlayPosition {
    @PrimaryKey(autoGenerate = true)
    @NonNull
    public Integer identifier;
    @ColumnInfo(name = "content_id")
    public String contentId;
    @ColumnInfo(name = "previous_play_position")
    public Integer previousPlayPosition;

    @SuppressWarnings("unused")
    private OSDTrackPreviousPlayPosition() {}

    public OSDTrackPreviousPlayPosition(@NonNull String contentId, Integer previousPlayPosition) {
        this.contentId = contentId;
        this.previousPlayPosition = previousPlayPosition;
    }

    // Exposes only contentId and previousPlayPosition, under camelCase keys; identifier is left
    // out.
    @Ignore
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("contentId", contentId);
        result.put("previousPlayPosition", previousPlayPosition);
        return result;
    }

    @Override
    public String toString() {
        // Renders as contentId@position.
        return contentId + "@" + previousPlayPosition;
    }
}
