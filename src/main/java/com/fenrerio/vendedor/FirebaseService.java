/*
 * Receives Firebase Cloud Messaging pushes and shows their notification part as system
 * notifications. When the service is created on Android 8.0 or later, it registers a channel
 * inside a channel group. showNotification then posts to that channel under a fixed notification
 * ID, so a new message replaces the one already shown instead of stacking.
 */
package com.fenrerio.vendedor;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseService extends FirebaseMessagingService {
    private static final String LOGTAG = "android-fcm";
    /**
     * The same ID is passed to NotificationCompat.Builder in showNotification; on Android 8.0 and
     * later a notification posted to an unregistered channel is not shown.
     */
    private static final String GENERALES_CHANNEL_ID = "generales_channel";
    private static final String GENERALES_CHANNEL_DESCRIPTION = "Alertas";
    private static final String ALERTAS_GROUP_ID = "alertas_group";
    private static final String ALERTAS_CHANNEL_ID = "alertas_channel";

    @Override
    public void onCreate() {
        //Inicialización del receptor de mensajes
        super.onCreate();

        // only create channel for android api 26+
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Running this on every service start is allowed: registering an existing channel ID
            // keeps the user's settings for it and only refreshes its name.
            createNotificationChannel();
        }
    }

    @RequiresApi(api = android.os.Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The group's visible name reuses the channel description text.
        final NotificationChannelGroup channelGroup = new NotificationChannelGroup(ALERTAS_GROUP_ID, GENERALES_CHANNEL_DESCRIPTION);
        notificationManager.createNotificationChannelGroup(channelGroup);

        //Método que crea el canal de notificacion.
        final NotificationChannel canal = new NotificationChannel(
                GENERALES_CHANNEL_ID, //id del canal
                GENERALES_CHANNEL_DESCRIPTION, //nombre del canal
                NotificationManager.IMPORTANCE_DEFAULT //nivel de importancia
        );
        // Assigning the group makes the system settings list this channel under that group.
        canal.setGroup(ALERTAS_GROUP_ID);
        //Configurando los parámetros de visualización.
        canal.enableLights(true);
        //Registrando el canal en el sistema
        notificationManager.createNotificationChannel(canal);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only messages with a notification payload are shown here, and data-only messages are
        // ignored. While the app is in the background, FCM displays notification messages itself
        // and this method is not called for them.
        if(remoteMessage.getNotification() != null){
            showNotification(remoteMessage.getNotification().getTitle(),//titulo, se mostrará en negrita.
                    remoteMessage.getNotification().getBody());//mensaje que se mostrará al usuario
        }
    }

    private void showNotification(String title, String body) {
        //Método que muestra las notificaciones.
        Log.d("Notificaciones", "Data: " + title + " - " + body);
        // Posting to the same channel and group created in createNotificationChannel keeps these
        // alerts under that channel's settings.
        NotificationCompat.Builder builder = new   NotificationCompat.Builder(this, GENERALES_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_noti)
                .setColor(getColor(R.color.colorIcon))
                .setContentTitle(title)
                .setGroup(ALERTAS_GROUP_ID)
                .setContentText(body);
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The ID is always 0, so each new message overwrites the notification still on screen.
        notificationManager.notify(/*notificationId */ 0, builder.build());
    }
}
