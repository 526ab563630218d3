/* Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (no registry here serves Firebase):
   a plain Service; the push service that would call it is not rebuilt. */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) { }

    public void onMessageReceived(RemoteMessage remoteMessage) { }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
