/*
 * Handles incoming FCM data messages. Each message's data map drives local broadcasts that update
 * the stored ride state, and the message is then shown as a system notification. Tapping it opens
 * the home screen for a logged-in user, or the start screen otherwise. Depending on
 * notificationId, the ride_id and ride_type preferences are set or cleared before the matching
 * broadcast is sent, so receivers that read them see the new values. Every message, whatever its
 * id, is followed by a refresh_notification broadcast.
 */
package com.altevo.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.altevo.BoteApp;
import com.altevo.StartActivity;
import com.altevo.home.HomeActivity;
import com.altevo.home.OnRideStatusActivity;
import com.altevo.panama.R;
import com.altevo.utils.AppLog;
import com.altevo.utils.SharedPreferencesHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

import org.json.JSONObject;

public class BoteFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        AppLog.logDebug("onMessageReceived: " + remoteMessage.getData());

        showNotification(remoteMessage);
    }

    /**
     * Broadcasts ride updates and shows a notification for the received FCM message.
     *
     * @param remoteMessage FCM message body received.
     */
    private void showNotification(RemoteMessage remoteMessage) {

        // Every field is read from the data payload; any of them is null when its key is absent.
        String body = remoteMessage.getData().get("message");
        String rideId = remoteMessage.getData().get("rideId");
        String notificationId = remoteMessage.getData().get("notificationId");
        String pushNotificationId = remoteMessage.getData().get("pushNotificationId");

        // The id comes from pushNotificationId when that parses as an int. A missing or
        // non-numeric value makes parseInt throw, the catch absorbs it, and the random id from 0
        // to 99 is kept. For example, "42" gives 42, while null keeps the random value.
        int notificationIdInt = new Random().nextInt(100);
        try {
            notificationIdInt = Integer.parseInt(pushNotificationId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The whole data map is serialized once, and the same JSON string is passed to the
        // broadcasts and to the tap intent.
        JSONObject data = new JSONObject(remoteMessage.getData());

        AppLog.logVerbose("message " + body);
        AppLog.logVerbose("rideId " + rideId);
        AppLog.logVerbose("notificationId " + notificationId);
        AppLog.logVerbose("pushNotificationId " + pushNotificationId);

        // A null or unrecognised id skips the ride-specific broadcasts but still gets the refresh
        // broadcast and the notification.
        if (notificationId != null) {
            if (notificationId.equals("4")) {

                // For id "4", the ride id is stored with type "R" before ride_started goes out, so
                // the values are already in place when the broadcast is received.
                SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
                prefs.putString("ride_id", rideId);
                prefs.putString("ride_type", "R");

                Intent localIntent = new Intent("ride_started");
                LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
            } else if (notificationId.equals("-7")) {

                // For id "-7", both ride preferences are emptied before dropped_you is broadcast.
                SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
                prefs.putString("ride_id", "");
                prefs.putString("ride_type", "");

                Intent localIntent = new Intent("dropped_you");
                LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
            } else if (notificationId.equals("3")) {

                // For id "3", the stored ride is cleared only while OnRideStatusActivity is not
                // active; the request_cancelled broadcast with the data is sent in both cases.
                if (!OnRideStatusActivity.isActive) {
                    SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
                    prefs.putString("ride_id", "");
                    prefs.putString("ride_type", "");
                }
                Intent intent = new Intent("request_cancelled");
                intent.putExtra("data", data.toString());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else if (notificationId.equals("7")) {

                Intent intent = new Intent("pickup_you");
                intent.putExtra("data", data.toString());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }

        Intent localIntent = new Intent("refresh_notification");
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

        Intent intent;

        // is_login picks the target activity. Only the home intent carries the notification id,
        // the push id and the data; CLEAR_TOP is used on both paths.
        if (BoteApp.getInstance().getPrefs().getBoolean("is_login")) {
            intent = new Intent(this, HomeActivity.class);
            intent.putExtra("notification_id", notificationId);
            intent.putExtra("push_notification_id", pushNotificationId);
            intent.putExtra("notification_data", data.toString());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent = new Intent(this, StartActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }


        // One-shot, so the pending intent can be fired only once. The request code is the
        // notification's id, so each notification keeps its own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationIdInt /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // The large icon is decoded from resources each time a message arrives.
        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.app_large_icon);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.app_push_notification)
                .setLargeIcon(icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The id matches the pending intent's request code. A later message with the same
        // pushNotificationId therefore replaces this notification in the tray instead of adding a
        // new one.
        notificationManager.notify(notificationIdInt, notificationBuilder.build());
    }
}
