/*
 * Exposes a React Native text view named OSDCurrentPlaybackTimeView, built on the stock text view
 * manager. It adds one `textStyle` prop that copies font size, font family and colour from a
 * JavaScript map onto the native view.
 */
package com.calmetor.audioplayer;

import android.graphics.Color;
import android.graphics.Typeface;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.text.ReactTextViewManager;

public class OSDCurrentPlaybackTimeViewManager extends ReactTextViewManager {

    @Override
    public OSDCurrentPlaybackTimeView createViewInstance(ThemedReactContext reactContext) {

        return new OSDCurrentPlaybackTimeView(reactContext);
    }

    /**
     * JavaScript finds this manager by this string, so changing it breaks the component's
     * registration.
     */
    @Override
    public String getName() {
        return "OSDCurrentPlaybackTimeView";
    }

    /**
     * Applies only the keys present in the map and leaves the others as they were. `fontFamily`
     * "Roboto" loads assets/fonts/Roboto.ttf. `color` must be a string that Color.parseColor
     * accepts, such as "#FF0000". An unknown colour string throws.
     */
    @ReactProp(name = "textStyle")
    public void setTextStyle(OSDCurrentPlaybackTimeView view, ReadableMap textStyle) {
        if (textStyle.hasKey("fontSize")) {
            view.setTextSize(textStyle.getInt("fontSize"));
        }
        if (textStyle.hasKey("fontFamily")) {
            view.setTypeface(Typeface.createFromAsset(
                    view.getContext().getAssets(),
                    "fonts/" + textStyle.getString("fontFamily") + ".ttf"
            ));
        }
        if (textStyle.hasKey("color")) {
            view.setTextColor(Color.parseColor(textStyle.getString("color")));
        }
    }
}
