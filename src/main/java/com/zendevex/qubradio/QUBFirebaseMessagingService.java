package com.zendevex.qubradio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Turns incoming Firebase messages that carry a notification payload into a system notification
 * that opens MainActivity. Data-only messages show nothing, and token refreshes are only logged.
 */
public class QUBFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = QUBFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getNotification() != null) {
            sendNotification(remoteMessage.getNotification());
        }
    }

    @Override
    public void onNewToken(String token) {
        // Logs only that the token changed, not the token itself.
        Log.d(TAG, "Refreshed token");
    }

    private void sendNotification(RemoteMessage.Notification notification) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the PendingIntent fire once; CLEAR_TOP brings an existing
        // MainActivity to the front and clears the activities above it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.main_notification_channel_id);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // A missing title falls back to the app name and a missing body to empty text;
        // setAutoCancel removes the notification once tapped.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_notif_small)
                    .setContentTitle(notification.getTitle() != null ? notification.getTitle() : getString(R.string.app_name))
                    .setContentText(notification.getBody() != null ? notification.getBody() : "")
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O on, a notification without a channel is not shown; creating a channel
        // that already exists makes no new channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel =
                new NotificationChannel(channelId, getString(R.string.main_notification_channel_title), NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 means each new message replaces the previous notification.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
