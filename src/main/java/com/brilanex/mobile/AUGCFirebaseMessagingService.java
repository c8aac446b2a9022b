/*
 * Turns each incoming push message into a notification that opens the app when tapped.
 * onMessageReceived picks a title, body and optional url: the data payload wins over the
 * notification payload, which wins over fixed defaults. It wraps the url in an intent for
 * MainActivity and makes sure the channel exists on Android 8 and later. It then posts the
 * notification under a time-based id. onNewToken only logs that a new token arrived.
 */
package com.brilanex.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class AUGCFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public final void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Log.d("AUGCFirebase", "onMessageReceived llamado");
        Log.d("AUGCFirebase", "Data: " + message.getData().toString());
        if (message.getNotification() != null) {
            Log.d("AUGCFirebase", "Notification title: " + message.getNotification().getTitle());
            Log.d("AUGCFirebase", "Notification image: " + message.getNotification().getImageUrl());
        }

        // Title starts as "AUGC" and body as empty, and non-null notification fields replace them.
        // The data keys "title" and "body" are read last, so a message carrying both a
        // notification title and a data title shows the data one.
        String titulo = "AUGC";
        String cuerpo = "";
        String url = null;

        // Leer datos del campo notification
        if (message.getNotification() != null) {
            titulo = message.getNotification().getTitle() != null
                    ? message.getNotification().getTitle() : titulo;
            cuerpo = message.getNotification().getBody() != null
                    ? message.getNotification().getBody() : cuerpo;
        }

        // Leer datos del campo data
        if (message.getData().containsKey("url")) {
            // The url travels only in the data payload; without a "url" key it stays null and the
            // intent gets no extra.
            url = message.getData().get("url");
        }
        if (message.getData().containsKey("title")) {
            titulo = message.getData().get("title");
        }
        if (message.getData().containsKey("body")) {
            cuerpo = message.getData().get("body");
        }

        // Intent para abrir la app al tocar la notificación
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP closes the activities above a running MainActivity and hands
        // it this intent, rather than stacking a new copy.
        intent.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP |
            Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        // An empty url is treated like an absent one, so MainActivity sees "notification_url" only
        // when it holds something.
        if (url != null && !url.isEmpty()) {
            intent.putExtra("notification_url", url);
        }

        // Using the current time as id keeps each notification separate instead of replacing the
        // previous one; the cast keeps only the low 32 bits. As request code it gives each
        // notification its own pending intent, so each keeps its own url.
        int notificationId = (int) System.currentTimeMillis();
        // FLAG_ONE_SHOT makes the pending intent usable once. FLAG_IMMUTABLE stops the sender from
        // altering the wrapped intent and meets the Android 12 rule that a mutability flag be
        // given.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this, notificationId, intent,
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
        );

        // Crear canal si no existe (Android 8+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is built and registered on every message; registering an id that already
            // exists does not reset settings the user changed, such as its importance.
            NotificationChannel channel = ChannelHelper.createNewsChannel();
            ChannelHelper.configureChannel(channel);
            ChannelHelper.applyChannelDefaults(channel);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(channel);
        }

        // Construir la notificación
        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(this, "augc_noticias")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(titulo)
                .setContentText(cuerpo)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setColor(getResources().getColor(R.color.augc_green, null));

        // Si hay texto largo usar BigTextStyle
        if (cuerpo != null && cuerpo.length() > 50) {
            // Bodies over 50 characters get BigTextStyle, so the expanded notification shows the
            // whole text instead of one cut-off line.
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(cuerpo));
        }

        // On Android 8 and later the builder's "augc_noticias" id must name an existing channel
        // for the notification to show; setPriority only matters on earlier versions, which have
        // no channels.
        NotificationManager notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(notificationId, builder.build());
        }
    }

    /**
     * Only logs the event, not the token value; nothing in this class stores or sends the token.
     */
    @Override
    public final void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("AUGCFirebase", "Nuevo token FCM recibido");
    }
}
