// Stand-in (stubs/) for the React Native library react-native-firebase; its package brings no module or view.
package io.invertase.firebase;

import com.facebook.react.EmptyReactPackage;

public class RNFirebasePackage extends EmptyReactPackage {
}
