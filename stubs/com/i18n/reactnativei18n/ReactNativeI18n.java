// Stand-in (stubs/) for the React Native library react-native-i18n; its package brings no module or view.
package com.i18n.reactnativei18n;

import com.facebook.react.EmptyReactPackage;

public class ReactNativeI18n extends EmptyReactPackage {
}
