// Stand-in (stubs/) for the React Native library react-native-code-push. There is no update server,
// so the JavaScript bundle is always the one shipped in the app's assets; its package brings no
// module or view.
package com.microsoft.codepush.react;

import android.content.Context;

import com.facebook.react.EmptyReactPackage;

public class CodePush extends EmptyReactPackage {
    private static final String BUNDLED_BUNDLE = "assets://index.android.bundle";

    public CodePush(String deploymentKey, Context context, boolean isDebugMode) {
    }

    public static String getJSBundleFile() {
        return BUNDLED_BUNDLE;
    }
}
