package com.calmetor.audioplayer;

import android.support.v7.app.MediaRouteButton;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.android.gms.cast.framework.CastButtonFactory;

/**
 * Exposes the cast route button to React Native under the name returned by getName.
 */
public class GoogleCastButtonManager extends SimpleViewManager<MediaRouteButton> {

  @Override
  public MediaRouteButton createViewInstance(ThemedReactContext reactContext) {
    MediaRouteButton button = new MediaRouteButton(reactContext);
    CastButtonFactory.setUpMediaRouteButton(reactContext, button);
    return button;
  }

  @Override
  public String getName() {
    return "GoogleCastButton";
  }
}
