// Stand-in (stubs/) for the React Native library react-native-fbsdk: its package holds the app's
// shared CallbackManager and brings no module or view.
package com.facebook.reactnative.androidsdk;

import com.facebook.CallbackManager;
import com.facebook.react.EmptyReactPackage;

public class FBSDKPackage extends EmptyReactPackage {
    private final CallbackManager callbackManager;

    public FBSDKPackage(CallbackManager callbackManager) {
        this.callbackManager = callbackManager;
    }

    public CallbackManager getCallbackManager() {
        return callbackManager;
    }
}
