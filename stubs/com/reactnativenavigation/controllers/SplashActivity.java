// Stand-in for React Native Navigation (stubs/): the first activity. It shows the splash layout,
// has the React context made, and passes its resume, pause and destroy to the React instance.
package com.reactnativenavigation.controllers;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.ReactInstanceManager;
import com.reactnativenavigation.NavigationApplication;

public abstract class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getSplashLayout());
        getReactInstanceManager().createReactContext();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactInstanceManager().onHostResume(this);
    }

    @Override
    protected void onPause() {
        getReactInstanceManager().onHostPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        getReactInstanceManager().onHostDestroy();
        super.onDestroy();
    }

    public abstract int getSplashLayout();

    private ReactInstanceManager getReactInstanceManager() {
        return ((NavigationApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
    }
}
