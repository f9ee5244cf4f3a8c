/*
 * Posts notifications with a shared setup. showNotification drops empty messages and uses a
 * big-picture layout when the image URL is well formed and its download gives a bitmap; otherwise
 * it uses a big-text layout. Each notify method registers the channel on Android O and later,
 * fills the builder with title, sound, tap intent and a time from parseDateToMillis, then posts
 * the notification under the caller's id, so a repeated id replaces the earlier notification.
 * createBuilder, createPendingIntent and getDefaultSoundUri build the pieces passed into those
 * methods, and notifyWithActions adds action buttons to the big-text layout.
 */
package com.zalvinia.inweigh.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;

import com.zalvinia.inweigh.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NotificationHelper {
    private Context context;
    /**
     * One channel id is used by all three notify methods, so on Android O and later they all share
     * one channel and its settings.
     */
    private String channelId = "inweigh_notification_channel_id_10352";

    private static String TAG = "NotificationHelper";

    public NotificationHelper(Context context) {
        this.context = context;
    }

    public void showNotification(int notificationId, String title, String message, String timeStamp, Intent intent) {
        showNotification(notificationId, title, message, timeStamp, intent, null);
    }

    public void showNotification(int notificationId, String title, String message, String timeStamp, Intent intent, String imageUrl) {
        // TextUtils.isEmpty treats null and "" the same way, so for either one nothing is posted
        // and no builder or PendingIntent is created.
        if (TextUtils.isEmpty(message)) {
            return;
        }

        NotificationCompat.Builder builder =  createBuilder();
        PendingIntent pendingIntent = createPendingIntent(intent);
        Uri defaultSound = getDefaultSoundUri();

        if (!TextUtils.isEmpty(imageUrl)) {
            // The URL is checked twice before any network use: it must be longer than four
            // characters and match the platform's web-URL pattern. A URL that fails either check,
            // or whose download gives no bitmap, still produces a plain big-text notification.
            if ((imageUrl.length() > 4) && (Patterns.WEB_URL.matcher(imageUrl).matches())) {
                // This runs synchronously, so the call blocks until the download finishes or
                // fails.
                Bitmap picture = downloadBitmap(imageUrl);
                if (picture != null) {
                    notifyWithBigPicture(picture, builder, notificationId, R.drawable.ic_notification, title, message, timeStamp, pendingIntent, defaultSound);
                } else {
                    notifyStandard(builder, notificationId, R.drawable.ic_notification, title, message, timeStamp, pendingIntent, defaultSound);
                }
            } else {
                notifyStandard(builder, notificationId, R.drawable.ic_notification, title, message, timeStamp, pendingIntent, defaultSound);
            }
        } else {
            notifyStandard(builder, notificationId, R.drawable.ic_notification, title, message, timeStamp, pendingIntent, defaultSound);
        }
    }

    public Uri getDefaultSoundUri() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    public PendingIntent createPendingIntent(Intent intent) {
        // setFlags replaces any flags already on the caller's Intent, and the Intent is changed in
        // place. If the target activity is already in the task, the activities above it are closed
        // and the existing instance receives the Intent instead of a new instance being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is always 0, so FLAG_CANCEL_CURRENT cancels and replaces any earlier
        // PendingIntent for an equal Intent. Intent equality ignores extras, so an older
        // notification's tap is cancelled even when its extras differ.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public NotificationCompat.Builder createBuilder() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setDefaults(Notification.DEFAULT_VIBRATE);
        // The pattern alternates wait and vibrate durations in milliseconds: wait 1 s, vibrate 1
        // s, pause 1 s, vibrate 1 s, pause 1 s.
        builder.setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000 });
        // An opaque red ARGB colour that blinks on for 3000 ms and off for 3000 ms.
        builder.setLights(0xffff0000, 3000, 3000);
        return builder;
    }

    public NotificationManager notifyStandard(NotificationCompat.Builder builder, int notificationId, int iconId, String title, String messageBody, String timeStamp, PendingIntent pendingIntent, Uri defaultSound) {

        NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();
        notificationStyle.bigText(messageBody);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel is registered again on every call. Registering an id that already exists
        // keeps the settings the user has changed for that channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId, "Inweigh Channel", NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            builder.setChannelId(channelId);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        Notification notification;

        // The two chains differ only by the .setVisibility call, which appears only on the newer
        // branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // setWhen is called twice and the later call wins. The time shown is the value parsed
            // from timeStamp, or 0 when parsing fails.
            notification = builder.setSmallIcon(iconId)
                    .setTicker(title)
                    .setWhen(0L)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setSound(defaultSound)
                    .setStyle(notificationStyle)
                    .setWhen(parseDateToMillis(timeStamp))
                    .setColor(context.getResources().getColor(R.color.colorPrimary))
                    .setContentIntent(pendingIntent)
                    .setPriority(Notification.PRIORITY_LOW)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentText(messageBody)
                    .build();
        } else {
            notification = builder.setSmallIcon(iconId).setTicker(title).setWhen(0L).setAutoCancel(true).setContentTitle(title).setSound(defaultSound).setStyle(notificationStyle).setWhen(parseDateToMillis(timeStamp))
                    .setColor(context.getResources().getColor(R.color.colorPrimary)).setContentIntent(pendingIntent).setPriority(Notification.PRIORITY_LOW).setContentText(messageBody).build();
        }

        // getSystemService can return null. In that case nothing is posted and null is returned to
        // the caller.
        if (notificationManager != null) {
            notificationManager.notify(notificationId, notification);
        }

        return notificationManager;
    }

    public NotificationManager notifyWithBigPicture(Bitmap picture, NotificationCompat.Builder builder,
                                                    int notificationId, int iconId, String title,
                                                    String messageBody, String timeStamp,
                                                    PendingIntent pendingIntent, Uri defaultSound) {

        NotificationCompat.BigPictureStyle notificationStyle = new NotificationCompat.BigPictureStyle();
        notificationStyle.setBigContentTitle(title);
        // The summary line is the message with its HTML markup turned into plain text, while
        // setContentText below still gets the raw message body.
        notificationStyle.setSummaryText(Html.fromHtml(messageBody).toString());
        notificationStyle.bigPicture(picture);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId, "Inweigh Channel", NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            builder.setChannelId(channelId);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // The tint here is colorAccent, where the big-text methods use colorPrimary. The large
            // icon is decoded from R.drawable.ic_notification on each call, whatever iconId the
            // caller passes.
            notification = builder.setSmallIcon(iconId)
                    .setTicker(title)
                    .setWhen(0L)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setSound(defaultSound)
                    .setColor(context.getResources().getColor(R.color.colorAccent))
                    .setStyle(notificationStyle)
                    .setWhen(parseDateToMillis(timeStamp))
                    .setContentIntent(pendingIntent)
                    .setPriority(Notification.PRIORITY_LOW)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification))
                    .setContentText(messageBody)
                    .build();
        } else {
            notification = builder.setSmallIcon(iconId)
                    .setTicker(title)
                    .setWhen(0L)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setSound(defaultSound)
                    .setColor(context.getResources().getColor(R.color.colorAccent))
                    .setStyle(notificationStyle)
                    .setWhen(parseDateToMillis(timeStamp))
                    .setContentIntent(pendingIntent)
                    .setPriority(Notification.PRIORITY_LOW)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification))
                    .setContentText(messageBody)
                    .build();
        }

        if (notificationManager != null) {
            notificationManager.notify(notificationId, notification);
        }

        return notificationManager;
    }

    public NotificationManager notifyWithActions(NotificationCompat.Builder builder,
                                                     int notificationId, int iconId,
                                                     String title,
                                                     String messageBody,
                                                     NotificationCompat.Action[] actions,
                                                     String timeStamp,
                                                     PendingIntent pendingIntent,
                                                     Uri defaultSound) {

        NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();
        notificationStyle.bigText(messageBody);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId, "Inweigh Channel", NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            builder.setChannelId(channelId);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        Notification notification;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            notification = builder.setSmallIcon(iconId)
                    .setTicker(title)
                    .setWhen(0L)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setSound(defaultSound)
                    .setStyle(notificationStyle)
                    .setWhen(parseDateToMillis(timeStamp))
                    .setColor(context.getResources().getColor(R.color.colorPrimary))
                    .setContentIntent(pendingIntent)
                    .setPriority(Notification.PRIORITY_LOW)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentText(messageBody)
                    .build();

            // When actions are given, they are added to the same builder after the first build and
            // the notification is built again. The posted notification keeps every field set above
            // and gains the buttons; a null or empty array keeps the first build.
            if (actions != null && actions.length > 0) {
                for (NotificationCompat.Action action : actions) {
                    builder.addAction(action);
                }
                notification = builder.build();
            }
        } else {
            notification = builder.setSmallIcon(iconId)
                    .setTicker(title)
                    .setWhen(0L)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setSound(defaultSound)
                    .setStyle(notificationStyle)
                    .setWhen(parseDateToMillis(timeStamp))
                    .setColor(context.getResources().getColor(R.color.colorPrimary))
                    .setContentIntent(pendingIntent)
                    .setPriority(Notification.PRIORITY_LOW)
                    .setContentText(messageBody)
                    .build();

            if (actions != null && actions.length > 0) {
                for (NotificationCompat.Action action : actions) {
                    builder.addAction(action);
                }

                notification = builder.build();
            }
        }

        if (notificationManager != null) {
            notificationManager.notify(notificationId, notification);
        }

        return notificationManager;
    }

    /**
     * Returns null when an IOException occurs, such as an unreachable host. decodeStream also
     * gives null when the bytes are not an image it can decode. Either null makes showNotification
     * fall back to the big-text layout.
     */
    public Bitmap downloadBitmap(String url) {
        try {
            URL imageUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) imageUrl. openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    //-------------- SHARED Functions --------------------------
    public static long parseDateToMillis(String dateIn) {
        // The pattern is read in the device's default time zone and locale. A string that does not
        // match makes parse throw ParseException, which is caught and turned into 0 (the epoch);
        // for example "not a date" gives 0. Only ParseException is caught. The method is static,
        // so it needs no instance.
        String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
        final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        Date parsedDate = null;
        try {
            parsedDate = dateFormat.parse(dateIn);
            return parsedDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
