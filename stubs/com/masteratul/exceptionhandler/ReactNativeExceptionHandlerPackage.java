// Stand-in (stubs/) for the React Native library react-native-exception-handler; its package brings no module or view.
package com.masteratul.exceptionhandler;

import com.facebook.react.EmptyReactPackage;

public class ReactNativeExceptionHandlerPackage extends EmptyReactPackage {
}
