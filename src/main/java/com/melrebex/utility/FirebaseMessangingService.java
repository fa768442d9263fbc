/*
 * Handles Firebase Cloud Messaging callbacks: it stores a refreshed registration token and turns
 * data messages into notifications. onNewToken saves the token in the default SharedPreferences
 * under "regToken", sets "sentTokenToServer" to true and sends a local "registrationComplete"
 * broadcast. onMessageReceived reads the message data as JSON, and only messages with a "title"
 * key become a notification that opens MainActivity with a "type" extra. The static
 * NOTIFICATION_ID starts at 10 and grows after each posted notification, so later notifications do
 * not replace earlier ones.
 */
package com.melrebex.utility;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melrebex.MainActivity;
import com.melrebex.R;

import java.util.Map;

import org.json.JSONObject;

public class FirebaseMessangingService extends FirebaseMessagingService {
    public static int NOTIFICATION_ID =10;
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // The stored token is the one read from FirebaseInstanceId, not the argument s.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.v("NewToken",""+refreshedToken);
        SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean("sentTokenToServer",true).apply();
        preferences.edit().putString("regToken", refreshedToken).apply();
        Intent registrationComplete = new Intent("registrationComplete");
        // LocalBroadcastManager delivers this broadcast only to receivers in this app's process
        // that are registered for "registrationComplete".
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        try{
            Log.v("Message----","bfg");
            Map<String, String> params = remoteMessage.getData();
            // The data map holds only strings, so every value in the JSON object is a string.
            JSONObject object = new JSONObject(params);
            Log.e("JSON_OBJECT", object.toString());

            // Only messages with a "title" key are handled. getString and getInt throw
            // JSONException when "type", "subtitle" or "id" is missing, or when id is not numeric,
            // and the catch below then drops the message without a notification.
            if(object.has("title")) {
                String title,subtitle,type;
                type = object.getString("type");
                title= object.getString("title");
                subtitle= object.getString("subtitle");
                // This call keeps no value and only checks that id exists and parses as an int.
                object.getInt("id");
                NotificationManager notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Create the notification channel.
                    NotificationChannel notificationChannel = new NotificationChannel(getApplicationContext().getPackageName(),
                            "ICAI Toronto", NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.setDescription(getString(R.string.channel_desc));
                    notificationChannel.enableLights(true);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setShowBadge(true);

                    if (notifyManager != null) {
                        notifyManager.createNotificationChannel(notificationChannel);
                    }
                }
                Log.v("NOTID0",""+NOTIFICATION_ID);
                Intent intent = new Intent(this, MainActivity.class);

                // NEW_TASK together with CLEAR_TASK starts MainActivity in a new task, clearing
                // any activities already there.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // A category that differs for each id makes these intents differ under
                // filterEquals. Otherwise, with request code 0, every notification would share one
                // PendingIntent.
                intent.addCategory(String.valueOf(NOTIFICATION_ID));

                // Any other type string adds no "type" extra.
                switch (type){
                    case "Event Notification":
                        intent.putExtra("type",1);
                        break;
                    case "Job Notification":
                        intent.putExtra("type",2);
                        break;
                }

                // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_ONE_SHOT);
                Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(this, getApplicationContext().getPackageName())
                                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                                .setSmallIcon(R.drawable.ic_smallicon)
                                .setAutoCancel(true)
                                .setContentTitle(title)
                                .setContentText(subtitle)
                                .setSound(notificationSound)
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setContentIntent(pendingIntent);
                // Posted on the package-name channel, which is shared with DownloadDocumentManager.
                notifyManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                // Raised only after a successful notify. A failed message keeps the current id.
                NOTIFICATION_ID++;
            }

        } catch (Exception e) {
            // Any failure is logged and the message is dropped without a notification.
            e.printStackTrace();
        }
    }

}
