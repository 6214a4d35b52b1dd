/*
 * Registers the progress view with React Native under the name OSDCurrentPlaybackProgressView and
 * applies its barColor prop.
 */
package com.calmetor.audioplayer;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class OSDCurrentPlaybackProgressViewManager extends SimpleViewManager<OSDCurrentPlaybackProgressView> {

  @Override
  public OSDCurrentPlaybackProgressView createViewInstance(ThemedReactContext reactContext) {
    return new OSDCurrentPlaybackProgressView(reactContext);
  }

  @ReactProp(name = "barColor")
  public void setBarColor(OSDCurrentPlaybackProgressView progressView, String barColor) {
    // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" or a known color name, and throws
    // IllegalArgumentException for any other text.
    int color = Color.parseColor(barColor);
    progressView.getProgressDrawable().setColorFilter(
      color,
      PorterDuff.Mode.SRC_IN);
    // Tints both the drawable and the progress tint list, and makes the unfilled track
    // transparent, so only the filled part shows the color.
    progressView.setProgressTintList(ColorStateList.valueOf(color));
    progressView.setProgressBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
  }

  @Override
  public String getName() {
    return "OSDCurrentPlaybackProgressView";
  }

}
