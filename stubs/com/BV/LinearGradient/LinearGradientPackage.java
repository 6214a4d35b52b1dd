// Stand-in (stubs/) for the React Native library react-native-linear-gradient; its package brings no module or view.
package com.BV.LinearGradient;

import com.facebook.react.EmptyReactPackage;

public class LinearGradientPackage extends EmptyReactPackage {
}
