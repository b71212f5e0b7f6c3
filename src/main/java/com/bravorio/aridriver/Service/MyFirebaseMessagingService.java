/*
 * Handles incoming Firebase Cloud Messaging messages in two independent steps that can both run
 * for one message. A data payload's "badge" value is added to the stored launcher badge count
 * through BadgeUtils. A notification payload is posted as a system notification with the app's
 * icon, colour and channel.
 */
package com.bravorio.aridriver.Service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bravorio.aridriver.R;
import com.bravorio.aridriver.Utils.BadgeUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Every notification is posted under this one id with no tag, so a newer message replaces the
     * one still shown instead of adding another.
     */
    private static final int MESSAGE_ID = 1;
    private static final String CHANNEL_ID = "messages";
    private static final String TAG = "FCM Service";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        if (remoteMessage.getData().size() > 0)
        {
            try {
                // A missing or non-numeric "badge" value makes parseInt throw, and the empty catch
                // then skips the badge update without any sign.
                String badgeCount = remoteMessage.getData().get("badge");
                BadgeUtils.IncrementBadgeCount(getApplicationContext(), Integer.parseInt(badgeCount));
            }catch (Exception ex){}

        }

        if (remoteMessage.getNotification() != null) {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_ari_notification)
                            .setColor(ContextCompat.getColor(this, R.color.ari_blue))
                            .setContentTitle(remoteMessage.getNotification().getTitle())
                            .setContentText(remoteMessage.getNotification().getBody());

            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // From Android 8 on, a notification is shown only on a channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This runs on every message; creating a channel whose id already exists does not
                // reset the settings the user has chosen for it.
                mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
            mNotificationManager.notify(MESSAGE_ID, mBuilder.build());
        }
    }
}
