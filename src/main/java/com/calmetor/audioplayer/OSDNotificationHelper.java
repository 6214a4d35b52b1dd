/*
 * Builds the notification channels and notifications for the download and audio player services.
 * Channels are created only on Android O and later, both at low importance with no lights or
 * vibration, and each builder targets its matching channel ID. The audio notification picks its
 * buttons, compact view and swipe behaviour from the player state in OSDAudioNotificationDetails.
 * Its actions go through media button pending intents or a close intent sent to OSDPlayerService.
 */
package com.calmetor.audioplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.app.NotificationCompat.MediaStyle;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

public class OSDNotificationHelper {
	private static final String NOTIFICATION_CHANNEL_ID = "com.calmetor.audioplayer.NOTIFICATION_CHANNEL_ID_1";
	private static final String NOTIFICATION_CHANNEL_NAME = "Audio Player Service";
	private static final String DOWNLOADS_NOTIFICATION_CHANNEL_ID = "com.calmetor.audioplayer.NOTIFICATION_CHANNEL_ID_2";
	private static final String DOWNLOADS_NOTIFICATION_CHANNEL_NAME = "Downloads Service";

	/**
	 * Channel used by audioNotification; before Android O nothing is done, since channels don't
	 * exist there.
	 */
	public static void createNotificationChannel(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (null != notificationManager) {
				notificationManager.createNotificationChannel(notificationChannel);
			}
		}
	}

	/**
	 * Channel used by downloadNotification, set up the same way under its own ID and name.
	 */
	public static void createDownloadsNotificationChannel(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(DOWNLOADS_NOTIFICATION_CHANNEL_ID, DOWNLOADS_NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (null != notificationManager) {
				notificationManager.createNotificationChannel(notificationChannel);
			}
		}
	}

	/**
	 * Plain low-priority notification with the given text, used by the download service for its
	 * foreground state.
	 */
	public static Notification downloadNotification(Context context, String notificationText) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, DOWNLOADS_NOTIFICATION_CHANNEL_ID);

		builder
				.setContentTitle("QUB radio")
				.setContentText(notificationText)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setVibrate(new long[]{0L})
				.setSmallIcon(R.drawable.ic_player_notif_small)
				.setPriority(Notification.PRIORITY_LOW)
				.setAutoCancel(false);

		return builder.build();
	}

	public static Notification audioNotification(Context context, OSDAudioNotificationDetails notificationDetails, MediaSessionCompat mediaSession) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

		MediaStyle mediaStyle = new MediaStyle();
		mediaStyle.setMediaSession(mediaSession.getSessionToken());

		// Buttons are counted in the order they are added, because the compact view refers to them
		// by index.
		int notificationButtonCount = 0;
		// Play shows for Stopped, Paused or Completed; while Playing, live streams get Stop and
		// everything else gets Pause.
		if ("Stopped".equals(notificationDetails.playerState) || "Paused".equals(notificationDetails.playerState) || "Completed".equals(notificationDetails.playerState)) {
			builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_play, "Play", getPendingIntent(context, PlaybackStateCompat.ACTION_PLAY)));
			notificationButtonCount++;
		}

		if ("Playing".equals(notificationDetails.playerState) && notificationDetails.isLive) {
			builder.addAction(new NotificationCompat.Action(R.drawable.icon_stop, "Stop", getPendingIntent(context, PlaybackStateCompat.ACTION_STOP)));
			notificationButtonCount++;
		} else if ("Playing".equals(notificationDetails.playerState) && !notificationDetails.isLive) {
			builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_pause, "Pause", getPendingIntent(context, PlaybackStateCompat.ACTION_PAUSE)));
			notificationButtonCount++;
		}

		// Close is always added, so the count is at least 1.
		builder.addAction(new NotificationCompat.Action(R.drawable.icon_close, "Close", getCloseNotificationPendingIntent(context)));
		notificationButtonCount++;

		// Previous and Next are added together for non-live audio when either neighbouring track
		// exists.
		if (!notificationDetails.isLive && (notificationDetails.hasNextTrack || notificationDetails.hasPreviousTrack)) {
			builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_previous, "Previous", getPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)));
			notificationButtonCount++;
			builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_next, "Next", getPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)));
			notificationButtonCount++;
		}

		// Example: Paused, not live, with a next track adds Play, Close, Previous and Next, so the
		// count is 4 and the compact view shows Play and Close. A state that matches none of the
		// checks adds only Close, giving a count of 1 and index 0 alone.
		if (notificationButtonCount >= 2) {
			mediaStyle.setShowActionsInCompactView(0, 1);
		} else if (notificationButtonCount == 1) {
			mediaStyle.setShowActionsInCompactView(0);
		}

		// Only Stopped and Paused notifications can be swiped away, and a swipe then sends the
		// close intent.
		boolean canBeSwiped = false;
		if ("Stopped".equals(notificationDetails.playerState) || "Paused".equals(notificationDetails.playerState)) {
			canBeSwiped = true;
		}

		builder
				.setContentTitle(notificationDetails.title)
				.setContentText(notificationDetails.subtitle)
				.setLargeIcon(notificationDetails.largeIcon)
				.setContentIntent(getActivityPendingIntent(context))
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setVibrate(new long[]{0L})
				.setSmallIcon(R.drawable.ic_player_notif_small)
				.setStyle(mediaStyle)
				.setPriority(Notification.PRIORITY_LOW)
				.setAutoCancel(false);

		if (canBeSwiped) {
			builder.setDeleteIntent(getCloseNotificationPendingIntent(context));
		}

		Notification notification = builder.build();

		if (!canBeSwiped) {
			// Replaces the flags set by build so that the notification stays ongoing and survives
			// clear-all.
			notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		}

		return notification;
	}


	/**
	 * The content intent comes from the application object, so the application context must be an
	 * OSDAudioApplication.
	 */
	private static PendingIntent getActivityPendingIntent(@NonNull final Context context) {
		OSDAudioApplication application = (OSDAudioApplication) context.getApplicationContext();
		return application.getAudioNotificationPendingIntent();
	}

	/**
	 * Wraps a playback action in a media button pending intent for the app's media button
	 * receiver.
	 */
	private static PendingIntent getPendingIntent(@NonNull final Context context, final long action) {
		return MediaButtonReceiver.buildMediaButtonPendingIntent(context, action);
	}

	/**
	 * Explicit service intent to OSDPlayerService carrying its close action, with request code 111
	 * and no flags; the Close button and the swipe delete intent both use it.
	 */
	private static PendingIntent getCloseNotificationPendingIntent(@NonNull final Context context) {
		Intent intent = new Intent(OSDPlayerService.ACTION_CLOSE_NOTIFICATION);
		intent.setClass(context, OSDPlayerService.class);
		return PendingIntent.getService(context, 111, intent, 0);
	}
}
