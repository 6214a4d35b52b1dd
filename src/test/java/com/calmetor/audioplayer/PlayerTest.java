/*
 * Drives the player from the JavaScript side: js.call sends a bridge method with a JSON argument
 * array, and runUntilState advances the host until that state is reported. The tests cover a
 * podcast by URL, a live Triton station, a completed download with no network, resuming from a
 * saved position, tracks that must not play, and the play, pause, stop, seek and reset calls.
 */
package com.calmetor.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.facebook.react.bridge.Arguments;
import com.tritondigital.player.TritonPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import harness.AndroidHost;
import harness.JavaScriptSide;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * A single-track podcast that other test classes reuse. The tests expect it to report a
     * playbackDuration of 60 s.
     */
    static final String PODCAST = "{'contentId':'ep1','trackTitle':'Episode','trackSubtitle':'Show',"
            + "'trackImage':'','contentUrl':'http://localhost/ep1.mp3'}";

    @Test
    public void playsAPodcastByUrl() {
        JavaScriptSide js = AndroidHost.launch();
        js.call("playContent", "[" + PODCAST + "]");
        assertTrue(js.runUntilState("Playing"));
        // Connecting must have been reported on the way to Playing, not only the final state.
        assertTrue(js.states().containsAll(Arrays.asList("Connecting", "Playing")));
        AndroidHost.run(500);
        HashMap<String, Object> state = js.state();
        assertEquals("Episode", state.get("trackTitle"));
        assertEquals("ep1", state.get("contentId"));
        assertEquals(60.0, state.get("playbackDuration"));
        // After 500 ms of playing, the position must have moved at least half a second.
        assertTrue((Double) state.get("currentPlaybackTime") >= 0.5);
        assertEquals(false, state.get("isLive"));
        assertEquals(false, state.get("hasNextTrack"));
    }

    @Test
    public void playsALiveStationThroughTritonAndItsPauseStops() {
        // Pointing TritonPlayer's base URL at localhost keeps the live stream request on the local
        // host.
        System.setProperty(TritonPlayer.BASE_URL_PROPERTY, "http://localhost:8000/");
        JavaScriptSide js = AndroidHost.launch();
        js.call("playContent", "[{'contentId':'live','trackTitle':'QUB radio','mount':'QUB_RADIO','isLive':true}]");
        assertTrue(js.runUntilState("Playing"));
        assertEquals(true, js.state().get("isLive"));
        // For a live station, a pause ends in Stopped rather than Paused.
        js.call("pause", "[]");
        assertTrue(js.runUntilState("Stopped"));
    }

    @Test
    public void playsADownloadedFileWithoutNetwork() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The task is marked completed and its output file is created empty, so the player finds a
        // finished download for ep1, the contentId PODCAST uses.
        OSDDownloadTask task = new OSDDownloadTask("ep1", "http://localhost/ep1.mp3", null, context.getFilesDir());
        task.state = OSDDownloadTask.STATE_COMPLETED;
        task.getOutputFile().getParentFile().mkdirs();
        assertTrue(task.getOutputFile().createNewFile());
        AndroidHost.offMainThread(() -> OSDDatabaseManager.getInstance().getDatabase().dao().insertTasks(task));
        // Clearing the active network leaves the downloaded file as the only way to reach Playing.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        JavaScriptSide js = AndroidHost.launch();
        js.call("playContent", "[" + PODCAST + "]");
        assertTrue(js.runUntilState("Playing"));
    }

    @Test
    public void resumesAtTheSavedPositionOnlyWhenMoreThan3sRemain() throws Exception {
        AndroidHost.offMainThread(() -> {
            OSDDao dao = OSDDatabaseManager.getInstance().getDatabase().dao();
            // Positions are stored in milliseconds: 20000 is 20 s into ep1, and 57000 leaves ep2
            // with 3 s of its 60 s.
            dao.insertTrackPreviousPlayPosition(new OSDTrackPreviousPlayPosition("ep1", 20000));
            dao.insertTrackPreviousPlayPosition(new OSDTrackPreviousPlayPosition("ep2", 57000));
        });
        JavaScriptSide js = AndroidHost.launch();
        js.call("playContent", "[" + PODCAST + "]");
        assertTrue(js.runUntilState("Playing"));
        assertTrue((Double) js.state().get("currentPlaybackTime") >= 20.0);

        js.call("playContent", "[" + PODCAST.replace("ep1", "ep2") + "]");
        assertTrue(js.runUntilState("Playing"));
        // 57 s leaves exactly 3 s, which is not more than 3, so ep2 starts from the beginning
        // instead.
        assertTrue((Double) js.state().get("currentPlaybackTime") < 3.0);
    }

    @Test
    public void aTrackWithoutTitleOrContentDoesNotPlay() {
        JavaScriptSide js = AndroidHost.launch();
        // The first track has an empty title and the second has no contentUrl, so neither may
        // reach Playing.
        for (String track : new String[]{PODCAST.replace("'Episode'", "''"), "{'contentId':'x','trackTitle':'T'}"}) {
            js.call("playContent", "[" + track + "]");
            AndroidHost.run(300);
            assertFalse(js.states().contains("Playing"));
        }
    }

    @Test
    public void transportControlsPlayPauseStopSeekAndReset() {
        JavaScriptSide js = AndroidHost.launch();
        js.call("playContent", "[" + PODCAST + "]");
        assertTrue(js.runUntilState("Playing"));
        js.call("pause", "[]");
        assertTrue(js.runUntilState("Paused"));
        js.call("play", "[]");
        assertTrue(js.runUntilState("Playing"));

        js.call("seek", "[10]");
        AndroidHost.run(50);
        assertEquals(10.0, (Double) js.state().get("currentPlaybackTime"), 0.5);
        // Seeks outside the track are clamped: -100 lands at 0, and 1000 lands at the 60 s
        // duration.
        js.call("seek", "[-100]");
        AndroidHost.run(50);
        assertEquals(0.0, (Double) js.state().get("currentPlaybackTime"), 0.5);
        js.call("seek", "[1000]");
        AndroidHost.pump();
        assertEquals(60.0, (Double) js.state().get("currentPlaybackTime"), 0.5);

        js.call("playContent", "[" + PODCAST + "]");
        assertTrue(js.runUntilState("Playing"));
        // After a stop, play brings the same content back to Playing.
        js.call("stop", "[]");
        assertTrue(js.runUntilState("Stopped"));
        js.call("play", "[]");
        assertTrue(js.runUntilState("Playing"));
        AndroidHost.run(1100);
        assertTrue((Double) js.state().get("currentPlaybackTime") >= 1); // playing again, not just said to be
        js.call("stopOrPauseAndHideNotification", "[]");
        assertTrue(js.runUntilState("Paused"));
        // Hiding the notification pauses playback and also takes the service out of the
        // foreground.
        assertTrue(shadowOf(AndroidHost.service(OSDPlayerService.class)).isForegroundStopped());
        js.call("stopAndReset", "[]");
        AndroidHost.run(50);
        // stopAndReset brings the state reported to JavaScript back to the service's default
        // state, compared as plain maps.
        assertEquals(Arguments.makeNativeMap(OSDPlayerService.getDefaultState()).toHashMap(), js.state());
    }
}
