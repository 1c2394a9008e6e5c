/*
 * Turns each incoming Firebase message into a system notification whose text is the "msg" entry of
 * the message's data map; tapping it opens MainActivity. Each notification is posted on channel id
 * "default" under a random id, so separate messages usually show as separate notifications rather
 * than replacing one another.
 */
package com.valnoren.fastattendance;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        //get data from firebase
        String msg = message.getData().get("msg");
        //preparing intent
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
        // PendingIntent, updating it in place instead of creating a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(),0,intent
                ,PendingIntent.FLAG_UPDATE_CURRENT);

        // The second setDefaults call replaces the first, so only default sound and lights apply
        // and the vibration included in DEFAULT_ALL is dropped.
        NotificationCompat.Builder mBuilder = new NotificationCompat
                .Builder(getBaseContext(),"default");
        //setup builder for notification
        mBuilder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon( R.mipmap.ic_launcher_round)
                .setTicker("GoUni")
                .setContentTitle("New Notification")
                .setContentText(msg)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setContentIntent(pendingIntent);

        Random random = new Random();
        // nextInt(100000001) yields an id from 0 to 100000000 inclusive.
        int notificationId = random.nextInt(100000000 + 1);
        NotificationManager notificationManager = (NotificationManager) getBaseContext()
                .getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId,mBuilder.build());
    }
}
