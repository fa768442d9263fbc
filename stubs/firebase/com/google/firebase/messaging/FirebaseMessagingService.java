// Stand-in for the Firebase Cloud Messaging client (stubs/firebase, see README): not the real
// library. An Android service whose hooks do nothing; the app's subclass does the work.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
