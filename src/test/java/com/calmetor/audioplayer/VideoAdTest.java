/*
 * Tests the video ad shown before live radio. OSDVideoAdActivity is started with the ad URL, and
 * the station plays only after the ad. The last-shown time in shared preferences limits ads to one
 * per 30 minutes, and a failed ad still lets the station play. The ad frame follows the ratio in
 * the sz parameter, or 16:9 when that is missing. Tests move the last impression by writing its
 * timestamp directly.
 */
package com.calmetor.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import harness.AndroidHost;
import harness.JavaScriptSide;

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {
    /**
     * A live track whose adUrl is filled in by String.format.
     */
    private static final String LIVE = "{'contentId':'live','trackTitle':'QUB radio','mount':'QUB','isLive':true,'adUrl':'%s'}";
    /**
     * The preferences file the ad manager uses to keep the time of the last shown ad.
     */
    private final SharedPreferences adPreferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("OSDCustomVideoAdsManager-sharedPreferences", Context.MODE_PRIVATE);

    private static int adActivities() {
        int count = 0;
        for (Activity activity : AndroidHost.startedActivities()) {
            count += activity instanceof OSDVideoAdActivity ? 1 : 0;
        }
        return count;
    }

    private static OSDVideoAdActivity lastAd() {
        List<Activity> activities = AndroidHost.startedActivities();
        // The ad is taken to be the most recently started activity.
        return (OSDVideoAdActivity) activities.get(activities.size() - 1);
    }

    private void lastShown(long millisAgo) {
        // Stores a last-shown time millisAgo before now. commit writes synchronously, so the value
        // is in place before the next call.
        adPreferences.edit().putLong("OSDCustomVideoAdsManager-lastShownTimestamp", System.currentTimeMillis() - millisAgo).commit();
    }

    @Test
    public void anAdPlaysBeforeLiveRadioThenTheStationPlays() {
        lastShown(0); // a new module, at app start, forgets the last impression
        JavaScriptSide js = AndroidHost.launch();
        js.call("playContent", "[" + String.format(LIVE, "http://localhost/ad?sz=400x400") + "]");
        assertTrue(AndroidHost.runUntil(() -> adActivities() == 1, 1000));
        OSDVideoAdActivity ad = lastAd();
        // The sz parameter stays in the URL passed to the activity as EXTRA_AD_TAG_URL.
        assertEquals("http://localhost/ad?sz=400x400", ad.getIntent().getStringExtra(OSDVideoAdActivity.EXTRA_AD_TAG_URL));
        assertTrue(AndroidHost.runUntil(() -> ad.findViewById(R.id.video_ad_container).getVisibility() == View.VISIBLE, 1000));
        // Back is ignored while the ad plays, so the activity does not finish.
        ad.onBackPressed();
        assertFalse(ad.isFinishing());
        // Showing the ad records a positive last-shown timestamp, while the station is still held
        // back.
        assertTrue(AndroidHost.runUntil(() -> adPreferences.getLong("OSDCustomVideoAdsManager-lastShownTimestamp", -1) > 0, 1000));
        assertFalse(js.states().contains("Playing"));

        assertTrue(js.runUntilState("Playing"));
        // The station starts only once the ad is done, and by then the ad activity is finishing.
        assertTrue(ad.isFinishing());
        js.call("stop", "[]");
        js.call("play", "[]");
        assertTrue(js.runUntilState("Playing"));
        // Stopping and playing again, then a second live playContent, show no new ad, since one
        // was just shown.
        js.call("playContent", "[" + String.format(LIVE, "http://localhost/ad") + "]");
        assertTrue(js.runUntilState("Playing"));
        assertEquals(1, adActivities());
    }

    @Test
    public void adsShowOncePer30MinutesAndAnAdErrorPlaysTheStation() {
        JavaScriptSide js = AndroidHost.launch();
        // 29 minutes is inside the 30-minute window, so the station plays with no ad.
        lastShown(29 * 60 * 1000);
        js.call("playContent", "[" + String.format(LIVE, "http://localhost/ad") + "]");
        assertTrue(js.runUntilState("Playing"));
        assertEquals(0, adActivities());

        lastShown(31 * 60 * 1000);
        // At 31 minutes an ad is due. Its empty URL makes it fail, after which the station still
        // plays and the ad activity finishes.
        js.call("playContent", "[" + String.format(LIVE, "") + "]");
        assertTrue(AndroidHost.runUntil(() -> adActivities() == 1, 1000));
        assertTrue(js.runUntilState("Playing"));
        assertTrue(lastAd().isFinishing());

        Boolean[] played = {null};
        // A manager built directly with an empty URL reports through its callback whether an ad
        // played.
        new OSDVideoAdManager(RuntimeEnvironment.getApplication(), "", new OSDCallback<Boolean>() {
            @Override
            public void invoke(Boolean didPlayVideoAd) {
                played[0] = didPlayVideoAd;
            }
        }).showAdIfAvailable();
        assertTrue(AndroidHost.runUntil(() -> played[0] != null, 1000));
        assertEquals(false, played[0]); // the ad failed, so none played
    }

    @Test
    public void theFrameFitsTheScreenAtTheAdsRatioOrAt16By9WhenUnknown() {
        // Each row holds the frame width, the frame height and the video height. The square ad's
        // video is as tall as the frame is wide, 290; with no size, 290 × 9/16 = 163.1 gives 163.
        int[][] expected = {{290, 348, 290}, {290, 195, 163}}; // a 400x400 ad, then one of unknown size
        String[] urls = {"http://localhost/ad?sz=400x400", "http://localhost/ad"};
        AndroidHost.launch();
        for (int i = 0; i < urls.length; i++) {
            new OSDVideoAdManager(RuntimeEnvironment.getApplication(), urls[i], new OSDCallback<>()).showAdIfAvailable();
            AndroidHost.run(100);
            RelativeLayout.LayoutParams frame = (RelativeLayout.LayoutParams) lastAd().findViewById(R.id.video_ad_black_background).getLayoutParams();
            RelativeLayout.LayoutParams video = (RelativeLayout.LayoutParams) lastAd().findViewById(R.id.video_ad_container).getLayoutParams();
            assertEquals(urls[i], expected[i][0], frame.width);
            assertEquals(urls[i], expected[i][1], frame.height);
            assertEquals(urls[i], expected[i][2], video.height);
            // Resetting the impression time lets the next URL show its ad instead of being held
            // back by the 30-minute limit.
            OSDVideoAdManager.resetAdImpressionTimestamp(RuntimeEnvironment.getApplication());
            AndroidHost.run(1100);
        }
    }
}
