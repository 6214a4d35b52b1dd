// Stand-in (stubs/) for the React Native library react-native-firebase (analytics); its package brings no module or view.
package io.invertase.firebase.analytics;

import com.facebook.react.EmptyReactPackage;

public class RNFirebaseAnalyticsPackage extends EmptyReactPackage {
}
