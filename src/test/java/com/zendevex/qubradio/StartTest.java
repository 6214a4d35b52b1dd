package com.zendevex.qubradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.pm.ActivityInfo;

import com.calmetor.audioplayer.OSDDownloadService;
import com.facebook.react.bridge.CatalystInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;

import harness.AndroidHost;
import harness.JavaScriptSide;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchConnectsTheModuleToItsServiceBothWays() {
        JavaScriptSide js = AndroidHost.launch();
        CatalystInstance bridge = AndroidHost.reactContext().getCatalystInstance();
        assertEquals(1, bridge.getNativeModules().size());
        assertEquals(4, bridge.getViewManagers().size());
        assertEquals("Stopped", state(js.changes("stateChange").get(0)));
        assertNotNull(bridge.getConstants("OSDPlayerModule").get("timezoneOffset"));
        assertNotNull(AndroidHost.service(OSDDownloadService.class));

        js.call("stopAndReset", "[]");
        AndroidHost.run(50);
        assertEquals(2, js.changes("stateChange").size());
    }

    @Test
    @Config(qualifiers = "large-mdpi")
    public void aTabletFollowsTheSensor() {
        AndroidHost.launch();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, AndroidHost.startedActivities().get(0).getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "large-xxhdpi")
    public void aLargeScreenAtAPhoneDensityIsLockedToPortrait() {
        AndroidHost.launch();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, AndroidHost.startedActivities().get(0).getRequestedOrientation());
    }

    private static String state(Object change) {
        return (String) ((HashMap<?, ?>) change).get("state");
    }
}
