/*
 * Launches the app through AndroidHost and checks what the React bridge then holds: one native
 * module, four view managers, the player module's timezoneOffset constant and a created download
 * service. It then checks that the module's calls reach the player service and that the answers
 * come back, both before and after the first activity is destroyed. Two more tests run under
 * screen qualifiers and check the orientation the launcher activity requests.
 */
package com.zendevex.qubradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.pm.ActivityInfo;
import android.support.v4.media.session.MediaControllerCompat;

import com.calmetor.audioplayer.OSDDownloadService;
import com.facebook.react.bridge.CatalystInstance;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;

import harness.AndroidHost;
import harness.JavaScriptSide;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchConnectsTheModuleToItsServiceBothWays() {
        // launch returns once the first change event has arrived; here it is a stateChange
        // carrying Stopped.
        JavaScriptSide js = AndroidHost.launch();
        CatalystInstance bridge = AndroidHost.reactContext().getCatalystInstance();
        assertEquals(1, bridge.getNativeModules().size());
        assertEquals(4, bridge.getViewManagers().size());
        assertEquals("Stopped", state(js.changes("stateChange").get(0)));
        assertNotNull(bridge.getConstants("OSDPlayerModule").get("timezoneOffset"));
        assertNotNull(AndroidHost.service(OSDDownloadService.class));

        // stopAndReset goes from the module to the service. A second stateChange within 50 ms
        // shows that the service's answer came back to the JavaScript side.
        js.call("stopAndReset", "[]");
        AndroidHost.run(50);
        assertEquals(2, js.changes("stateChange").size());

        // The activity is destroyed and a new one resumes: the module connects again and hands it a controller.
        Activity first = AndroidHost.startedActivities().get(0);
        // Pause, stop and destroy run in Android's order, so the activity's hooks see a full
        // teardown before the next activity is set up.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(first);
        instrumentation.callActivityOnStop(first);
        instrumentation.callActivityOnDestroy(first);
        Activity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The new activity gets a media controller only once the module has connected again; this
        // waits up to 1 s.
        assertTrue(AndroidHost.runUntil(() -> MediaControllerCompat.getMediaController(next) != null, 1000));
        js.call("stopAndReset", "[]");
        // More than three stateChange events means the call made after reconnecting still reached
        // the service and came back.
        assertTrue(AndroidHost.runUntil(() -> js.changes("stateChange").size() > 3, 1000));
    }

    @Test
    @Config(qualifiers = "large-mdpi")
    public void aTabletFollowsTheSensor() {
        AndroidHost.launch();
        // large-mdpi is a large screen at medium density, and the activity there follows the
        // sensor.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, AndroidHost.startedActivities().get(0).getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "large-xxhdpi")
    public void aLargeScreenAtAPhoneDensityIsLockedToPortrait() {
        AndroidHost.launch();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, AndroidHost.startedActivities().get(0).getRequestedOrientation());
    }

    /**
     * Event data arrives as a HashMap, and its "state" entry is a string such as "Stopped".
     */
    private static String state(Object change) {
        return (String) ((HashMap<?, ?>) change).get("state");
    }
}
