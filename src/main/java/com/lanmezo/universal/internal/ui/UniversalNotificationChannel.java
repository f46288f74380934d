/*
 * Describes the notification channels Universal registers. Each constant holds string resource ids
 * for the channel id and name, plus an importance. create builds a NotificationChannel and
 * registers it with NotificationManager only when Util.hasO() is true. Callers pass id(context) to
 * NotificationCompat.Builder so that notifications land on that channel. RINGTONE overrides
 * channel to add a ringtone sound and vibration.
 */
package com.lanmezo.universal.internal.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;

import com.lanmezo.universal.R;
import com.lanmezo.universal.util.Util;

public enum UniversalNotificationChannel {
    RINGTONE(
            R.string.universal_incoming_call_notification_channel_id,
            R.string.universal_incoming_call_notification_channel_name,
            NotificationManager.IMPORTANCE_MAX
    ) {
        // Once the system has a channel with this id, registering it again does not change its
        // sound or vibration, so these settings only take effect the first time.
        @Override
        NotificationChannel channel(Context context) {
            NotificationChannel channel = super.channel(context);
            // If findDefaultRingtone returns null, the channel is created with no sound.
            channel.setSound(
                    UniversalNotification.findDefaultRingtone(context),
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .build()
            );
            channel.enableVibration(true);
            return channel;
        }
    }
    ,
    MEDIA_UPLOADER(
            R.string.universal_media_uploader_notification_channel_id,
            R.string.universal_media_uploader_notification_channel_name,
            NotificationManager.IMPORTANCE_LOW
    )
    ,
    DEFAULT(
            R.string.universal_default_notification_channel_id,
            R.string.universal_default_notification_channel_name,
            NotificationManager.IMPORTANCE_DEFAULT
    )
    ,
    DEFAULT_HIGH(
            R.string.universal_default_high_notification_channel_id,
            R.string.universal_default_high_notification_channel_name,
            NotificationManager.IMPORTANCE_HIGH
    )
    ,
    DEFAULT_LOW(
            R.string.universal_default_low_notification_channel_id,
            R.string.universal_default_low_notification_channel_name,
            NotificationManager.IMPORTANCE_LOW
    )
    ;

    /**
     * id and name are string resource ids, resolved per Context by id(context) and
     * getName(context).
     */
    private final int id;
    private final int name;
    private final int importance;

    UniversalNotificationChannel(int id, int name, int importance) {
        this.id = id;
        this.name = name;
        this.importance = importance;
    }

    public int id() {
        return id;
    }

    /**
     * The resolved channel id string, the one the notification builder and NotificationChannel
     * use.
     */
    public String id(Context context) {
        return context.getString(id);
    }

    private int getName() {
        return name;
    }

    private CharSequence getName(Context context) {
        return context.getText(name);
    }

    /**
     * create(context) runs on every show. The Util.hasO() check comes before channel(context)
     * constructs a NotificationChannel.
     */
    public void create(Context context) {
        if (!Util.hasO()) return;
        create(context, channel(context));
    }

    /**
     * Checked again so that this helper is guarded on its own.
     */
    private static void create(Context context, NotificationChannel channel) {
        if (!Util.hasO()) return;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Base channel: only id, name and importance. RINGTONE adds sound and vibration on top.
     */
    NotificationChannel channel(Context context) {
        return new NotificationChannel(id(context), getName(context), importance);
    }
}
