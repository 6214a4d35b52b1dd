// Stand-in (stubs/) for the React Native library react-native-fetch-blob; its package brings no module or view.
package com.RNFetchBlob;

import com.facebook.react.EmptyReactPackage;

public class RNFetchBlobPackage extends EmptyReactPackage {
}
