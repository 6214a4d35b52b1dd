/*
 * Registers the seek bar with React Native as OSDCurrentPlaybackSeekbarView and hands the barColor
 * prop to the view's own setBarColor.
 */
package com.calmetor.audioplayer;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class OSDCurrentPlaybackSeekbarViewManager extends SimpleViewManager<OSDCurrentPlaybackSeekbarView> {

  @Override
  public OSDCurrentPlaybackSeekbarView createViewInstance(ThemedReactContext reactContext) {
    return new OSDCurrentPlaybackSeekbarView(reactContext);
  }

  @ReactProp(name = "barColor")
  public void setBarColor(OSDCurrentPlaybackSeekbarView seekbar, String barColor) {
    seekbar.setBarColor(barColor);
  }

  @Override
  public String getName() {
    return "OSDCurrentPlaybackSeekbarView";
  }

}
