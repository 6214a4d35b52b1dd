// Stand-in (stubs/) for the React Native library react-native-fabric; its package brings no module or view.
package com.smixx.fabric;

import com.facebook.react.EmptyReactPackage;

public class FabricPackage extends EmptyReactPackage {
}
