package com.brilanex.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.RingtoneManager;

public final class ChannelHelper {

    /** The channel "augc_noticias" that AUGCFirebaseMessagingService posts to, at high importance. */
    public static NotificationChannel createNewsChannel() {
        // Once a channel with this id exists, the system keeps its importance, sound and
        // vibration, so changes made here do not reach it.
        return new NotificationChannel("augc_noticias", "Noticias AUGC",
            NotificationManager.IMPORTANCE_HIGH);
    }

    public static void configureChannel(NotificationChannel channel) {
        channel.setDescription("Noticias y avisos de AUGC");
    }

    /** Default notification sound, vibration and lights, as the builder asks on older systems. */
    public static void applyChannelDefaults(NotificationChannel channel) {
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            Notification.AUDIO_ATTRIBUTES_DEFAULT);
        channel.enableVibration(true);
        channel.enableLights(true);
    }
}
