/*
 * Stores six boolean playback and download preferences in one private SharedPreferences file,
 * through a singleton that keeps the first Context it receives. Each setter commits synchronously
 * and returns the manager for chaining. Each getter rereads the file with its own default: false
 * for the two Wi-Fi flags, true for the four auto-play flags. getSettings gathers all six into one
 * map, and listeners can be registered on the same file to hear of changes.
 */
package com.calmetor.audioplayer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

class OSDSettingsManager {
    private static final String SHARED_PREFERENCES_NAME = "OSD_SHARED_PREFERENCES_NAME";
    private static final OSDSettingsManager ourInstance = new OSDSettingsManager();
    private static final String WIFI_ONLY_KEY = "wifiOnly";
    private static final String DOWNLOAD_WIFI_ONLY_KEY = "downloadWifiOnly";
    private static final String PODCAST_AUTO_PLAY_KEY = "podcastAutoPlay";
    /**
     * The stored key for this flag differs from the "favoritesAutoPlay" key used in getSettings,
     * so preference listeners and map readers see different names.
     */
    private static final String FAVORITES_AUTO_PLAY_KEY = "FAVORITES_AUTO_PLAY_KEY";
    private static final String CUSTOM_PLAYLIST_AUTO_PLAY_KEY = "customPlaylistAutoPlay";
    private static final String DOWNLOADS_PAGE_AUTO_PLAY_KEY = "downloadsPageAutoPlay";

    /**
     * Only the first context is kept; later getInstance calls don't replace it, and every method
     * reads the preferences through it.
     */
    private Context context;

    static OSDSettingsManager getInstance(Context context) {
        ourInstance.setup(context);
        return ourInstance;
    }

    private OSDSettingsManager() {
    }

    private void setup(Context context) {
        if(this.context == null) {
            this.context = context;
        }
    }

    public OSDSettingsManager setWifiOnly(boolean wifi) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(WIFI_ONLY_KEY, wifi);
        // commit writes synchronously and blocks until the value is stored, so a getter called
        // right after sees it.
        editor.commit();
        return this;
    }

    public boolean getWifiOnly() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Defaults to false when the flag was never saved.
        return sharedPreferences.getBoolean(WIFI_ONLY_KEY, false);
    }

    public OSDSettingsManager setDownloadWifiOnly(boolean wifi) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(DOWNLOAD_WIFI_ONLY_KEY, wifi);
        editor.commit();
        return this;
    }

    public boolean getDownloadWifiOnly() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(DOWNLOAD_WIFI_ONLY_KEY, false);
    }

    public OSDSettingsManager setPodcastAutoPlay(boolean autoPlay) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PODCAST_AUTO_PLAY_KEY, autoPlay);
        editor.commit();
        return this;
    }

    public boolean getPodcastAutoPlay() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Defaults to true when the flag was never saved, as do the other auto-play getters.
        return sharedPreferences.getBoolean(PODCAST_AUTO_PLAY_KEY, true);
    }

    public OSDSettingsManager setFavoritesAutoPlay(boolean autoPlay) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(FAVORITES_AUTO_PLAY_KEY, autoPlay);
        editor.commit();
        return this;
    }

    public boolean getFavoritesAutoPlay() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(FAVORITES_AUTO_PLAY_KEY, true);
    }

    public OSDSettingsManager setCustomPlaylistAutoPlay(boolean autoPlay) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(CUSTOM_PLAYLIST_AUTO_PLAY_KEY, autoPlay);
        editor.commit();
        return this;
    }

    public boolean getCustomPlaylistAutoPlay() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(CUSTOM_PLAYLIST_AUTO_PLAY_KEY, true);
    }

    public OSDSettingsManager setDownloadsPageAutoPlay(boolean autoPlay) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(DOWNLOADS_PAGE_AUTO_PLAY_KEY, autoPlay);
        editor.commit();
        return this;
    }

    public boolean getDownloadsPageAutoPlay() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(DOWNLOADS_PAGE_AUTO_PLAY_KEY, true);
    }

    /**
     * SharedPreferences holds registered listeners weakly, so callers must keep their own
     * reference for the callback to keep firing.
     */
    public void registerOnSharedPreferencesChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferencesChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Each value is read fresh, so the map reflects the file at the time of the call.
     */
    public HashMap<String, Object> getSettings() {
        HashMap<String, Object> map = new HashMap<>();
        map.put(WIFI_ONLY_KEY, getWifiOnly());
        map.put(DOWNLOAD_WIFI_ONLY_KEY, getDownloadWifiOnly());
        map.put(PODCAST_AUTO_PLAY_KEY, getPodcastAutoPlay());
        map.put("favoritesAutoPlay", getFavoritesAutoPlay());
        map.put(CUSTOM_PLAYLIST_AUTO_PLAY_KEY, getCustomPlaylistAutoPlay());
        map.put(DOWNLOADS_PAGE_AUTO_PLAY_KEY, getDownloadsPageAutoPlay());
        return map;
    }
}
