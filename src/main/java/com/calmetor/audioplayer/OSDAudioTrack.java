/*
 * Maps one audio track to a row of the Room table audio_tracks and converts it to a key-value map
 * for callers. Free-form extras are stored in one column as a Gson JSON string. The ignored setter
 * and getter encode and decode that string. toHashMap embeds the decoded extras, so toString shows
 * them too.
 */
package com.calmetor.audioplayer;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

@Entity(tableName = "audio_tracks")
public class OSDAudioTrack {
  @Ignore
  public static final String LAST_PLAYED_TRACK_ID = "last_played_track_id";

  @Ignore
  public static final String LIVE_RADIO_CONTENT_ID = "E_live_radio_content_id";


  /**
   * Primary key of the row; must not be null.
   */
  @PrimaryKey @NonNull public String identifier;

  @ColumnInfo(name = "content_id") public String contentId;
  @ColumnInfo(name = "title") public String title;
  @ColumnInfo(name = "subtitle") public String subtitle;
  @ColumnInfo(name = "image") public String image;

  @ColumnInfo(name = "content_url") public String contentUrl;
  @ColumnInfo(name = "mount") public String mount;

  @ColumnInfo(name = "is_live") public Boolean isLive;

  /**
   * JSON object text written by setExtras; read back as a map only through getExtras.
   */
  @ColumnInfo(name = "extras") public String extras;

  /**
   * The public constructor always starts this at 0.
   */
  @ColumnInfo(name = "timestamp") public Integer timestamp;
  @ColumnInfo(name = "order") public Integer order;

  private OSDAudioTrack() {}

  public OSDAudioTrack(
    @NonNull
      String identifier,
    String contentId,
    String title,
    String subtitle,
    String image,
    String contentUrl,
    String mount,
    Boolean isLive,
    Integer order) {
    this.identifier = identifier;
    this.contentId = contentId;
    this.title = title;
    this.subtitle = subtitle;
    this.image = image;
    this.contentUrl = contentUrl;
    this.mount = mount;
    this.isLive = isLive;
    this.timestamp = 0;
    this.order = order;
  }

  @Ignore
  public void setExtras(HashMap<String, Object> _extras) {
    if (_extras == null) {
      extras = "{}";
      return;
    }

    final Gson gson = new Gson();
    final String extrasString = gson.toJson(_extras);
    if (
      extrasString == null || extrasString.length() <= 0
    ) {
      extras = "{}";
    } else {
      extras = extrasString;
    }
  }


  /**
   * Returns a new empty map when the column is null or Gson decodes nothing. With the Object value
   * type, Gson decodes JSON numbers as Double, so a stored 3 comes back as 3.0.
   */
  @Ignore
  public HashMap<String, Object> getExtras() {
    if (extras == null) {
      return new HashMap<>();
    }
    final Gson gson = new Gson();
    final Type HashMapType = new TypeToken<HashMap<String, Object>>() {
    }.getType();

    HashMap<String, Object> dict = gson.fromJson(extras, HashMapType);
    if (dict != null) {
      return dict;
    } else {
      return new HashMap<>();
    }
  }

  /**
   * Uses keys that differ from the field names, such as "trackTitle" for title and "trackImage"
   * for image. The timestamp and identifier are left out.
   */
  @Ignore
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> hashMap = new HashMap<>();
    hashMap.put("contentId", contentId);
    hashMap.put("trackTitle", title);
    hashMap.put("trackSubtitle", subtitle);
    hashMap.put("trackImage", image);
    hashMap.put("contentUrl", contentUrl);
    hashMap.put("mount", mount);

    hashMap.put("isLive", isLive);
    hashMap.put("extras", getExtras());
    hashMap.put("order", order);
    return hashMap;
  }

  /**
   * Writes each entry as "key: value;" and a line break; HashMap gives no fixed order for the
   * entries.
   */
  @Override public String toString() {
    String logs = "";
    for (Map.Entry<String, Object> entry : toHashMap().entrySet()) {
      logs += entry.getKey() + ": " + entry.getValue() + ";\n ";
    }

    return logs;
  }
}
