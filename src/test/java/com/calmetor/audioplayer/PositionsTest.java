/*
 * Checks that playback positions are saved to the database while playing and reported to
 * JavaScript through getTrackPreviousPlayPositions and its change event. It also checks that
 * positions are kept on pause and stop, and used to resume the last played track after
 * stopAndReset. The two helpers read the database directly, off the main thread.
 */
package com.calmetor.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import harness.AndroidHost;
import harness.JavaScriptSide;

@RunWith(RobolectricTestRunner.class)
public class PositionsTest {
    /**
     * Returns the saved position in milliseconds, or -1 when no row exists for the content.
     */
    private static int savedPosition(String contentId) {
        OSDTrackPreviousPlayPosition[] found = {null};
        AndroidHost.offMainThread(() -> found[0] = OSDDatabaseManager.getInstance().getDatabase().dao().findTrackPreviousPlayPosition(contentId));
        return found[0] == null ? -1 : found[0].previousPlayPosition;
    }

    /**
     * Reads the track stored under the last-played identifier, or null if there is none.
     */
    private static OSDAudioTrack lastPlayed() {
        OSDAudioTrack[] found = {null};
        AndroidHost.offMainThread(() -> found[0] = OSDDatabaseManager.getInstance().getDatabase().dao().findTrack(OSDAudioTrack.LAST_PLAYED_TRACK_ID));
        return found[0];
    }

    /** The position of ep1 that getTrackPreviousPlayPositions resolves, in seconds. */
    private static double reported(JavaScriptSide js) {
        Map<?, ?> positions = ((ReadableMap) js.call("getTrackPreviousPlayPositions", "[]")).toHashMap();
        // Each value is a map with contentId and previousPlayPosition; the first whose contentId
        // is ep1 gives the result, and -1 means none matched.
        for (Object position : positions.values()) {
            if ("ep1".equals(((Map<?, ?>) position).get("contentId"))) {
                return (Double) ((Map<?, ?>) position).get("previousPlayPosition");
            }
        }
        return -1;
    }

    @Test
    public void positionsAreSavedReportedAndResumed() throws Exception {
        JavaScriptSide js = AndroidHost.launch();
        js.call("playContent", "[{'playlistSource':'Podcast','trackIndex':0,'tracks':[" + PlayerTest.PODCAST + ","
                + PlayerTest.PODCAST.replace("ep1", "ep2").replace("Episode", "Two") + "]}]");
        assertTrue(js.runUntilState("Playing"));
        // Within 7 s of playing, at least 4000 ms has been stored for ep1, and ep1 is recorded as
        // the last played track.
        assertTrue(AndroidHost.runUntil(() -> savedPosition("ep1") >= 4000, 7000));
        assertEquals("ep1", lastPlayed().contentId);

        assertTrue(AndroidHost.runUntil(() -> reported(js) >= 4, 1000));
        assertFalse(js.changes("trackPreviousPlayPositionsChange").isEmpty());

        js.call("seek", "[20]");
        AndroidHost.run(50);
        js.call("pause", "[]");
        // The seek adds 20 s to a position already at least 4 s, so the pause should store at
        // least 24000 ms.
        assertTrue(AndroidHost.runUntil(() -> savedPosition("ep1") >= 24000, 1000));

        // A stop keeps the place where it stopped: reported afterwards, and saved.
        js.call("play", "[]");
        assertTrue(js.runUntilState("Playing"));
        js.call("stop", "[]");
        assertTrue(js.runUntilState("Stopped"));
        List<Object> changes = js.changes("stateChange");
        Map<?, ?> stopped = (Map<?, ?>) changes.get(changes.size() - 1);
        double stoppedAt = (Double) stopped.get("currentPlaybackTime");
        assertTrue(stoppedAt >= 24);
        assertEquals(60.0, (Double) stopped.get("playbackDuration"), 0);
        assertEquals(stoppedAt, (Double) js.state().get("currentPlaybackTime"), 0);
        // Positions are saved in whole milliseconds, so the check rounds stoppedAt: 24.3 s becomes
        // 24300.
        assertTrue(AndroidHost.runUntil(() -> savedPosition("ep1") == (int) Math.round(stoppedAt * 1000), 1000));

        // After stopAndReset, play resumes the last played track, Episode, from its saved place.
        js.call("stopAndReset", "[]");
        js.call("play", "[]");
        assertTrue(js.runUntilState("Playing"));
        assertEquals("Episode", js.state().get("trackTitle"));
        assertTrue((Double) js.state().get("currentPlaybackTime") >= 24);
    }
}
