/*
 * Handles Firebase Cloud Messaging pushes and keeps the stored device token current.
 * onMessageReceived creates channel "10002" on Oreo and later, then looks at the data payload. A
 * type of emergency opens EmergencyActivity with the message, wing and flat number. A message with
 * no type is a visitor decision: it is saved to VisitorStore, shown as a big-picture notification
 * and announced by a local broadcast. The channel and audio attributes live in fields that
 * onMessageReceived sets and applyChannelSound reads, so that order is required. onNewToken saves
 * new tokens under the key that DeviceUtility checks.
 */
package tech.torvotec.securityapp.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import tech.torvotec.securityapp.MainActivity;
import tech.torvotec.securityapp.PreferenceStore;
import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.activities.EmergencyActivity;
import tech.torvotec.securityapp.comman.DeviceUtility;
import tech.torvotec.securityapp.database.VisitorStore;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Both fields stay null below Oreo, and applyChannelSound reads them only on Oreo and later,
     * after onMessageReceived has set them.
     */
    private AudioAttributes audioAttributes;
    private NotificationChannel channel;

    /**
     * Check api version and apply channel and sound
     */
    private void applyChannelSound(Notification.Builder builder,
                                   NotificationManager notificationManager, Uri defaultSoundUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The sound must be set before the channel is created, because a channel's sound
            // cannot change once it exists. Later creations with the same id keep the first
            // settings.
            channel.setSound(defaultSoundUri, audioAttributes);
            builder.setChannelId("10002");
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void showNotification(final String title, final String status,  String visitorPic) {
        Bitmap bitmap = null;
        final int minR = 65;
        final int maxR = 80;
        // Downloads the visitor photo on the calling thread. Any IOException, including a missing
        // or malformed URL, leaves bitmap null, and the notification is still shown without the
        // picture.
        try (InputStream in = new URL(visitorPic).openConnection().getInputStream()) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            System.out.println(e);
        }
        Random random = new Random();
        // nextInt(15) gives 0 to 14, so ids run from 65 to 79. Ids can repeat, and a repeat
        // replaces the earlier notification.
        final int notificationId = random.nextInt(maxR - minR) + minR;
        // status is the approval status, so "accepted" gives "Entry accepted".
        String contentText = "Entry " + status;
        Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle();
        bigPictureStyle.setBigContentTitle(title);
        bigPictureStyle.setSummaryText(contentText);
        bigPictureStyle.bigPicture(bitmap);

        // Using notificationId as the request code keeps a separate pending intent for each id.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, new Intent(this,
                MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        // Resource URI of the raw emergency sound. It is set on the builder for older versions and
        // on the channel for Oreo and later.
        Uri defaultSoundUri = Uri.parse("android.resource://" +
                getPackageName() + "/" + R.raw.emergency);

        // setPriority and setSound take effect only before Oreo; from Oreo on, the channel's
        // importance and sound decide.
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_stmall_icon)
                .setAutoCancel(true)
                .setLargeIcon(BitmapFactory.decodeResource(this
                        .getResources(), R.drawable.icon))
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSound(defaultSoundUri)
                .setContentText(contentText)
                .setStyle(bigPictureStyle);

        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        applyChannelSound(builder, notificationManager, defaultSoundUri);

        notificationManager.notify(notificationId, builder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d("FirebaseMessaging", "From: " + remoteMessage.getFrom());
        String flatNo, wing, body, type;

        // Create notification channel for android version Oreo and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = new NotificationChannel("10002",
                    "Neighborhood",
                    NotificationManager.IMPORTANCE_HIGH);
            //Configure the notification channel.
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
        }

        Map<String, String> data = remoteMessage.getData();
        // A push with only a notification payload skips both branches and is only logged below.
        if (data.size() > 0) {
            Log.d("FirebaseMessaging", "Message data payload: " + data);
            if (!TextUtils.isEmpty(data.get("type"))) {
                type = data.get("type");
                // Any type other than emergency is ignored.
                if(type.equals("emergency")) {
                    body = data.get("body");
                    flatNo = data.get("flat_no");
                    wing = data.get("wing");
                    Intent emergencyActivityIntent = new Intent
                            (MyFirebaseMessagingService.this, EmergencyActivity.class);
                    emergencyActivityIntent.putExtra("emergency_msg", body);
                    emergencyActivityIntent.putExtra("wing", wing);
                    emergencyActivityIntent.putExtra("flat_no", flatNo);
                    emergencyActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(emergencyActivityIntent);
                }
            } else {
                // A message without a type is treated as a visitor update. approval_status must be
                // present because equals is called on it.
                String approval_status = data.get("approval_status");
                String visitor_id = data.get("visitor_id");
                String visitor_pic = data.get("visitor_pic");
                // The server's "approved" is saved and shown as "accepted"; any other status
                // passes through unchanged.
                if(approval_status.equals("approved")){
                    approval_status = "accepted";
                }

                // If notification is related to visitor
                VisitorStore visitorStore = VisitorStore.getInstance(getApplicationContext());
                visitorStore.updateVisitStatus(visitor_id, approval_status);
                // Read back after the update, so the name used as the notification title comes
                // from the stored visitor record.
                HashMap<String, String> visitorDetails = visitorStore.getVisitorById(visitor_id);
                String visitorName = DeviceUtility.joinNonEmpty(visitorDetails.get("first_name"),
                        visitorDetails.get("last_name"));
                showNotification(visitorName, approval_status, visitor_pic);
                // Tells local receivers registered for the NOTIFICATION action to refresh; the
                // intent carries no extras.
                Intent intent = new Intent("NOTIFICATION");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("FirebaseMessaging", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Storing the token under deviceId makes DeviceUtility.registerDeviceToken skip its own
        // fetch.
        PreferenceStore.getInstance(MyFirebaseMessagingService.this).putString("deviceId", token);
        Log.d("FirebaseMessaging", "Refreshed token: " + token);
    }
}
