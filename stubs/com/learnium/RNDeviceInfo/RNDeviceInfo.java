// Stand-in (stubs/) for the React Native library react-native-device-info; its package brings no module or view.
package com.learnium.RNDeviceInfo;

import com.facebook.react.EmptyReactPackage;

public class RNDeviceInfo extends EmptyReactPackage {
}
