/*
 * Checks how FirebaseService handles a push message: the service is started with a messaging
 * intent and the shadow NotificationManager is inspected afterwards. A message with a notification
 * title and body must be posted on the generales channel, in the alertas group, with the app's
 * icon and color. A message that carries only a data field must post nothing.
 */
package com.fenrerio.vendedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Notifications: a message delivered to FirebaseService. */
public class FirebaseServiceTest extends AppTestBase {

    private static NotificationManager deliver(Intent message) {
        // create then startCommand deliver the intent as a started service would receive it; the
        // manager is then returned for the assertions.
        Robolectric.buildService(FirebaseService.class, message).create().startCommand(0, 1);
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void notificationMessageIsShownOnItsChannel() {
        NotificationManager manager = deliver(new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("gcm.notification.title", "Transferencia autorizada")
                .putExtra("gcm.notification.body", "Beto te transfirió 5 tamales"));
        assertEquals("alertas_group", manager.getNotificationChannel("generales_channel").getGroup());
        assertNotNull(shadowOf(manager).getNotificationChannelGroup("alertas_group"));
        // The service posts under id 0, and the message's title and body come back as the title
        // and text extras.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Transferencia autorizada", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Beto te transfirió 5 tamales", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_noti, notification.getSmallIcon().getResId());
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.colorIcon), notification.color);
    }

    @Test
    public void dataOnlyMessageShowsNothing() {
        // Carries no gcm.notification keys at all, only a data extra.
        NotificationManager manager = deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("type", "6"));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
