// Stand-in (stubs/) for the React Native library react-native-share; its package brings no module or view.
package cl.json;

import com.facebook.react.EmptyReactPackage;

public class RNSharePackage extends EmptyReactPackage {
}
