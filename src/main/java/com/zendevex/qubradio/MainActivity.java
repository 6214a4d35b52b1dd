/*
 * Launcher activity built on the navigation library's splash screen. It locks phones to portrait,
 * lets tablets follow the sensor, starts the Cast context and Crashlytics, and forwards activity
 * results to the Facebook callback manager held by MainApplication.
 */
package com.zendevex.qubradio;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.cast.framework.CastContext;
import com.reactnativenavigation.controllers.SplashActivity;

import io.fabric.sdk.android.Fabric;

public class MainActivity extends SplashActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        CastContext.getSharedInstance(this);
        Fabric.with(this, new Crashlytics());
    }

    private Boolean isTablet() {
        // Counts as a tablet only with a large or xlarge screen layout and a medium, high, TV or
        // xhigh density; any other density, such as xxhigh, returns false and locks portrait.
        if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
                || (this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            final DisplayMetrics dm = this.getResources().getDisplayMetrics();
            final int dpi = dm.densityDpi;

            if (dpi == DisplayMetrics.DENSITY_MEDIUM || dpi == DisplayMetrics.DENSITY_HIGH || dpi == DisplayMetrics.DENSITY_TV || dpi == DisplayMetrics.DENSITY_XHIGH) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results, such as Facebook login returns, to the shared CallbackManager.
        MainApplication.getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public int getSplashLayout() {
        return R.layout.launch_screen;
    }
}
