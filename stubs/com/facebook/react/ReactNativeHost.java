// Stand-in for React Native (stubs/): holds the app's one ReactInstanceManager.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application application;
    private ReactInstanceManager reactInstanceManager;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    public ReactInstanceManager getReactInstanceManager() {
        if (reactInstanceManager == null) {
            reactInstanceManager = new ReactInstanceManager(application, getPackages(), getJSBundleFile());
        }
        return reactInstanceManager;
    }

    protected abstract List<ReactPackage> getPackages();

    /**
     * Abstract in this stub; React Native's ReactNativeHost gives it a default that returns null.
     */
    protected abstract String getJSBundleFile();
}
