/*
 * Builds and posts sync notifications through the system NotificationManager, creating a
 * low-importance sync channel on Android O and later before posting. All notifications share one
 * numeric id and differ only by tag. The tags are kept in a synchronized set, so
 * cancelSyncNotification clears exactly those this instance posted. Tapping a notification opens
 * the app's launch activity.
 */
package com.solsazo.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Status bar notifications about syncing. Each notification is tagged with the id it was shown
 * with, so showing the same id again replaces it; cancelSyncNotification removes the ones this
 * object has shown.
 */
public class NotificationUtility {

    private static final String SYNC_CHANNEL_ID = "sync";
    private static final int SYNC_NOTIFICATION_ID = 1;

    private final Context context;
    private final NotificationManager notificationManager;
    private final Set<String> shownTags = new LinkedHashSet<>();

    public NotificationUtility(Context context) {
        // Keeps the application context when there is one, so a passed Activity is not held by
        // this object.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void showSyncNotification(String id, int icon, String title, String text) {
        // Without a notification service, showing and cancelling both do nothing.
        if (notificationManager == null) {
            return;
        }
        Notification.Builder builder;
        // From Android O a notification must name a channel, so the channel is created first;
        // older versions use the builder without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createSyncChannel();
            builder = new Notification.Builder(context, SYNC_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setAutoCancel(true);
        PendingIntent contentIntent = openAppIntent();
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        // The tag is recorded under the same lock that cancel uses, so a show and a cancel on
        // different threads cannot corrupt the set.
        synchronized (shownTags) {
            shownTags.add(id);
        }
        notificationManager.notify(id, SYNC_NOTIFICATION_ID, builder.build());
    }

    public void cancelSyncNotification() {
        if (notificationManager == null) {
            return;
        }
        synchronized (shownTags) {
            // A tag shown twice appears in the set only once, because the second notify replaced
            // the first.
            for (String tag : shownTags) {
                notificationManager.cancel(tag, SYNC_NOTIFICATION_ID);
            }
            shownTags.clear();
        }
    }

    private void createSyncChannel() {
        // The channel is created only once. Later calls find the existing one, and its
        // user-visible name is the app's label.
        if (notificationManager.getNotificationChannel(SYNC_CHANNEL_ID) == null) {
            CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
            NotificationChannel channel = new NotificationChannel(SYNC_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Tapping the notification opens the app at its launcher screen.
     */
    private PendingIntent openAppIntent() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return null;
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent is
        // reused and updated instead of duplicated.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists only from Android M, so it is added just there.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, 0, intent, flags);
    }
}
