/*
 * Turns data messages from the messaging service into notifications. The payload's "pkt" entry is
 * parsed as a Packet; its MSG becomes the notification text and the payload's TIT becomes the
 * title. Tapping the notification opens MainActivity with the packet's URL as ROOM_URL. The
 * packet, with TIT added, is also stored on the application through setMessage. New tokens are
 * only logged here, because MainActivity fetches and stores the token itself.
 */
package com.selraria.aptraderplus;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.selraria.aptraderplus.internet.Packet;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("Firebase", "New Token received");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData() != null) {
            Map<String, String> dic = remoteMessage.getData();
            Log.d("Firebase", "onMessageReceived");
            // An empty data map produces no notification.
            if (dic.size() > 0) {
                sendNotification(dic);
            }
        }
    }

    private void sendNotification(Map<String, String> dic) {
        String strPKT = dic.get("pkt");
        Packet pkt = new Packet(strPKT);

       String tit = dic.get("TIT");
        Intent intent = new Intent(this, MainActivity.class);
        String MSG = pkt.get("MSG");
        Log.d("Firebase", MSG);
        intent.putExtra("msg", MSG);
        // ROOM_URL is set only for a non-empty URL, and MainActivity still checks it against its
        // site prefix.
        if (!"".equals(pkt.get("URL"))) { intent.putExtra("ROOM_URL", pkt.get("URL")); }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP );

        // A time-based request code gives each notification its own PendingIntent, so an earlier
        // one's extras are not reused. FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(),
                intent, PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(tit)
                        .setContentText(MSG)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel Name",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // Every notification uses id 0, so each new one replaces the one before it.
        notificationManager.notify(0, notificationBuilder.build());

        pkt.add("TIT", tit);
        ((MainApp) getApplication()).setMessage(pkt);
    }
}
