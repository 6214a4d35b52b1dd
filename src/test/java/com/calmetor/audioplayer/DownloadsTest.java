/*
 * Exercises the download pipeline through the JavaScript bridge against a LocalServer serving six
 * identical 100 KB bodies: foreground notification text, database rows per task id, ranged
 * resumes, failure states, pausing, deleting and pauses caused by the network. Task rows are read
 * back with task(id) off the main thread, and each wait polls them with AndroidHost.runUntil.
 * Entries in server.requests are the path followed by the Range header value or null, which the
 * assertions match literally. millisPerKilobyte slows the server so a download is still running
 * when a test pauses it or cuts the network.
 */
package com.calmetor.audioplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import harness.AndroidHost;
import harness.JavaScriptSide;
import harness.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * 100 KB, so a quarter is 25600 bytes and a half 51200, the offsets the resume and failure
     * tests expect.
     */
    private static final byte[] BODY = new byte[100 * 1024];
    private final Context context = RuntimeEnvironment.getApplication();
    private final LocalServer server;

    public DownloadsTest() throws IOException {
        // Seeded with 1, so every test instance refills the shared array with the same bytes.
        new Random(1).nextBytes(BODY);
        server = new LocalServer();
        // d3 and missing are left unserved on purpose; the tests rely on requests for them not
        // finding a body.
        for (String name : new String[]{"d1", "d2", "r1", "r2", "r3", "r4"}) {
            server.files.put("/" + name + ".mp3", BODY);
        }
    }

    @After
    public void stopServer() {
        server.close();
    }

    private OSDDownloadTask task(String id) {
        // A one-slot array lets the lambda hand its result out; an empty result array means no
        // row, which task returns as null.
        OSDDownloadTask[][] found = {null};
        AndroidHost.offMainThread(() -> found[0] = OSDDatabaseManager.getInstance().getDatabase().dao().findTasks(Collections.singletonList(id)));
        return found[0].length == 0 ? null : found[0][0];
    }

    private boolean runUntilState(String id, String state) {
        // Reads the row twice per poll, first to check it exists, then to compare its state, for
        // up to 5000 ms.
        return AndroidHost.runUntil(() -> task(id) != null && state.equals(task(id).state), 5000);
    }

    /** Runs until the task has saved some progress. */
    private boolean runUntilProgress(String id) {
        return AndroidHost.runUntil(() -> task(id) != null && task(id).bytesDownloaded > 0, 3000);
    }

    private void download(JavaScriptSide js, String id, String url) {
        js.call("downloadFile", "[{'id':'" + id + "','remoteUrl':'" + url + "','extras':'{}'}]");
    }

    /** The text of the service's notification while it is in the foreground. */
    private String foregroundText() {
        ShadowService service = shadowOf(AndroidHost.service(OSDDownloadService.class));
        Notification notification = service.getLastForegroundNotification();
        // Null both when nothing was posted and after the service leaves the foreground, so a
        // stale notification never matches an expected text.
        return notification == null || service.isForegroundStopped() ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    /** Runs until the service has seen that no download runs: it leaves the foreground. */
    private boolean runUntilServiceIdle() {
        return AndroidHost.runUntil(() -> shadowOf(AndroidHost.service(OSDDownloadService.class)).isForegroundStopped(), 2000);
    }

    private void setNetwork(NetworkInfo network) {
        // The shadow's active network changes silently; the CONNECTIVITY_ACTION broadcast is what
        // makes the app's receivers see it. Null stands for no network at all.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void downloadsInTheForegroundAndReportsTheFiles() throws Exception {
        server.files.put("/art.png", new byte[]{1});
        server.millisPerKilobyte = 10;
        JavaScriptSide js = AndroidHost.launch();
        // An imageUrl is given so the artwork fetch can be checked among the server requests
        // below.
        js.call("downloadFile", "[{'id':'d1','remoteUrl':'" + server.url("/d1.mp3") + "','imageUrl':'" + server.url("/art.png") + "'}]");
        assertTrue(runUntilState("d1", OSDDownloadTask.STATE_IN_PROGRESS));
        // A second runnable for the same id, run directly off the main thread, must leave the
        // running task's row IN_PROGRESS.
        AndroidHost.offMainThread(new OSDDownloadRunnable(new OSDDownloadTask("d1", server.url("/d1.mp3"), null, context.getFilesDir())));
        assertEquals(OSDDownloadTask.STATE_IN_PROGRESS, task("d1").state); // a second run leaves the running one's row alone
        assertTrue(AndroidHost.runUntil(() -> "1 téléchargement en cours...".equals(foregroundText()), 1000));
        // Requesting d1 again while it runs, plus d2 and an id-less d3: the count of 2, the single
        // d1 request and the absent d3 entry checked below show that a repeat starts nothing and
        // d3 gets no row under that id.
        download(js, "d1", server.url("/d1.mp3"));
        js.call("downloadFile", "[{'id':'d2','remoteUrl':'" + server.url("/d2.mp3") + "','imageUrl':null}]");
        js.call("downloadFile", "[{'remoteUrl':'" + server.url("/d3.mp3") + "'}]");
        assertTrue(AndroidHost.runUntil(() -> "2 téléchargement en cours...".equals(foregroundText()), 2000));

        assertTrue(runUntilState("d1", OSDDownloadTask.STATE_COMPLETED));
        assertTrue(runUntilState("d2", OSDDownloadTask.STATE_COMPLETED));
        OSDDownloadTask done = task("d1");
        assertEquals(BODY.length, done.bytesDownloaded);
        assertEquals(BODY.length, done.bytesTotal);
        // The finished file sits under qub_files named by id, holds exactly BODY, and its temp
        // file is gone.
        assertTrue(done.destination.endsWith("qub_files/d1.mp3"));
        assertArrayEquals(BODY, Files.readAllBytes(done.getOutputFile().toPath()));
        assertFalse(done.getTempOutputFile().exists());
        assertEquals(1, Collections.frequency(server.requests, "/d1.mp3 null"));
        assertTrue(server.requests.contains("/art.png null"));
        // Once no download runs, the service is expected to leave the foreground.
        assertTrue(runUntilServiceIdle());

        AndroidHost.run(2100);
        ReadableMap files = (ReadableMap) js.call("getFiles", "[]");
        // Building a list of the found keys puts the missing one in the failure message instead of
        // a bare false.
        assertEquals(Arrays.asList("d1", "d2"), Arrays.asList(files.hasKey("d1") ? "d1" : "", files.hasKey("d2") ? "d2" : ""));
        assertFalse(files.hasKey("d3"));
        Object last = js.changes("filesChange").get(js.changes("filesChange").size() - 1);
        // filesChange events carry a map of id to task map, with the state as a constant name
        // string.
        assertEquals("STATE_COMPLETED", ((java.util.Map<?, ?>) ((java.util.Map<?, ?>) last).get("d1")).get("state"));
    }

    /** r4's temp file holds more than its saved count, as when the progress was saved a while before it stopped. */
    @Test
    public void tasksLeftPausedRestartAndResumeWithRangeWhenTheFileIsUnchanged() throws Exception {
        // Rows inserted before launch: r1 has 25600 bytes on disk and the server's Last-Modified;
        // r2 the same count with another Last-Modified; r3 is new with no temp file; r4 has 51200
        // bytes on disk but a saved count of 25600. Each is expected to end with exactly BODY.
        for (String id : new String[]{"r1", "r2", "r3", "r4"}) {
            OSDDownloadTask task = new OSDDownloadTask(id, server.url("/" + id + ".mp3"), null, context.getFilesDir());
            if (!id.equals("r3")) {
                task.state = OSDDownloadTask.STATE_NETWORK_PAUSED;
                task.bytesDownloaded = BODY.length / 4;
                task.acceptRanges = "bytes";
                task.lastModified = id.equals("r2") ? "Mon, 01 Jan 2024 00:00:00 GMT" : LocalServer.LAST_MODIFIED;
                // The temp file's folder may not exist before the app first runs, and
                // FileOutputStream needs it.
                task.getTempOutputFile().getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(task.getTempOutputFile())) {
                    out.write(BODY, 0, id.equals("r4") ? BODY.length / 2 : BODY.length / 4);
                }
            }
            AndroidHost.offMainThread(() -> OSDDatabaseManager.getInstance().getDatabase().dao().insertTasks(task));
        }
        // Launching after the inserts means the app finds the paused and new rows on startup and
        // restarts them without any JavaScript call.
        AndroidHost.launch();
        for (String id : new String[]{"r1", "r2", "r3", "r4"}) {
            assertTrue(id, runUntilState(id, OSDDownloadTask.STATE_COMPLETED));
            assertArrayEquals(id, BODY, Files.readAllBytes(task(id).getOutputFile().toPath()));
        }
        // r1 and r2 are expected to resume from 25600 bytes, r3 to fetch the whole file with no
        // Range, and r4 to resume from its temp file's 51200 bytes rather than its saved count.
        assertTrue(server.requests.contains("/r1.mp3 bytes=" + BODY.length / 4 + "-"));
        assertTrue(server.requests.contains("/r2.mp3 bytes=" + BODY.length / 4 + "-"));
        assertTrue(server.requests.contains("/r3.mp3 null"));
        assertTrue(server.requests.contains("/r4.mp3 bytes=" + BODY.length / 2 + "-"));
    }

    @Test
    public void failuresEndFailedOrPausedAsTheirCauseWants() {
        // The broken entry makes d2's transfer stop partway; the test expects a network pause
        // keeping half the body, 51200 bytes, in the temp file.
        server.broken.add("/d2.mp3");
        JavaScriptSide js = AndroidHost.launch();
        // An unserved path is expected to end FAILED with its temp file removed, and an
        // unsupported scheme to end FAILED with reason malformed-url.
        download(js, "missing", server.url("/missing.mp3"));
        download(js, "malformed", "nothing://here");
        assertTrue(runUntilState("missing", OSDDownloadTask.STATE_FAILED));
        assertFalse(task("missing").getTempOutputFile().exists());
        assertTrue(runUntilState("malformed", OSDDownloadTask.STATE_FAILED));
        assertEquals("malformed-url", task("malformed").reason);

        download(js, "d2", server.url("/d2.mp3"));
        assertTrue(runUntilState("d2", OSDDownloadTask.STATE_NETWORK_PAUSED));
        assertEquals(BODY.length / 2, task("d2").getTempOutputFile().length());
    }

    @Test
    public void pausingAndDeletingDownloads() {
        // At 20 ms per KB the 100 KB body takes about 2 s, so the pause lands mid-transfer.
        server.millisPerKilobyte = 20;
        JavaScriptSide js = AndroidHost.launch();
        download(js, "d1", server.url("/d1.mp3"));
        assertTrue(runUntilProgress("d1"));
        js.call("pauseDownload", "['d1']");
        assertTrue(runUntilState("d1", OSDDownloadTask.STATE_USER_PAUSED));
        assertTrue(runUntilServiceIdle());

        // downloadFile on the user-paused d1 is what restarts it.
        download(js, "d1", server.url("/d1.mp3"));
        download(js, "d2", server.url("/d2.mp3"));
        assertTrue(runUntilState("d1", OSDDownloadTask.STATE_IN_PROGRESS));
        assertTrue(runUntilState("d2", OSDDownloadTask.STATE_IN_PROGRESS));
        js.call("pauseAllDownloads", "[]");
        assertTrue(runUntilState("d1", OSDDownloadTask.STATE_USER_PAUSED));
        assertTrue(runUntilState("d2", OSDDownloadTask.STATE_USER_PAUSED));

        OSDDownloadTask paused = task("d1");
        assertTrue(paused.getTempOutputFile().exists());
        // deleteDownloads takes one array of ids; the unknown id must not stop d1's row and temp
        // file from being removed, and d2 is left paused.
        js.call("deleteDownloads", "[['d1','unknown']]");
        assertTrue(AndroidHost.runUntil(() -> task("d1") == null, 2000));
        assertFalse(paused.getTempOutputFile().exists());
        assertEquals(OSDDownloadTask.STATE_USER_PAUSED, task("d2").state);
    }

    @Test
    public void theNetworkAndTheWifiOnlySettingPauseAndRestartDownloads() {
        server.millisPerKilobyte = 20;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connectivity.getActiveNetworkInfo();
        JavaScriptSide js = AndroidHost.launch();
        download(js, "d1", server.url("/d1.mp3"));
        assertTrue(runUntilProgress("d1"));
        assertTrue(AndroidHost.runUntil(() -> "1 téléchargement en cours...".equals(foregroundText()), 3000));
        // With no network the running download is expected to become NETWORK_PAUSED and the
        // service to leave the foreground.
        setNetwork(null);
        assertTrue(runUntilState("d1", OSDDownloadTask.STATE_NETWORK_PAUSED));
        assertTrue(runUntilServiceIdle());
        // Full speed on reconnect lets d1 finish quickly, and its last request must be ranged,
        // resuming from the saved bytes.
        server.millisPerKilobyte = 0;
        setNetwork(wifi);
        assertTrue(runUntilState("d1", OSDDownloadTask.STATE_COMPLETED));
        assertTrue(server.requests.get(server.requests.size() - 1).startsWith("/d1.mp3 bytes="));

        server.millisPerKilobyte = 50; // slow enough that the download can't end before the setting pauses it
        // A connected mobile network, with wifi-only not yet set, still lets d2 start.
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                true, NetworkInfo.State.CONNECTED));
        download(js, "d2", server.url("/d2.mp3"));
        // The service knows the download runs once it shows it in its notification.
        assertTrue(AndroidHost.runUntil(() -> "1 téléchargement en cours...".equals(foregroundText()), 3000));
        // Turning wifi-only on while on mobile data is expected to pause d2 as a network pause,
        // not a user pause.
        js.call("setDownloadWifiOnly", "[true]");
        assertTrue(runUntilState("d2", OSDDownloadTask.STATE_NETWORK_PAUSED));
    }
}
