/*
 * Checks the now-playing lookup and its alarms. getNowPlaying fetches a day's programs from the
 * schedule path or from the per-channel date path, as useQuebecor chooses, then either picks the
 * program covering now or builds a no-program placeholder, and schedules an alarm at the chosen
 * program's end. Program times are offsets from the real clock read at setup, so every case lines
 * up with the current moment. A playing live track takes the current program's title, host and
 * artwork, and moves to the next program when the alarm fires.
 */
package com.calmetor.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.facebook.react.bridge.ReadableMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import harness.AndroidHost;
import harness.JavaScriptSide;
import harness.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {
    /**
     * Milliseconds in one hour.
     */
    private static final long HOUR = 3600 * 1000;
    private final LocalServer server;
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.ALARM_SERVICE));
    private long now;
    private String today;
    private String firstDay;
    private JavaScriptSide js;

    public NowPlayingTest() throws IOException {
        server = new LocalServer();
    }

    /** The schedule's first day is this week's Sunday, so that today is the day it matches. */
    @Before
    public void launch() {
        now = System.currentTimeMillis();
        Calendar sunday = Calendar.getInstance();
        today = new SimpleDateFormat("yyyy-MM-dd").format(sunday.getTime());
        // Calendar numbers Sunday 1, so a Wednesday, 4, steps back 3 days.
        sunday.add(Calendar.DATE, 1 - sunday.get(Calendar.DAY_OF_WEEK));
        // Calendar months start at 0, hence the plus 1 in the fragment spliced into every
        // getNowPlaying call.
        firstDay = "'year':" + sunday.get(Calendar.YEAR) + ",'month':" + (sunday.get(Calendar.MONTH) + 1)
                + ",'date':" + sunday.get(Calendar.DAY_OF_MONTH);
        js = AndroidHost.launch();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Title and directedBy are built from the id, so the live track's title and subtitle show
     * which program it took.
     */
    private static JSONObject program(String id, long start, long end) throws Exception {
        return new JSONObject().put("id", id).put("title", "Title " + id).put("directedBy", "Host " + id)
                .put("startTime", start).put("endTime", end);
    }

    private void serve(String path, Object json) {
        server.files.put(path, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject nowPlaying(boolean useQuebecor) throws Exception {
        Object[] resolved = {null};
        // baseUrl has a trailing slash and quebecorUrl none; with useQuebecor true the request is
        // the schedule path with today as both from and to, with false it is /qub/date/ plus
        // today. The callback keeps the first argument, whose data field holds the program as a
        // JSON string.
        js.call("OSDPlayerModule", "getNowPlaying", ("[{'baseUrl':'" + server.url("/") + "','quebecorUrl':'" + server.url("")
                + "','useQuebecor':" + useQuebecor + ",'channel':'qub'," + firstDay + "}]"), args -> resolved[0] = args[0]);
        assertTrue(AndroidHost.runUntil(() -> resolved[0] != null, 3000));
        return new JSONObject(((ReadableMap) resolved[0]).getString("data"));
    }

    @Test
    public void theLiveTrackTakesTheProgramPlayingNowAndTheNextOneAtItsEnd() throws Exception {
        js.call("playContent", "[{'contentId':'live','trackTitle':'QUB radio','mount':'QUB','isLive':true}]");
        assertTrue(js.runUntilState("Playing"));
        // Ending 3 s from now makes the alarm fire within the 5 s wait below.
        long end = System.currentTimeMillis() + 3000;
        JSONObject morning = program("p1", now - HOUR, end).put("program", new JSONObject().put("ArtworkUrl", server.url("/p1.png")));
        // p2 is listed before p1, so choosing p1 shows the pick goes by time, not by position.
        serve("/radio/schedule", new JSONArray().put(new JSONObject().put("result",
                new JSONArray().put(program("p2", end, now + HOUR)).put(morning))));

        assertEquals("p1", nowPlaying(true).getString("id"));
        assertTrue(server.requests.contains("/radio/schedule?from=" + today + "&to=" + today + " null"));
        // The alarm is expected at p1's end.
        assertEquals(end, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        js.call("forceUpdatePlayerState", "[]");
        AndroidHost.run(50);
        assertEquals("Title p1", js.state().get("trackTitle"));
        assertEquals("Host p1", js.state().get("trackSubtitle"));
        assertEquals(server.url("/p1.png"), js.state().get("trackImage"));

        // The alarm fires at the program's end: JavaScript hears of the next program, which the live track takes.
        assertTrue(AndroidHost.runUntil(() -> !js.changes("currentProgramChange").isEmpty(), 5000));
        // currentProgramChange events carry the new program as a JSON string.
        assertEquals("p2", new JSONObject((String) js.changes("currentProgramChange").get(0)).getString("id"));
        assertEquals("Title p2", js.state().get("trackTitle"));
    }

    @Test
    public void programsGapsAndEmptyDaysGiveTheProgramOrAPlaceholder() throws Exception {
        serve("/qub/date/" + today, new JSONObject().put("result", new JSONArray()
                .put(program("early", now - 3 * HOUR, now - HOUR)).put(program("late", now + HOUR, now + 2 * HOUR))));
        // Between early, ending an hour ago, and late, starting in an hour, the placeholder is
        // expected to span exactly that gap.
        JSONObject gap = nowPlaying(false);
        assertEquals("no-program", gap.getString("id"));
        assertEquals("QUB radio en direct", gap.getString("title"));
        assertEquals(now - HOUR, gap.getLong("startTime"));
        assertEquals(now + HOUR, gap.getLong("endTime"));

        // A program that ends tomorrow morning sets its alarm for tomorrow, not for this morning.
        serve("/qub/date/" + today, new JSONObject().put("result", new JSONArray().put(program("long", now - HOUR, now + 21 * HOUR))));
        assertEquals("long", nowPlaying(false).getString("id"));
        assertEquals(now + 21 * HOUR, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // Two empty cases: a served empty result array, and no file at all, where the fetch fails.
        // Each is expected to give a placeholder from midnight to 23:59:59, compared in whole
        // seconds because the midnight Calendar keeps its milliseconds; the end is the start plus
        // 86399 s.
        for (String schedule : new String[]{"{'result':[]}", null}) {
            server.files.remove("/qub/date/" + today);
            if (schedule != null) {
                serve("/qub/date/" + today, schedule.replace('\'', '"'));
            }
            JSONObject day = nowPlaying(false);
            assertEquals("no-program", day.getString("id"));
            Calendar midnight = Calendar.getInstance();
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            assertEquals(midnight.getTimeInMillis() / 1000, day.getLong("startTime") / 1000);
            assertEquals(midnight.getTimeInMillis() / 1000 + 24 * 3600 - 1, day.getLong("endTime") / 1000);
        }

        // With no schedule after the failed fetch, a live track's update fetches it again; a result
        // that comes (over 1 KB, slowly) after a reset is dropped, and the next live track takes it.
        serve("/qub/date/" + today, new JSONObject().put("result", new JSONArray()
                .put(program("long", now - HOUR, now + 21 * HOUR).put("description", "x".repeat(1100)))));
        // At 1000 ms per KB the body of just over 1 KB takes more than a second, so it is still
        // arriving when stopAndReset runs, and 1500 ms later it has arrived.
        server.millisPerKilobyte = 1000;
        String live = "[{'contentId':'live','trackTitle':'QUB radio','mount':'QUB','isLive':true}]";
        js.call("playContent", live);
        assertTrue(js.runUntilState("Playing"));
        js.call("stopAndReset", "[]");
        AndroidHost.run(1500);
        js.call("playContent", live);
        assertTrue(AndroidHost.runUntil(() -> "Title long".equals(js.state().get("trackTitle")), 3000));
    }
}
