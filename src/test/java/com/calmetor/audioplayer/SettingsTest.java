/*
 * Checks the six settings behind getSettings and its setters: their defaults, that each setter
 * resolves the whole settings map with its one change, and that all six end up stored in the
 * OSD_SHARED_PREFERENCES_NAME preferences.
 */
package com.calmetor.audioplayer;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import harness.AndroidHost;
import harness.JavaScriptSide;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void eachSetterPersistsAndResolvesTheWholeSettings() {
        JavaScriptSide js = AndroidHost.launch();
        Map<String, Object> expected = new HashMap<>();
        expected.put("wifiOnly", false);
        expected.put("downloadWifiOnly", false);
        expected.put("podcastAutoPlay", true);
        expected.put("favoritesAutoPlay", true);
        expected.put("customPlaylistAutoPlay", true);
        expected.put("downloadsPageAutoPlay", true);
        // The defaults are both Wi-Fi flags off and all four auto-play flags on.
        assertEquals(expected, settings(js.call("getSettings", "[]")));

        String[][] setters = {{"setWifiOnly", "wifiOnly", "true"}, {"setDownloadWifiOnly", "downloadWifiOnly", "true"},
                {"setPodcastAutoPlay", "podcastAutoPlay", "false"}, {"setFavoritesAutoPlay", "favoritesAutoPlay", "false"},
                {"setCustomPlaylistAutoPlay", "customPlaylistAutoPlay", "false"},
                {"setDownloadsPageAutoPlay", "downloadsPageAutoPlay", "false"}};
        for (String[] setter : setters) {
            // The expected map keeps each change, so every setter's result must also keep the
            // earlier ones.
            expected.put(setter[1], Boolean.valueOf(setter[2]));
            assertEquals(setter[0], expected, settings(js.call(setter[0], "[" + setter[2] + "]")));
        }
        // After every setter has run once, the preferences file holds exactly one entry per
        // setting.
        assertEquals(6, RuntimeEnvironment.getApplication()
                .getSharedPreferences("OSD_SHARED_PREFERENCES_NAME", Context.MODE_PRIVATE).getAll().size());
        assertEquals(expected, settings(js.call("getSettings", "[]")));
    }

    /**
     * Bridge calls resolve a ReadableMap, and converting it lets it compare equal to a HashMap.
     */
    private static Map<String, Object> settings(Object resolved) {
        return ((com.facebook.react.bridge.ReadableMap) resolved).toHashMap();
    }
}
