/*
 * Turns each incoming push message into a notification whose title and body come from the
 * message's data map. It has two buttons that open web links and a tap action that starts
 * MainActivity. Optional keys link, tasto, linkdx and tastodx replace the default left link, left
 * label, right link and right label when non-empty. The link and label fields are reset at the
 * start of every message, and all messages share notification id 101, so each one replaces the
 * last shown.
 */
package com.velbebex.cronoBt.Service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.velbebex.cronoBt.MainActivity;
import com.velbebex.cronoBt.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Objects;

/**
 * This class handles the incoming messages from the Firebase server
 * and shows them as notifications.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Overwritten by each showNotification call; title and body come straight from the data map
     * and are null when those keys are absent.
     */
    public String body;
    public String rightLink;
    public String rightLabel;
    public String leftLink;
    public String leftLabel;
    public String title;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        showNotification(remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("NEW_TOKEN = = == = = =", token);
    }

    /**
     * This method shows the notification sent from Firebase.
     * @param remoteMessage: the remote message built from the Firebase server
     *
     */
    private void showNotification(RemoteMessage remoteMessage) {
        // Defaults are set before parsing, so a message that leaves keys empty, or stops the parse
        // at a missing one, still gets both buttons with these values.
        leftLink = "https://www.shotmeter.example";
        rightLink = "https://www.shotmeter.example/prodotti/";
        leftLabel = "Home page";
        rightLabel = "Shop";
        Map<String, String> data = remoteMessage.getData();
        title = data.get("title");
        body = data.get("body");
        // The keys are read in a fixed order and the first missing one throws, skipping every key
        // after it. Example: a message with link and linkdx but no tasto sets leftLink, then stops
        // at tasto, so leftLabel, rightLink and rightLabel keep their defaults even though linkdx
        // was sent.
        try {
            Objects.requireNonNull(data.get("link"));
            if (!data.get("link").isEmpty()) {
                leftLink = data.get("link");
            }
            Objects.requireNonNull(data.get("tasto"));
            if (!data.get("tasto").isEmpty()) {
                leftLabel = data.get("tasto");
            }
            Objects.requireNonNull(data.get("linkdx"));
            if (!data.get("linkdx").isEmpty()) {
                rightLink = data.get("linkdx");
            }
            Objects.requireNonNull(data.get("tastodx"));
            if (!data.get("tastodx").isEmpty()) {
                rightLabel = data.get("tastodx");
            }
        }
        catch (NullPointerException e) {
            // Messages arrive on a worker thread with no looper, so the toast is shown from the
            // main one.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show());
        }

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        int flags;
        // FLAG_IMMUTABLE exists only from API 23, so older versions get FLAG_UPDATE_CURRENT alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        Intent leftIntent = new Intent(Intent.ACTION_VIEW);
        leftIntent.setData(Uri.parse(leftLink));
        // Request codes 3, 4 and 5 differ, so the three PendingIntents stay separate even when
        // both links are the same URL; with FLAG_UPDATE_CURRENT an equal intent under the same
        // code would be updated in place instead.
        PendingIntent pendingIntentLeft = PendingIntent.getActivity(getApplicationContext(), 3, leftIntent, flags);
        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        PendingIntent pendingIntentMain = PendingIntent.getActivity(getApplicationContext(), 4, mainIntent, flags);
        Intent rightIntent = new Intent(Intent.ACTION_VIEW);
        rightIntent.setData(Uri.parse(rightLink));
        PendingIntent pendingIntentRight = PendingIntent.getActivity(getApplicationContext(), 5, rightIntent, flags);
        NotificationCompat.Action actionRight = new NotificationCompat.Action(null, rightLabel, pendingIntentRight);
        NotificationCompat.Action actionLeft = new NotificationCompat.Action(null, leftLabel, pendingIntentLeft);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "BALISTIC");
        // Auto-cancel is off, so tapping the notification opens MainActivity but leaves the
        // notification shown.
        mBuilder.setAutoCancel(false)
                .setColor(getResources().getColor(R.color.colorPrimaryDark))
                .setCategory("msg")
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.icona_push2)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(soundUri)
                .setWhen(System.currentTimeMillis())
                .setTicker("Shot Meter")
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pendingIntentMain)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .addAction(actionLeft)

                .addAction(actionRight);

        // From API 26 a notification needs a channel, so "BALISTIC" is created here to match the
        // builder's channel id, and creating it again on later messages does not fail. On those
        // versions the channel's default importance governs, and the builder's high priority
        // applies only below API 26.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("BALISTIC", "BALISTIC", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationChannel.setShowBadge(true);
            Objects.requireNonNull(mNotificationManager).createNotificationChannel(notificationChannel);
        }
        Objects.requireNonNull(mNotificationManager);
        // The fixed id 101 makes each new message replace the previous notification rather than
        // add another.
        mNotificationManager.notify(101, mBuilder.build());
    }
}
