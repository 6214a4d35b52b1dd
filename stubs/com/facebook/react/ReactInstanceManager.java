// Stand-in for React Native (stubs/): makes the React context from the app's packages, registers
// their modules and view managers, and passes the host activity's lifecycle to the context.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    /** Told when the React context is made, before anything runs in it (as the JavaScript side is). */
    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    private final List<ReactInstanceEventListener> reactInstanceEventListeners = new ArrayList<>();
    private final Context applicationContext;
    private final List<ReactPackage> packages;
    private final String jsBundleFile;
    private ReactApplicationContext currentReactContext;
    private Activity resumedActivity;

    /**
     * In React Native this constructor is not public, and apps get the manager through
     * ReactInstanceManager.builder().
     */
    public ReactInstanceManager(Context applicationContext, List<ReactPackage> packages, String jsBundleFile) {
        this.applicationContext = applicationContext;
        this.packages = packages;
        this.jsBundleFile = jsBundleFile;
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        reactInstanceEventListeners.add(listener);
    }

    /** The JavaScript bundle that the JavaScript side runs. */
    public String getJSBundleFile() {
        return jsBundleFile;
    }

    /** Makes the context once, on the calling thread. */
    public void createReactContext() {
        if (currentReactContext != null) {
            return;
        }
        ReactApplicationContext reactContext = new ReactApplicationContext(applicationContext);
        CatalystInstance catalystInstance = new CatalystInstance(reactContext);
        reactContext.initializeWithInstance(catalystInstance);
        // Listeners hear of the context before any package's modules are registered here, so a
        // lookup in the callback finds none; React Native calls them after the modules are set up.
        for (ReactInstanceEventListener listener : reactInstanceEventListeners) {
            listener.onReactContextInitialized(reactContext);
        }
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                catalystInstance.registerModule(module);
            }
            for (ViewManager viewManager : reactPackage.createViewManagers(reactContext)) {
                catalystInstance.registerViewManager(viewManager);
            }
        }
        currentReactContext = reactContext;
        if (resumedActivity != null) {
            reactContext.onHostResume(resumedActivity);
        }
    }

    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    public void onHostResume(Activity activity) {
        resumedActivity = activity;
        if (currentReactContext != null) {
            currentReactContext.onHostResume(activity);
        }
    }

    public void onHostPause() {
        resumedActivity = null;
        if (currentReactContext != null) {
            currentReactContext.onHostPause();
        }
    }

    public void onHostDestroy() {
        if (currentReactContext != null) {
            currentReactContext.onHostDestroy();
        }
    }
}
