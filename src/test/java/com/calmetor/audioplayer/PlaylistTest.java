/*
 * Tests playlist handling: playContent with a playlist starting at a chosen index, moving with
 * nextTrack and previousTrack, and replacing the tracks with setPlaylistTracks. It also tests what
 * happens when a track ends, under each playlist source and auto-play setting. The two helpers
 * build the tracks and playlists as single-quoted JSON strings.
 */
package com.calmetor.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import harness.AndroidHost;
import harness.JavaScriptSide;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * A track whose contentId and title are both the given name, played from a localhost URL.
     */
    private static String track(String name) {
        return "{'contentId':'" + name + "','trackTitle':'" + name + "','contentUrl':'http://localhost/" + name + ".mp3'}";
    }

    /**
     * Wraps one playlist object in the argument array; index is the track to start from.
     */
    private static String playlist(String source, int index, String... tracks) {
        return "[{'playlistSource':'" + source + "','trackIndex':" + index + ",'tracks':[" + String.join(",", tracks) + "]}]";
    }

    @Test
    public void playsMovesAndReplacesAPlaylist() {
        JavaScriptSide js = AndroidHost.launch();
        js.call("previousTrack", "[]"); // with nothing loaded, nothing happens
        AndroidHost.run(50);
        // Starting at index 1 of a, b and c puts b in the middle, so both neighbours exist.
        js.call("playContent", playlist("Podcast", 1, track("a"), track("b"), track("c")));
        assertTrue(js.runUntilState("Playing"));
        assertEquals("b", js.state().get("trackTitle"));
        assertEquals(true, js.state().get("hasPreviousTrack"));
        assertEquals(true, js.state().get("hasNextTrack"));

        js.call("seek", "[20]");
        // The count of changes seen so far is passed on, so only a Playing reported after this
        // point counts.
        int seen = js.changes.size();
        js.call("nextTrack", "[]");
        assertTrue(js.runUntilNewPlayerPlays(seen));
        assertEquals("c", js.state().get("trackTitle"));
        assertEquals(false, js.state().get("hasNextTrack"));
        assertTrue((Double) js.state().get("currentPlaybackTime") < 3); // c, with no saved position, starts at 0

        seen = js.changes.size();
        js.call("previousTrack", "[]");
        assertTrue(js.runUntilNewPlayerPlays(seen));
        assertEquals("b", js.state().get("trackTitle"));

        // The new list replaces the tracks while b still plays, and the next track afterwards is
        // y, its second entry.
        js.call("setPlaylistTracks", playlist("Podcast", 0, track("x"), track("y")));
        seen = js.changes.size();
        js.call("nextTrack", "[]");
        assertTrue(js.runUntilNewPlayerPlays(seen));
        assertEquals("y", js.state().get("trackTitle"));
    }

    @Test
    public void previousTrackAfter3sSeeksToTheStart() {
        JavaScriptSide js = AndroidHost.launch();
        js.call("playContent", playlist("Podcast", 1, track("a"), track("b")));
        assertTrue(js.runUntilState("Playing"));
        // 3.3 s is past the 3 s limit, so previousTrack restarts b instead of moving back to a.
        AndroidHost.run(3300);
        js.call("previousTrack", "[]");
        AndroidHost.run(100);
        assertEquals("b", js.state().get("trackTitle"));
        assertTrue((Double) js.state().get("currentPlaybackTime") < 1.0);
    }

    @Test
    public void onCompletionTheNextTrackPlaysAsTheSourceAndSettingsAllow() {
        String live = "{'contentId':'live','trackTitle':'live','mount':'QUB','isLive':true}";
        // Each case gives the playlist source, the auto-play setter to turn off (null for none),
        // the track that follows first, and whether that track should be playing once first ends.
        Object[][] cases = {
                {"Podcast", null, track("next"), true},
                {"Podcast", "setPodcastAutoPlay", track("next"), false},
                {"Favorites", "setFavoritesAutoPlay", track("next"), false},
                {"DownloadsPage", null, track("next"), true},
                {"CustomPlaylist", "setCustomPlaylistAutoPlay", track("next"), true},
                {"CustomPlaylist", "setCustomPlaylistAutoPlay", live, false},
                {"", null, track("next"), false}};
        JavaScriptSide js = AndroidHost.launch();
        // Each track lasts one second, so the 1500 ms run below lets the first track finish.
        AndroidHost.mediaDurationMs = 1000;
        for (Object[] c : cases) {
            for (String setter : new String[]{"setPodcastAutoPlay", "setFavoritesAutoPlay", "setCustomPlaylistAutoPlay"}) {
                // Every setter is called with true, except the one named by the case, which gets
                // false.
                js.call(setter, "[" + !setter.equals(c[1]) + "]");
            }
            js.call("playContent", playlist((String) c[0], 0, track("first"), (String) c[2]));
            assertTrue(js.runUntilState("Playing"));
            AndroidHost.run(1500);
            String expected = (Boolean) c[3] ? "next" : "first";
            assertEquals(c[0] + " " + c[1], expected, js.state().get("trackTitle"));
            // When the next track does not start, the first one stays the current track and the
            // state ends as Stopped.
            assertEquals(c[0] + " " + c[1], (Boolean) c[3] ? "Playing" : "Stopped", js.state().get("state"));
        }
    }
}
