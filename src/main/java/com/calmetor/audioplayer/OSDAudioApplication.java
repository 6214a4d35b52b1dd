/*
 * Lets an application supply the PendingIntent for the audio notification.
 */
package com.calmetor.audioplayer;

import android.app.PendingIntent;

public interface OSDAudioApplication {
  PendingIntent getAudioNotificationPendingIntent();
}
