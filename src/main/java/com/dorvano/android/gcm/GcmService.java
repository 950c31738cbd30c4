/*
 * Turns each incoming push message into a status-bar notification: the intent's message extra
 * becomes the ticker and body text, and tapping the notification opens the main screen. Once the
 * notification is posted, the service releases the wake lock that the receiver took when it
 * started this service.
 */
package com.dorvano.android.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.dorvano.android.R;
import com.dorvano.android.ui.MainActivity;

import java.util.ArrayList;

public class GcmService extends IntentService {

    /**
     * The fixed id makes each new push replace the previous notification instead of adding another
     * one.
     */
    private static final int ID = 0;

    private ArrayList<String> pushActions;

    /**
     * The system creates services through this no-argument constructor; the string only names the
     * worker thread.
     */
    public GcmService() {
        super("GcmService");
    }

    public GcmService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String text = intent.getExtras().getString("message");
        Context context = getApplicationContext();

        Intent intentMain = new Intent(context, MainActivity.class);
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent for the same activity before this
        // one is created.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intentMain, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builderNotification = new NotificationCompat.Builder(this);
        builderNotification.setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setTicker(text)
                .setContentTitle(getString(R.string.app_name))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentText(text)
                .setContentIntent(pi)
                        .setSmallIcon(R.drawable.ic_notification_small)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));

        Notification notification = builderNotification.build();

        notificationManager.notify(ID, notification);
        // Releases the wake lock that GcmReceiver took to start this service.
        GcmReceiver.completeWakefulIntent(intent);
    }
}
