// Stand-in (stubs/) for the React Native library react-native-material-kit; its package brings no module or view.
package com.github.xinthink.rnmk;

import com.facebook.react.EmptyReactPackage;

public class ReactMaterialKitPackage extends EmptyReactPackage {
}
