/*
 * Posts the app's incoming-call, missed-call and foreground-service notifications through one
 * process-wide instance. The show methods first fill the shared icon, title, large icon and text
 * fields, then buildNotification reads them, so a notification reflects whatever was set last.
 * Incoming and missed calls use separate notification ids, so each can be replaced or cancelled on
 * its own. On Android O and later, each notification is tied to the one channel the constructor
 * registers.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.Spannable;

import androidx.core.app.NotificationCompat;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.inaani_pro.R;

public class NotificationHelper {

    private NotificationManager notificationManager;
    private Context context;
    private Bitmap largeIcon = null;
    private int iconRes;
    private String title;
    private Spannable text;

    /**
     * Decoded once and used as the large icon when a caller has no contact photo.
     */
    private Bitmap defaultPhoto;

    /**
     * Created on the first getInstance call; later calls ignore the context they pass in.
     */
    private static NotificationHelper instance;

    private NotificationHelper(Context ctx) {
        this.context = ctx;
        defaultPhoto = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.pic_phonebook_no_image);
        notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = ctx.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // This channel id is the same string the builders set below; a notification names its
            // channel by this id.
            NotificationChannel channel = new NotificationChannel("com.elvalio.mobiledialer.inaani_pro.CHANNEL_ID", name, importance);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = ctx.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    // type 0 marks an incoming call, anything else a missed call; it is also passed as the
    // PendingIntent's request code, so each type keeps its own extras, and as its flags
    private Notification buildNotification(int type) {

        Intent notificationIntent = new Intent(context, RootActivity.class);

        // CLEAR_TOP with SINGLE_TOP brings an existing RootActivity forward and hands it the
        // intent instead of stacking a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            if(type == 0){
                notificationIntent.putExtra("hi","im");
            } else {
                notificationIntent.putExtra("missed", "missed");
            }

        PendingIntent pendingIntent = PendingIntent.getActivity(context, type,
                notificationIntent, type);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        // Both branches set the same content; the large icon is added only when one is set.
        if (largeIcon != null) {
            notificationBuilder.setContentIntent(pendingIntent)
                    .setLargeIcon(largeIcon)
                    .setSmallIcon(iconRes)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setTicker(title + " : " + text)
                    .setLights(Color.RED, 500, 500);
        } else {
            notificationBuilder.setContentIntent(pendingIntent)
                    .setSmallIcon(iconRes)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setTicker(title + " : " + text)
                    .setLights(Color.RED, 500, 500);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // We need to add the NotificationChannel to the builder
            notificationBuilder.setChannelId("com.elvalio.mobiledialer.inaani_pro.CHANNEL_ID");
        }

        Notification notification = notificationBuilder.build();
        // Defaults and flags are OR-ed in after build so the builder's own bits stay; auto-cancel
        // dismisses the notification on tap, and show-lights enables the red 500 ms on, 500 ms off
        // light.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        return notification;
    }

    public static NotificationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationHelper(context);
        }
        return instance;
    }

    public void cancelIncomingCallNotification() {
        notificationManager.cancel(10002);
    }

    public void cancelMissedCallNotification() {
        notificationManager.cancel(10003);
    }

    /**
     * Resets the shared fields, clearing largeIcon, then runs the service in the foreground with
     * notification id 10001; the launcher action and category make a tap open RootActivity as a
     * normal launch.
     */
    public void startForegroundNotification(final Service service) {

        String name = context.getString(R.string.app_name);
        iconRes = R.drawable.icon;
        title = name;
        largeIcon = null;
        text = SmileyParser.addSmileys(context, "connected");

        Intent notificationIntent = new Intent(context, RootActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Request code and flags are 0, but this intent's action and category differ from
        // buildNotification's, so it doesn't match the type-0 PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setContentIntent(pendingIntent)
                .setSmallIcon(iconRes)
                .setContentTitle(title)
                .setContentText(text)
                .setLights(Color.RED, 500, 500);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // We need to add the NotificationChannel to the builder
            notificationBuilder.setChannelId("com.elvalio.mobiledialer.inaani_pro.CHANNEL_ID");
        }

        Notification notification = notificationBuilder.build();
        // An ongoing notification can't be swiped away while the service runs.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        service.startForeground(10001, notification);
    }

    public void showIncomingCall(String destNumber, String incomingNotificationText) {

        // Falls back to the raw number when no contact name is found, and to the default photo
        // when there is no contact photo.
        String name = ContactUtils.getContactName(context, destNumber);
        Bitmap photo = ContactUtils.getContactPhoto(context, destNumber);

        String contactName = name != null ? name : destNumber;

        Spannable s = SmileyParser.addSmileys(context, incomingNotificationText);

        Bitmap largeIcon = photo!=null?photo:defaultPhoto;
        iconRes = R.drawable.icon;
        title = contactName;
        this.largeIcon = largeIcon;
        text = SmileyParser.addSmileys(context, s.toString());
        // The fields must be set before buildNotification reads them; reusing id 10002 replaces an
        // incoming-call notification already shown.
        notificationManager.notify(10002, buildNotification(0));
    }

    public void showMissedCall(String destNumber) {

        String name = ContactUtils.getContactName(context, destNumber);
        Bitmap photo = ContactUtils.getContactPhoto(context, destNumber);
        // Here the fixed missed-call string is the title and the name or number is the text, the
        // reverse of showIncomingCall.
        String missedNotificationTitle = context.getString(R.string.missed_call);
        String contactName = name != null ? name : destNumber;

        Bitmap largeIcon = photo!=null?photo:defaultPhoto;
        iconRes = R.drawable.icon;
        title = missedNotificationTitle;
        this.largeIcon = largeIcon;
        text = SmileyParser.addSmileys(context, contactName);
        // Type 1 adds the missed extra and its own request code; id 10003 replaces an earlier
        // missed-call notification rather than adding another.
        notificationManager.notify(10003, buildNotification(1));
    }
}
