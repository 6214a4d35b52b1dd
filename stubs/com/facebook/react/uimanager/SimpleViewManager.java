// Stand-in for React Native (stubs/): a view manager for a plain native view.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
}
