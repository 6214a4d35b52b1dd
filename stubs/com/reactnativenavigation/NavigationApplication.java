// Stand-in for React Native Navigation (stubs/): the application that hosts React Native. Its
// ReactNativeHost makes the React instance from createAdditionalReactPackages().
package com.reactnativenavigation;

import android.app.Application;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.reactnativenavigation.controllers.ActivityCallbacks;

import java.util.List;

public abstract class NavigationApplication extends Application {
    private ReactNativeHost reactNativeHost;
    private ActivityCallbacks activityCallbacks = new ActivityCallbacks();

    public ReactNativeHost getReactNativeHost() {
        if (reactNativeHost == null) {
            reactNativeHost = new ReactNativeHost(this) {
                @Override
                protected List<ReactPackage> getPackages() {
                    return createAdditionalReactPackages();
                }

                @Override
                protected String getJSBundleFile() {
                    return NavigationApplication.this.getJSBundleFile();
                }
            };
        }
        return reactNativeHost;
    }

    public abstract boolean isDebug();

    public abstract List<ReactPackage> createAdditionalReactPackages();

    public String getJSBundleFile() {
        return null;
    }

    public String getJSMainModuleName() {
        return "index";
    }

    public void setActivityCallbacks(ActivityCallbacks activityCallbacks) {
        this.activityCallbacks = activityCallbacks;
    }

    /** The navigation host hands the results of its activities to these callbacks. */
    public ActivityCallbacks getActivityCallbacks() {
        return activityCallbacks;
    }
}
