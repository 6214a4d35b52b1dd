/*
 * Drives casting end to end: a live track started through the JavaScript bridge moves to the cast
 * receiver when the GoogleCastButton view is clicked, and back to a local player on a second
 * click. The tests read the receiver through the shared CastContext's session manager, so every
 * receiver() call needs a current cast session. State changes reach JavaScript asynchronously, so
 * each step is followed by a runUntil wait before anything is asserted. A third test checks the
 * remote display service's stop callbacks and log lines on a successful and a repeated stop.
 */
package com.calmetor.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.widget.Button;

import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.Status;
import com.tritondigital.player.TritonPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import harness.AndroidHost;
import harness.JavaScriptSide;

@RunWith(RobolectricTestRunner.class)
public class CastTest {
    /**
     * A one-element JSON array with single quotes, passed as playContent's argument list; its
     * mount QUB, joined to the base URL set in the first test, gives the stream URL the receiver
     * is expected to load.
     */
    private static final String LIVE = "[{'contentId':'live','trackTitle':'QUB radio','trackSubtitle':'Live',"
            + "'trackImage':'http://localhost/art.png','mount':'QUB','isLive':true}]";
    private final SessionManager sessions = CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager();

    /**
     * Dereferences the current session directly, so it may only be called while a cast session is
     * running.
     */
    private RemoteMediaClient receiver() {
        return sessions.getCurrentCastSession().getRemoteMediaClient();
    }

    @Test
    public void theCastButtonMovesLiveRadioToTheReceiverAndBack() {
        // Set before launch, so the stream URL checked on the receiver is this base followed by
        // the mount.
        System.setProperty(TritonPlayer.BASE_URL_PROPERTY, "http://localhost:8000/");
        JavaScriptSide js = AndroidHost.launch();
        js.call("playContent", LIVE);
        assertTrue(js.runUntilState("Playing"));
        // js.view renders the React view registered under this name with empty props; the test
        // expects it to be a Button labelled Cast.
        Button castButton = (Button) js.view("GoogleCastButton", "{}");
        assertEquals("Cast", castButton.getText().toString());

        // Recording the change count first makes runUntilNewPlayerPlays wait for a play reported
        // after the click, not the one already seen.
        int seen = js.changes.size();
        castButton.performClick();
        assertTrue(js.runUntilNewPlayerPlays(seen));
        MediaInfo media = receiver().getMediaStatus().getMediaInfo();
        assertEquals("http://localhost:8000/QUB", media.getContentId());
        // The receiver is expected to get a live AAC stream, carrying the track's title, subtitle
        // and image as cast metadata.
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, media.getStreamType());
        assertEquals("audio/aac", media.getContentType());
        assertEquals("QUB radio", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("Live", media.getMetadata().getString(MediaMetadata.KEY_SUBTITLE));
        assertEquals("http://localhost/art.png", media.getMetadata().getImages().get(0).getUrl().toString());

        // The receiver's own states become the player's.
        receiver().pause();
        assertTrue(js.runUntilState("Paused"));
        receiver().play();
        assertTrue(js.runUntilState("Playing"));
        js.call("stop", "[]");
        assertTrue(js.runUntilState("Stopped"));
        // Stopping from JavaScript is expected to leave the receiver idle rather than end the
        // session, so the next play resumes on the receiver.
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, receiver().getMediaStatus().getPlayerState());
        js.call("play", "[]");
        assertTrue(js.runUntilState("Playing"));

        // A program change reloads the receiver with the program's title.
        js.call("OSDPlayerModule", "getNowPlaying", "[{'baseUrl':'http://localhost:1','quebecorUrl':'http://localhost:1',"
                + "'useQuebecor':false,'channel':'qub','year':2026,'month':1,'date':4}]", args -> { });
        // The getNowPlaying call above points at URLs that serve no schedule, so the placeholder
        // program titled QUB radio en direct is chosen; 500 ms lets that fetch settle before
        // forceUpdatePlayerState pushes the title to the receiver.
        AndroidHost.run(500);
        js.call("forceUpdatePlayerState", "[]");
        AndroidHost.run(50);
        assertEquals("QUB radio en direct", receiver().getMediaStatus().getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));

        seen = js.changes.size();
        castButton.performClick();
        // The second click ends the session at once, and playback then moves back to a new local
        // player.
        assertNull(sessions.getCurrentCastSession());
        assertTrue(js.runUntilNewPlayerPlays(seen));
    }

    @Test
    public void aCastStartedBeforeTheStreamIsKnownMovesToTheReceiverOnceItIs() {
        JavaScriptSide js = AndroidHost.launch();
        // The session starts before any track plays, so there is no stream to load yet; the
        // receiver is expected to reach PLAYING within 3000 ms once playContent supplies one.
        sessions.startSession();
        js.call("playContent", LIVE);
        assertTrue(AndroidHost.runUntil(() -> receiver().getMediaStatus() != null
                && receiver().getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING, 3000));
        assertTrue(js.runUntilState("Playing"));
    }

    @Test
    public void stoppingTheRemoteDisplayReportsOnlyAFailedStop() {
        CastRemoteDisplayLocalService service = AndroidHost.service(CastRemoteDisplayLocalService.class);
        List<Status> errors = new ArrayList<>();
        // Callbacks is used as a lambda target here, so every Status it receives lands in errors.
        CastRemoteDisplayLocalService.Callbacks callbacks = errors::add;
        DisplayManager displays = (DisplayManager) RuntimeEnvironment.getApplication().getSystemService(Context.DISPLAY_SERVICE);
        service.startRemoteDisplay(displays.getDisplay(Display.DEFAULT_DISPLAY), callbacks);
        // A stop while the display runs must not call back with an error, must clear the display
        // and must log its first message under the service's tag.
        service.stopRemoteDisplay();
        AndroidHost.run(10);
        assertTrue(errors.isEmpty());
        assertNull(service.getDisplay());
        assertEquals("remote display stopped", ShadowLog.getLogsForTag("CastRemoteDisplayLocalService").get(0).msg);

        // Stopping again with nothing running is expected to report status code 2202 through the
        // callback and log a second, failure message.
        service.stopRemoteDisplay();
        AndroidHost.run(10);
        assertEquals(2202, errors.get(0).getStatusCode());
        assertEquals("Unable to stop the remote display, result unsuccessful",
                ShadowLog.getLogsForTag("CastRemoteDisplayLocalService").get(1).msg);
    }
}
