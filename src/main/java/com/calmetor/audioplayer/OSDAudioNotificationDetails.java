/*
 * Holds a notification's text, icon and playback flags, defaulting to empty text, no icon and the
 * "Unknown" state.
 */
package com.calmetor.audioplayer;

import android.graphics.Bitmap;

public class OSDAudioNotificationDetails {
  String title = "";
  String subtitle = "";
  Bitmap largeIcon = null;

  String playerState = "Unknown";
  boolean isLive = false;
  boolean hasNextTrack = false;
  boolean hasPreviousTrack = false;
}
