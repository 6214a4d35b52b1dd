/*
 * Mounts the three playback views through the JavaScript side with style props and checks that
 * each takes its style. It then checks that they follow a playing 60 s podcast, that a user change
 * on the seek bar moves playback, and that they stop refreshing while detached and resume once
 * attached again.
 */
package com.calmetor.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import harness.AndroidHost;
import harness.JavaScriptSide;

@RunWith(RobolectricTestRunner.class)
public class PlaybackViewsTest {
    @Test
    public void viewsShowThePositionTakeTheirStyleAndTheSeekBarSeeks() {
        JavaScriptSide js = AndroidHost.launch();
        // Props are the JSON the JavaScript side would send. The fontSize of 20 is asserted as a
        // text size of 20, and each hex color as the matching Color constant, #FF0000 as RED.
        TextView time = (TextView) js.view("OSDCurrentPlaybackTimeView", "{'textStyle':{'fontSize':20,'color':'#FF0000'}}");
        ProgressBar progress = (ProgressBar) js.view("OSDCurrentPlaybackProgressView", "{'barColor':'#00FF00'}");
        SeekBar seekBar = (SeekBar) js.view("OSDCurrentPlaybackSeekbarView", "{'barColor':'#0000FF'}");
        assertEquals(20f, time.getTextSize(), 0.01);
        assertEquals(Color.RED, time.getCurrentTextColor());
        assertEquals(Color.GREEN, progress.getProgressTintList().getDefaultColor());
        assertEquals(Color.BLUE, seekBar.getProgressTintList().getDefaultColor());

        js.call("playContent", "[" + PlayerTest.PODCAST + "]");
        assertTrue(js.runUntilState("Playing"));
        // Each view refreshes every second: 3 to 4 s of 60 s is 5 to 6 %.
        assertTrue(AndroidHost.runUntil(() -> "00:00:03".equals(time.getText().toString()), 4500));
        assertTrue(AndroidHost.runUntil(() -> progress.getProgress() >= 5 && seekBar.getProgress() >= 5, 1000));
        // The upper bound catches a bar that runs ahead of the playback time.
        assertTrue(progress.getProgress() <= 7 && seekBar.getProgress() <= 7);

        // A change from the user at 50 % of a 60 s track should seek to 30 s, which is checked
        // with half a second of slack.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50, true);
        AndroidHost.run(50);
        assertEquals(30.0, (Double) js.state().get("currentPlaybackTime"), 0.5);

        // Unmounted, the views stop refreshing; mounted again, they go on.
        ViewGroup screen = AndroidHost.startedActivities().get(0).findViewById(android.R.id.content);
        View[] views = {time, progress, seekBar};
        // Adding and then removing each view runs it through attach and detach, leaving all three
        // detached.
        for (View view : views) {
            screen.addView(view);
            screen.removeView(view);
        }
        String shownTime = time.getText().toString();
        int shownProgress = progress.getProgress();
        int shownSeek = seekBar.getProgress();
        // 2100 ms spans at least two one-second refresh ticks, so any refresh while detached would
        // change a shown value.
        AndroidHost.run(2100);
        assertEquals(shownTime, time.getText().toString());
        assertEquals(shownProgress, progress.getProgress());
        assertEquals(shownSeek, seekBar.getProgress());
        for (View view : views) {
            screen.addView(view);
        }
        // Once attached again, all three move past the values they showed while detached, within a
        // second.
        assertTrue(AndroidHost.runUntil(() -> !shownTime.equals(time.getText().toString())
                && progress.getProgress() > shownProgress && seekBar.getProgress() > shownSeek, 1000));
    }
}
