/*
 * Room entity for the download_tasks table that also travels between components as a Serializable
 * intent extra. The full constructor fills in defaults and derives both file paths from the
 * identifier and the URL's extension. The file getters and toHashMap read those fields back.
 */
package com.calmetor.audioplayer;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

@Entity(tableName = "download_tasks")
public class OSDDownloadTask implements Serializable {
    @Ignore
    public static final String STATE_PENDING = "STATE_PENDING";
    @Ignore
    public static final String STATE_IN_PROGRESS = "STATE_IN_PROGRESS";
    @Ignore
    public static final String STATE_SYSTEM_PAUSED = "STATE_SYSTEM_PAUSED";
    @Ignore
    public static final String STATE_NETWORK_PAUSED = "STATE_NETWORK_PAUSED";
    @Ignore
    public static final String STATE_USER_PAUSED = "STATE_USER_PAUSED";
    @Ignore
    public static final String STATE_COMPLETED = "STATE_COMPLETED";
    @Ignore
    public static final String STATE_FAILED = "STATE_FAILED";

    /**
     * Primary key; the download service also matches tasks by this value.
     */
    @PrimaryKey
    @NonNull
    public String identifier;

    @ColumnInfo(name = "title")
    public String title;

    @ColumnInfo(name = "subtitle")
    public String subtitle;

    @ColumnInfo(name = "content_type")
    public String contentType;

    @ColumnInfo(name = "remote_url")
    public String remoteUrl;

    @ColumnInfo(name = "state")
    public String state;

    @ColumnInfo(name = "reason")
    public String reason;

    @ColumnInfo(name = "last_modified")
    public String lastModified;

    @ColumnInfo(name = "bytes_downloaded")
    public long bytesDownloaded;

    @ColumnInfo(name = "bytes_total")
    public long bytesTotal;

    @ColumnInfo(name = "tempDestination")
    public String tempDestination;

    @ColumnInfo(name = "destination")
    public String destination;

    @ColumnInfo(name = "accept_ranges")
    public String acceptRanges;

    @ColumnInfo(name = "extras")
    public String extras;

    @ColumnInfo(name = "timestamp")
    public Long timestamp;

    /**
     * No-argument constructor used by Room, which then fills the public fields itself.
     */
    public OSDDownloadTask() {

    }

    public OSDDownloadTask(@NonNull String identifier, String remoteUrl, String extras, File filesDir) {
        this.identifier = identifier;
        this.title = "";
        this.subtitle = "";
        this.contentType = "";
        this.remoteUrl = remoteUrl;
        this.state = OSDDownloadTask.STATE_PENDING;
        this.reason = null;
        this.lastModified = null;
        this.bytesDownloaded = 0;
        this.bytesTotal = 0;
        // Example: identifier "abc" with a URL ending in "song.mp3" gives the extension "mp3". The
        // temporary file is then qub_temp/abc.mp3 and the final one qub_files/abc.mp3, both under
        // filesDir.
        String extension = MimeTypeMap.getFileExtensionFromUrl(remoteUrl);
        File tempDir = new File(filesDir, OSDDownloadService.TEMP_DIR);
        this.tempDestination = new File(tempDir, identifier + "." + extension).getAbsolutePath();
        File newDir = new File(filesDir, OSDDownloadService.FILES_DIR);
        this.destination = new File(newDir, identifier + "." + extension).getAbsolutePath();
        this.acceptRanges = "none";
        // Null or empty extras are stored as "{}".
        this.extras = (null == extras || extras.length() <= 0) ? "{}" : extras;
        this.timestamp = System.currentTimeMillis();
    }

    @Ignore
    public File getOutputFile() {
        return new File(destination);
    }

    @Ignore
    public File getTempOutputFile() {
        return new File(tempDestination);
    }

    /**
     * The key "id" holds the identifier; lastModified, tempDestination and acceptRanges are not
     * included.
     */
    @Ignore
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("id", identifier);
        result.put("title", title);
        result.put("subtitle", subtitle);
        result.put("contentType", contentType);
        result.put("remoteUrl", remoteUrl);
        result.put("state", state);
        result.put("reason", reason);
        result.put("bytesDownloaded", bytesDownloaded);
        result.put("bytesTotal", bytesTotal);
        result.put("destination", destination);
        result.put("extras", extras);
        result.put("timestamp", timestamp);
        return result;
    }
}
