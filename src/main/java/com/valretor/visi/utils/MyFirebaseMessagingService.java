/*
 * Handles push messages from Firebase Cloud Messaging: onMessageReceived reads message, trxid, cmd
 * and detail from the data payload, may post a notification through showNotification, and relays a
 * command to the app with a local broadcast on the doCmd action. The notificationId field is
 * shared between the two: a trxid sets it, otherwise the previous value stays, and
 * showNotification uses it both as the notification id and as the pending intent's request code.
 * New registration tokens are handed to VisiUtils.savePref.
 */
package com.valretor.visi.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valretor.visi.R;
import com.valretor.visi.activity.MainActivity;

import java.util.Map;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Starts at 1 and keeps its last value for the life of the service instance, so a message
     * without trxid reuses the latest id and replaces that notification.
     */
    public int notificationId = 1;

    private void showNotification(String message, String detail){
        NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notifManager == null) return;

        NotificationCompat.Builder builder;
        // Android 8.0 and later require a channel; creating one whose id already exists does not
        // add a second channel, so running this for each notification is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel("ID", "Name", importance);
            notifManager.createNotificationChannel(notificationChannel);
            builder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId());
        } else {
            builder = new NotificationCompat.Builder(getApplicationContext());
        }

        builder.setSmallIcon(R.drawable.ic_notif_visi);
        builder.setColor(ContextCompat.getColor(this, R.color.cpb_red));
        builder.setContentTitle(message);
        builder.setTicker(getString(R.string.app_name));
        builder.setContentText(detail);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel(true);
        // Tapping opens MainActivity with the title and detail as extras plus an openBC flag.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("openBC", "1");
        intent.putExtra("judul", message);
        intent.putExtra("detail", detail);
        // The request code is the notification id, so FLAG_CANCEL_CURRENT replaces only the
        // pending intent of a notification with the same id, and an older one still opens.
        builder.setContentIntent(PendingIntent.getActivity(this, notificationId, intent,  PendingIntent.FLAG_CANCEL_CURRENT));
        notifManager.notify(notificationId, builder.build());

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intent broadcastIntent;

        Map<String, String> data = remoteMessage.getData();


        String message = data.get("message");
        String trxId = data.get("trxid");
        if(trxId != null) {
            // trxid must be a decimal integer string, otherwise parseInt throws
            // NumberFormatException; a trxid of 0 is replaced by a random id from
            // generateNotificationId.
            notificationId = Integer.parseInt(trxId);
            if (notificationId == 0) notificationId = generateNotificationId();
        }
        String cmd = data.get("cmd");
        // A message lacking message or cmd does nothing. Otherwise trxinfo notifies and asks for
        // showtransfer with the trxid, transinfo only notifies, dologout only broadcasts, and any
        // other cmd broadcasts saldo, notifying first only for saldoinfo.
        if (message != null && cmd != null) {
            String detail = data.get("detail");
            if (cmd.equals("trxinfo")) {
                showNotification(message, detail);
                broadcastIntent = new Intent("doCmd");
                broadcastIntent.putExtra("cmd", "showtransfer");
                broadcastIntent.putExtra("trxid", trxId);
            } else if (cmd.equals("transinfo")) {
                showNotification(message, detail);
                return;
            }
            else if (cmd.equals("dologout")) {
                broadcastIntent = new Intent("doCmd");
                broadcastIntent.putExtra("cmd", cmd);
            }
            else {
                if (cmd.equals("saldoinfo")) {
                    showNotification(message, detail);
                }
                broadcastIntent = new Intent("doCmd");
                broadcastIntent.putExtra("cmd", "saldo");
            }
            // LocalBroadcastManager delivers only to receivers in this app's process registered
            // for doCmd.
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }


    @Override
    public void onNewToken(String token) {
        VisiUtils.savePref(getApplicationContext(), "fcmtoken", token);

    }

    public int generateNotificationId() {

        Random random = new Random();
        // nextInt(8999) yields 0 to 8998, so ids run from 1000 to 9998; for example 0 gives 1000
        // and 8998 gives 9998.
        return random.nextInt(8999) + 1000;
    }
}
