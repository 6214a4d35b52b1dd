/*
 * Checks the media notification built by OSDNotificationHelper and the routes from it back into
 * the player. The table-driven test calls audioNotification directly for each player state with a
 * bare MediaSessionCompat, without launching the app. The other two launch it and read the player
 * service's last foreground notification: one for the title, artwork and content intent, the other
 * for the Close action and for hardware media keys sent through MediaButtonReceiver.
 */
package com.calmetor.audioplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import harness.AndroidHost;
import harness.JavaScriptSide;
import harness.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void actionsFollowThePlayerState() {
        MediaSessionCompat session = new MediaSessionCompat(context, "test");
        // Swipeable means the notification is not ongoing and carries a delete intent. Playing
        // live shows Stop instead of Pause and no Previous or Next even with neighbours, and
        // Connecting shows only Close, so its compact view holds just index 0.
        Object[][] cases = { // state, live, neighbours, actions, compact view, swipeable
                {"Stopped", false, false, "[Play, Close]", new int[]{0, 1}, true},
                {"Paused", false, true, "[Play, Close, Previous, Next]", new int[]{0, 1}, true},
                {"Completed", false, false, "[Play, Close]", new int[]{0, 1}, false},
                {"Playing", false, true, "[Pause, Close, Previous, Next]", new int[]{0, 1}, false},
                {"Playing", true, true, "[Stop, Close]", new int[]{0, 1}, false},
                {"Connecting", false, false, "[Close]", new int[]{0}, false}};
        for (Object[] c : cases) {
            OSDAudioNotificationDetails details = new OSDAudioNotificationDetails();
            details.playerState = (String) c[0];
            details.isLive = (Boolean) c[1];
            details.hasPreviousTrack = (Boolean) c[2];
            Notification notification = OSDNotificationHelper.audioNotification(context, details, session);
            List<CharSequence> titles = new ArrayList<>();
            for (Notification.Action action : notification.actions) {
                titles.add(action.title);
            }
            // Prefixes every failure message so the failing row can be told apart.
            String name = c[0] + " live:" + c[1];
            assertEquals(name, c[3], titles.toString());
            assertArrayEquals(name, (int[]) c[4], notification.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
            // Both the absent ongoing flag and the present delete intent must match the swipeable
            // column.
            assertEquals(name, c[5], (notification.flags & Notification.FLAG_ONGOING_EVENT) == 0);
            assertEquals(name, c[5], notification.deleteIntent != null);
        }
    }

    @Test
    public void playingShowsTheTrackInAForegroundNotification() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // A 7 by 5 PNG: its odd width tells the served artwork apart from the square default.
            BufferedImage image = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            server.files.put("/art.png", png.toByteArray());
            JavaScriptSide js = AndroidHost.launch();
            OSDPlayerService service = AndroidHost.service(OSDPlayerService.class);

            // Replaces PODCAST's empty trackImage with the served artwork's URL.
            js.call("playContent", "[" + PlayerTest.PODCAST.replace("'trackImage':''", "'trackImage':'" + server.url("/art.png") + "'") + "]");
            assertTrue(js.runUntilState("Playing"));
            // Artwork loads asynchronously, so the test polls up to 10 s for a large icon 7 pixels
            // wide.
            assertTrue(AndroidHost.runUntil(() -> largeIcon(service) != null && largeIcon(service).getWidth() == 7, 10000));
            Notification notification = shadowOf(service).getLastForegroundNotification();
            assertEquals("Episode", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("qubradio://controls/fullscreen",
                    shadowOf(notification.contentIntent).getSavedIntent().getDataString());

            js.call("playContent", "[" + PlayerTest.PODCAST + "]");
            assertTrue(js.runUntilState("Playing"));
            // The default live_radio image is square, unlike the served one.
            assertTrue(AndroidHost.runUntil(() -> largeIcon(service) != null && largeIcon(service).getWidth() == largeIcon(service).getHeight(), 3000));
        }
    }

    @Test
    public void theCloseActionAndMediaButtonsReachTheService() throws Exception {
        JavaScriptSide js = AndroidHost.launch();
        OSDPlayerService service = AndroidHost.service(OSDPlayerService.class);
        // A two-track playlist whose second track is derived by renaming ep1 to ep2 and Episode to
        // Two, so Next and Previous have somewhere to go.
        js.call("playContent", "[{'playlistSource':'Podcast','trackIndex':0,'tracks':["
                + PlayerTest.PODCAST + "," + PlayerTest.PODCAST.replace("ep1", "ep2").replace("Episode", "Two") + "]}]");
        assertTrue(js.runUntilState("Playing"));

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Index 1 is Close for a playing, non-live track; it is expected to pause and leave no
        // posted notification behind.
        notification.actions[1].actionIntent.send();
        assertTrue(js.runUntilState("Paused"));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());

        // From Paused, two play-pause toggles give Playing then Paused; the explicit play, pause,
        // play and stop keys follow.
        String[] expected = {"Playing", "Paused", "Playing", "Paused", "Playing", "Stopped"};
        int[] keys = {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY,
                KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_STOP};
        for (int i = 0; i < keys.length; i++) {
            mediaButton(keys[i]);
            assertTrue(expected[i], js.runUntilState(expected[i]));
        }
        // The change count taken first makes each wait match a player started by the key, not an
        // earlier one.
        int seen = js.changes.size();
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(js.runUntilNewPlayerPlays(seen));
        assertEquals("Two", js.state().get("trackTitle"));
        seen = js.changes.size();
        mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertTrue(js.runUntilNewPlayerPlays(seen));
        assertEquals("Episode", js.state().get("trackTitle"));
    }

    private void mediaButton(int keyCode) {
        // Naming MediaButtonReceiver's class makes the broadcast explicit; only the key-down event
        // is sent.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(context, MediaButtonReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
    }

    private static Bitmap largeIcon(OSDPlayerService service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Null when there is no notification or no large icon yet, so the polls keep waiting.
        return notification == null || notification.getLargeIcon() == null ? null : notification.getLargeIcon().getBitmap();
    }
}
