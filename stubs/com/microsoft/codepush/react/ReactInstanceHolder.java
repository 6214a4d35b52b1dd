// Stand-in (stubs/) for the React Native library react-native-code-push: what hands CodePush the
// app's React instance.
package com.microsoft.codepush.react;

import com.facebook.react.ReactInstanceManager;

public interface ReactInstanceHolder {
    ReactInstanceManager getReactInstanceManager();
}
