/*
 * Delivers push messages the way the push service does, as an intent started on
 * MyFirebaseMessagingService. A numeric "badge" extra adds to the badge count kept as a string in
 * preferences. A title and body in the notification extras produce a notification on a channel.
 */
package com.bravorio.aridriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bravorio.aridriver.Service.MyFirebaseMessagingService;
import com.bravorio.aridriver.Utils.SharePreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Push messages as the push service delivers them: an intent to the messaging service. */
public class PushTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    private void push(Intent message) {
        // Creates a new service instance for each message and starts it with flags 0 and start id
        // 1.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void aBadgeValueAddsToTheStoredCount() {
        SharePreferences.saveToPrefs(context, "__BADGECOUNT__", "2");
        push(new Intent().putExtra("badge", "3"));
        // The stored "2" plus the pushed "3" is saved as the string "5".
        assertEquals("5", SharePreferences.getFromPrefs(context, "__BADGECOUNT__"));

        // A badge that is not a number, and a message without one, must leave the count at 5.
        push(new Intent().putExtra("badge", "many"));
        push(new Intent().putExtra("other", "1"));
        assertEquals("5", SharePreferences.getFromPrefs(context, "__BADGECOUNT__"));
    }

    @Test
    public void aNotificationPayloadIsShown() {
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        push(new Intent().putExtra("badge", "1"));
        // A badge-only message shows no notification; with no stored count it sets the count to
        // "1".
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("1", SharePreferences.getFromPrefs(context, "__BADGECOUNT__"));

        push(new Intent().putExtra("gcm.notification.title", "Service due").putExtra("gcm.notification.body", "Book an oil change"));
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Service due", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Book an oil change", shown.extras.getString(Notification.EXTRA_TEXT));
        // The shown notification's channel must exist in the NotificationManager.
        assertNotNull("on a channel", notifications.getNotificationChannel(shown.getChannelId()));
    }
}
